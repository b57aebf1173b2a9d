/*
 * Plays media through libVLC behind the Engine interface. prepare resets the per-file state and
 * opens the uri, and play, pause and seekTo record what the user wants. onEvent then turns libVLC
 * events into readiness, deferred seeks, end of media, video size and track reports for the
 * listener. The flags wantPlay, peek, started, ready, ended and lost, plus the lastTime/lastStamp
 * anchor, are shared by the public calls, the surface callbacks and the delayed runnables on the
 * main-looper handler. stopMedia cancels all of those runnables, and release must come last.
 */
package app.fenrotra;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

//~ libVLC engine. The view is bound through VLCVout once its surface exists;
//~ content: uris are opened by file descriptor, everything else by uri.
//~ A failed open is reported through error().
public final class VlcEngine implements Engine{
  //~ extensions opened with hardware decoding off from the start
  private static final List<String> SOFTWARE = Arrays.asList(
    "avi","divx","wmv","asf","flv","mpg","mpeg","vob",
    "ogv","ogm","rm","rmvb");
  private final Context ctx;
  /**
   * Carries every delayed task (endPeek, softwareFallback, tracks) and every error post, so
   * stopMedia can cancel them all with removeCallbacksAndMessages(null).
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private SurfaceView view;
  private SurfaceHolder.Callback surfaceCb;
  private View.OnLayoutChangeListener layoutCb;
  private Listener listener;

  private final LibVLC vlc;
  private final MediaPlayer player;
  private Media media;
  /**
   * Stays open while media reads from its descriptor, and is closed in stopMedia only after the
   * media has been released.
   */
  private ParcelFileDescriptor file;

  private String uri = "";
  /**
   * Set on the first Playing event the user asked for with this media; it gates direct seeks,
   * caption application and re-reading tracks on ESAdded.
   */
  private boolean ready;
  /**
   * True once start() has issued play() for the current media; it tells play() whether to start or
   * resume.
   */
  private boolean started;
  //~ true while the user wants playback; distinguishes a real play from the
  //~ muted peek-play used to paint a frame
  private boolean wantPlay;
  //~ a muted, short play used only to paint a frame at lastTime
  private boolean peek;
  private boolean ended;
  //~ set when the surface is destroyed mid-play (rotation); the next surface
  //~ gets a redraw peek in surfaceCreated
  private boolean lost;
  /**
   * -1 means no deferred seek; any other value is a target in ms, applied at the next real Playing
   * event.
   */
  private long pendingSeek = -1;
  private long lastTime;
  //~ when lastTime was captured (SystemClock.elapsedRealtime); position()
  //~ projects forward while playing so the seekbar moves between libVLC's
  //~ time-changed events
  private long lastStamp;
  private float volume = 1;
  /**
   * Index into the filtered caption list from real(); -1 means captions off.
   */
  private int wantedText = -1;
  /**
   * Last size sent to onVideoSize; 0 means none has been reported for this media yet.
   */
  private int videoW;
  private int videoH;
  private boolean software;

  /**
   * One LibVLC instance and one player live for the whole engine; media is swapped on them by
   * prepare and softwareFallback.
   */
  public VlcEngine(Context c){
    ctx = c.getApplicationContext();

    ArrayList<String> opts = new ArrayList<>();
    opts.add("--no-video-title-show");
    //~ external subtitle files are not loaded automatically
    opts.add("--no-sub-autodetect-file");
    opts.add("--audio-time-stretch");
    vlc = new LibVLC(ctx, opts);
    player = new MediaPlayer(vlc);

    player.setEventListener(this::onEvent);
  }

  public void setListener(Listener l){
    listener = l;
  }

  public void attach(SurfaceView sv){
    dropCallbacks();
    view = sv;

    //~ the vout is bound when the surface is created and detached when it goes
    sv.getHolder().addCallback(surfaceCb = new SurfaceHolder.Callback(){
      @Override public void surfaceCreated(SurfaceHolder holder){
        attachViews();
        // play() returns early while there is no valid surface, so playback the user asked for
        // begins here. Otherwise, a surface lost during playback gets a repaint at the remembered
        // position.
        if(wantPlay && !started) start();
        else if(lost && ready && !ended) redraw();
        // Cleared in every case so a later surface does not repaint twice.
        lost = false;
      }
      @Override public void surfaceChanged(SurfaceHolder holder,int format,int w,int h){}
      @Override public void surfaceDestroyed(SurfaceHolder holder){
        //~ detach the vout before the surface is reclaimed; a later
        //~ surfaceCreated re-attaches it and repaints at lastTime
        IVLCVout vo = player.getVLCVout();
        if(player.isReleased()||!vo.areViewsAttached()) return;
        // Only started media has a position worth keeping; position() includes the projection
        // since the last time event.
        if(started){
          lastTime = position();
          lost = true;
        }
        // The video track is switched back on by attachViews when a surface returns.
        player.setVideoTrackEnabled(false);
        vo.detachViews();
      }
    });

    //~ re-fit the video whenever the view lays out again
    sv.addOnLayoutChangeListener(layoutCb = (v,l,t,r,b,ol,ot,or,ob)->
      fill(r-l,b-t));
  }

  //~ a view kept after attach or release must not reach this engine
  private void dropCallbacks(){
    if(view==null) return;
    view.getHolder().removeCallback(surfaceCb);
    view.removeOnLayoutChangeListener(layoutCb);
  }

  private void attachViews(){
    IVLCVout vo = player.getVLCVout();
    // Guards against a second attach, for example play() after surfaceCreated has already
    // attached.
    if(vo.areViewsAttached()) return;
    vo.setVideoView(view);
    vo.attachViews();
    player.setVideoTrackEnabled(true);
    // Before layout the view's size is 0 and fill returns early; the layout listener applies the
    // real size later.
    fill(view.getWidth(),view.getHeight());
  }

  //~ repaint after the surface came back: a muted peek-play when paused,
  //~ then a seek to the remembered position
  private void redraw(){
    // During real playback a seek is enough, since the running video repaints by itself.
    if(!wantPlay){
      peek = true;
      player.setVolume(0);
      player.play();
    }
    // false asks libVLC for a precise seek rather than a fast one.
    player.setTime(lastTime,false);
  }

  //~ size the output to the view and use the view's aspect
  private void fill(int w,int h){
    if(player.isReleased()||w<=0||h<=0) return;
    IVLCVout vo = player.getVLCVout();
    vo.setWindowSize(w,h);
    // For example, a 1920x1080 view gives the aspect string "1920:1080".
    player.setAspectRatio(w+":"+h);
    //~ 0 lets libVLC fit the video to the window
    player.setScale(0);
  }

  //~ report the display size (swapped for rotated video) and the pixel aspect
  private void readVideoSize(){
    IMedia.VideoTrack vt = player.getCurrentVideoTrack();
    if(vt==null||vt.width<=0||vt.height<=0||listener==null) return;
    boolean turned = vt.orientation==IMedia.VideoTrack.Orientation.RightBottom
      ||vt.orientation==IMedia.VideoTrack.Orientation.RightTop
      ||vt.orientation==IMedia.VideoTrack.Orientation.LeftBottom
      ||vt.orientation==IMedia.VideoTrack.Orientation.LeftTop;
    // For example, a 1920x1080 track with RightTop orientation is reported as 1080x1920.
    int w = turned ? vt.height : vt.width;
    int h = turned ? vt.width : vt.height;
    //~ sample aspect ratio; inverted when the frame is turned
    float par = (vt.sarNum>0&&vt.sarDen>0) ? (float)vt.sarNum/vt.sarDen : 1;
    if(turned&&par!=1) par = 1/par;
    //~ skip when nothing changed
    if(w==videoW&&h==videoH) return;
    videoW = w;
    videoH = h;
    listener.onVideoSize(w,h,par);
  }

  /**
   * Resets every per-file flag and opens the uri without playing; the caller must call play(). A
   * failed open arrives later through onError.
   */
  public void prepare(String u){
    stopMedia();
    uri = u;
    ended = false;
    ready = false;
    started = false;
    peek = false;
    lost = false;
    wantPlay = false;
    pendingSeek = -1;
    lastTime = 0;
    lastStamp = 0;
    wantedText = -1;
    videoW = 0;
    videoH = 0;
    // Uri.decode runs first so a percent-escaped name is matched on its plain extension.
    software = SOFTWARE.contains(Names.ext(Uri.decode(u)));
    open();
  }

  //~ open the current uri onto "media" (also used to reopen in software mode)
  private void open(){
    try{
      Uri src = Uri.parse(uri);
      //~ content: goes by file descriptor
      if("content".equals(src.getScheme())){
        file = ctx.getContentResolver().openFileDescriptor(src,"r");
        // A null result is turned into an exception so the catch below reports it like any other
        // failure.
        if(file==null) throw new IOException("no access");
        media = new Media(vlc,file.getFileDescriptor());
      }
      else media = new Media(vlc,src);
      //~ hardware decoding unless the file is opened in software mode
      media.setHWDecoderEnabled(!software,false);
      player.setMedia(media);
    }catch(Exception e){
      // media may stay null here, which makes start() a no-op.
      error("The file cannot be opened");
    }
  }

  private void start(){
    if(media==null) return;
    started = true;
    player.play();
  }

  public void play(){
    wantPlay = true;
    if(peek){
      //~ a peek is still running: turn it into real playback
      peek = false;
      player.setVolume(Math.round(volume*100));
    }
    // After EndReached the player is stopped, and started is cleared so that start() plays from
    // the beginning.
    if(ended){
      ended = false;

      player.stop();
      started = false;
    }
    // No valid surface yet: wantPlay stays true and surfaceCreated starts playback.
    if(view!=null&&!view.getHolder().getSurface().isValid()) return;
    if(view!=null) attachViews();
    if(!started) start();
    else player.play();
  }

  public void pause(){
    wantPlay = false;
    // Pausing freezes the projected position as the new anchor.
    lastTime = position();
    if(started) player.pause();
  }

  public boolean isPlaying(){
    // A peek counts as not playing, so neither the UI nor the projection in position() sees it.
    return !peek&&!player.isReleased()&&player.isPlaying();
  }

  public long position(){
    if(ended) return duration();
    //~ a deferred seek has not been applied yet - report where it will land
    if(pendingSeek!=-1) return pendingSeek;
    //~ project from the last anchor while playing, capped at 500ms so a
    //~ stalled player does not run ahead
    if(isPlaying()&&lastStamp!=0)
      return Math.max(0,lastTime+Math.min(500,SystemClock.elapsedRealtime()-lastStamp));
    return Math.max(0,lastTime);
  }

  public long duration(){
    // libVLC reports a length of 0 or less while it is unknown; that is clamped to 0.
    long d = player.isReleased()?0:player.getLength();
    return d>0?d:0;
  }

  public void seekTo(long ms,boolean exact){
    long target = Math.max(0,ms);
    //~ keep the resume anchor on the requested position
    lastTime = target;
    lastStamp = SystemClock.elapsedRealtime();
    // Before ready or after the end, the target is kept and applied by onPlayingEvent when
    // playback runs.
    if(ready&&!ended) player.setTime(target,false);
    else pendingSeek = target;
  }

  public void setVolume(float v){
    // For example, 1.5 clamps to 1, which is sent to libVLC as 100.
    volume = Math.max(0,Math.min(1,v));

    // During a peek the output stays at 0; endPeek or play() applies the stored volume.
    if(!player.isReleased()&&!peek)
      player.setVolume(Math.round(volume*100));
  }

  private void onEvent(MediaPlayer.Event e){
    if(player.isReleased()) return;
    switch(e.type){
      case MediaPlayer.Event.Playing:
        onPlayingEvent();
        break;
      case MediaPlayer.Event.Paused:
        // The pause that ends a peek is not reported to the listener.
        if(listener!=null&&!peek) listener.onPlaying(false);
        break;
      case MediaPlayer.Event.EndReached:
        ended = true;
        wantPlay = false;
        if(listener!=null){
          listener.onPlaying(false);
          listener.onEnded();
        }
        break;
      case MediaPlayer.Event.EncounteredError:
        error("VLC could not play this file");
        break;
      case MediaPlayer.Event.TimeChanged:
        // While a deferred seek waits or a peek plays, time events are ignored so the anchor stays
        // on the intended position.
        if(pendingSeek==-1&&!peek){
          lastTime = e.getTimeChanged();
          lastStamp = SystemClock.elapsedRealtime();
        }
        //~ the video size may only be known once playback runs
        if(videoW==0) readVideoSize();
        break;
      case MediaPlayer.Event.Vout:
      case MediaPlayer.Event.ESSelected:
        readVideoSize();
        break;
      case MediaPlayer.Event.ESAdded:
        //~ a stream was added: rebuild the track list and re-apply the
        //~ caption choice
        if(ready) tracksSoon();
        break;
      default:
        break;
    }
  }

  private void onPlayingEvent(){
    if(peek){
      //~ the muted peek: let it play a moment so a frame is painted, then
      //~ endPeek pauses it again
      handler.removeCallbacks(endPeek);
      handler.postDelayed(endPeek,600);
      return;
    }
    // For example, a Playing event that arrives after pause() was called.
    if(!wantPlay){
      //~ playing without the user asking for it: pause
      player.pause();
      return;
    }

    // Restores the sound after any muted peek.
    player.setVolume(Math.round(volume*100));
    if(!ready){
      ready = true;
      if(listener!=null) listener.onReady();
      tracksSoon();
      // After 4 s of hardware playback, softwareFallback checks whether any picture has been
      // displayed.
      if(!software) handler.postDelayed(softwareFallback,4000);
    }
    if(pendingSeek!=-1){
      // pendingSeek is cleared first so that seekTo, now that ready is true, calls setTime instead
      // of deferring again.
      long to = pendingSeek;
      pendingSeek = -1;
      seekTo(to,true);
    }
    if(listener!=null) listener.onPlaying(true);
  }

  //~ ends the muted peek: pause, return to the remembered position and
  //~ restore the volume
  private final Runnable endPeek = new Runnable(){
    @Override public void run(){
      // If play() has already cleared peek, the peek became real playback and must not be paused.
      if(!peek||player.isReleased()) return;
      peek = false;
      player.pause();
      player.setTime(lastTime,false);
      player.setVolume(Math.round(volume*100));
    }
  };

  //~ if hardware decoding has shown no picture yet, reopen the file in
  //~ software mode at the current position
  private final Runnable softwareFallback = new Runnable(){
    @Override public void run(){
      if(software||player.isReleased()||!player.isPlaying()) return;
      if(player.getVideoTracksCount()<=0||player.getVLCVout()==null) return;
      IMedia.VideoTrack vt = player.getCurrentVideoTrack();
      if(media==null||media.getStats()==null||vt==null) return;
      // Any displayed picture shows that hardware decoding works.
      if(media.getStats().displayedPictures>0) return;
      // The position is taken before stopMedia resets the media. pendingSeek is set after open so
      // the new Playing event seeks back to it.
      long at = position();
      stopMedia();
      software = true;
      ready = false;
      started = false;
      open();
      pendingSeek = at;
      start();
    }
  };

  //~ apply the caption choice and tell the listener the tracks are known
  private final Runnable tracks = new Runnable(){
    @Override public void run(){
      if(player.isReleased()) return;
      applyText();
      if(listener!=null) listener.onTracks();
    }
  };

  //~ rebuild the track list shortly, coalescing a burst of events
  private void tracksSoon(){
    // For example, three ESAdded events within 300 ms lead to a single run.
    handler.removeCallbacks(tracks);
    handler.postDelayed(tracks,300);
  }

  //~ deliver errors on the main thread
  private void error(String message){
    handler.post(()->{
      if(listener!=null) listener.onError(message);
    });
  }

  //~ drops entries with a negative id (the "disable" entry); choices are
  //~ indexed over this filtered list
  private static List<MediaPlayer.TrackDescription> real(MediaPlayer.TrackDescription[] all){
    List<MediaPlayer.TrackDescription> out = new ArrayList<>();
    // For example, ids [-1, 2, 5] become [2, 5], so choice index 0 maps to id 2.
    if(all!=null) for(MediaPlayer.TrackDescription d:all) if(d.id>=0) out.add(d);

    return out;
  }

  //~ the language code in the last [..] of a track name, lower-cased;
  //~ "" when there is none
  static String languageIn(String name){
    int open = name==null?-1:name.lastIndexOf('[');
    int close = name==null?-1:name.lastIndexOf(']');
    // For example, "Commentary [EN]" gives "en", and a name without brackets gives "".
    return open>=0&&close>open?name.substring(open+1,close).toLowerCase(Locale.ROOT):"";
  }

  //~ track ids are indices into the filtered list; unnamed tracks get a
  //~ numbered fallback label
  private List<Engine.Track> list(MediaPlayer.TrackDescription[] all,int selected,String fallback){
    List<Engine.Track> out = new ArrayList<>();
    for(MediaPlayer.TrackDescription td:real(all)){
      int ix = out.size();
      String label = td.name!=null&&!td.name.isEmpty() ? td.name : fallback+" "+(ix+1);
      out.add(new Engine.Track(""+ix,label,languageIn(td.name),td.id==selected,true,false));
    }
    return out;
  }

  public List<Engine.Track> audioTracks(){
    return list(player.getAudioTracks(),player.getAudioTrack(),"Track");
  }

  public List<Engine.Track> textTracks(){
    return list(player.getSpuTracks(),player.getSpuTrack(),"Subtitle");
  }

  public void selectAudio(String id){
    try{
      int ix = Integer.parseInt(id);
      // A non-numeric id or an out-of-range index throws, and the exception is swallowed.
      player.setAudioTrack(real(player.getAudioTracks()).get(ix).id);
    }catch(Exception ignored){}  //~ a failed selection keeps the current track
  }

  public void selectText(String id){
    //~ the choice is stored and applied once the player is ready
    try{
      // A null id, or one that is not a number, means captions off.
      wantedText = id==null ? -1 : Integer.parseInt(id);
    }catch(NumberFormatException ignored){
      wantedText = -1;
    }
    if(id==null&&listener!=null) listener.onEmbeddedText("");
    if(ready) applyText();
  }

  private void applyText(){
    //~ set the wanted caption only when it differs from the current one
    List<MediaPlayer.TrackDescription> tds = real(player.getSpuTracks());
    // A choice that is out of range or -1 resolves to -1, the id of the disable entry that real()
    // drops.
    int id = wantedText>=0&&wantedText<tds.size() ? tds.get(wantedText).id : -1;
    // When the media has no caption tracks, nothing is set.
    if(!tds.isEmpty()&&player.getSpuTrack()!=id) player.setSpuTrack(id);
  }

  //~ drop pending callbacks, stop and free the current media and close its fd
  private void stopMedia(){
    // Cancels endPeek, softwareFallback and tracks along with any queued error posts.
    handler.removeCallbacksAndMessages(null);
    if(media!=null){
      // The player is stopped before the media is freed, and the descriptor is closed only after
      // both.
      player.stop();
      media.release();
      media = null;
    }
    if(file!=null){
      try{file.close();}
      catch(IOException ignored){}
      file = null;
    }
  }

  public void release(){
    // A second release does nothing.
    if(player.isReleased()) return;

    // Both listeners are dropped first so that stopping and releasing produce no client callbacks.
    listener = null;
    player.setEventListener(null);
    stopMedia();
    IVLCVout vo = player.getVLCVout();
    if(vo.areViewsAttached()) vo.detachViews();
    dropCallbacks();
    player.release();
    vlc.release();
  }
}
