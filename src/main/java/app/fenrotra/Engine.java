/*
 * The player behind the screen: VlcEngine plays through libVLC. Calls come from the main thread,
 * and the Listener hears back on it.
 */
package app.fenrotra;

import android.view.SurfaceView;

import java.util.List;

public interface Engine{
  void setListener(Listener l);
  //~ binds the view whose surface shows the video
  void attach(SurfaceView sv);
  //~ opens the uri without playing; play() starts it
  void prepare(String uri);
  void play();
  void pause();
  boolean isPlaying();
  long position();
  long duration();
  void seekTo(long ms,boolean exact);
  //~ 0..1
  void setVolume(float v);
  List<Track> audioTracks();
  List<Track> textTracks();
  void selectAudio(String id);
  //~ null turns captions off
  void selectText(String id);
  void release();

  interface Listener{
    void onReady();
    void onPlaying(boolean playing);
    void onEnded();
    void onError(String message);
    //~ display size after rotation, and the pixel aspect
    void onVideoSize(int width,int height,float pixelAspect);
    //~ audioTracks and textTracks are known or changed
    void onTracks();
    //~ caption text the engine does not draw itself; "" clears it
    void onEmbeddedText(String text);
  }

  //~ one audio or caption track; id is what selectAudio / selectText take
  final class Track{
    public final String id, label, lang;
    public final boolean selected;
    //~ the engine can decode it
    public final boolean supported;
    //~ a forced caption track
    public final boolean forced;
    public Track(String id,String label,String lang,boolean selected,boolean supported,boolean forced){
      this.id = id;
      this.label = label;
      this.lang = lang;
      this.selected = selected;
      this.supported = supported;
      this.forced = forced;
    }
  }
}
