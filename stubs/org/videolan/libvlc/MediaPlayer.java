/*
 * Stand-in for libVLC's MediaPlayer. It keeps the player's state and posts its events on the main
 * looper as libVLC does: Playing when play() starts a readable media, EncounteredError when the
 * media can't be read, Paused, Stopped, TimeChanged on setTime, and EndReached when the time
 * reaches the length. Nothing is decoded here: whoever plays the decoder's part sets length, the
 * track lists, the current video track and Media.displayedPictures, moves the time with setTime,
 * and sends other events with send().
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {
    public static class Event {
        public static final int Playing = 260, Paused = 261, Stopped = 262, EndReached = 265,
                EncounteredError = 266, TimeChanged = 267, Vout = 274, ESAdded = 276,
                ESSelected = 278;
        /**
         * libVLC's event also carries position, track and other values; this stub's event holds
         * only a type and a time.
         */
        public final int type;
        private final long time;

        Event(int type, long time) {
            this.type = type;
            this.time = time;
        }

        public long getTimeChanged() {
            return time;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** The video output; it records the view and the window size it was given. */
    public static class Vout implements IVLCVout {
        public SurfaceView view;
        public int width, height;
        private boolean attached;

        @Override public void setVideoView(SurfaceView view) {
            this.view = view;
        }

        @Override public void attachViews() {
            if (view == null) throw new IllegalStateException("no view set");
            attached = true;
        }

        @Override public void detachViews() {
            attached = false;
        }

        @Override public boolean areViewsAttached() {
            return attached;
        }

        @Override public void setWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private boolean playing, released;
    private long time;

    // the decoder's part
    public long length;
    public TrackDescription[] audio, spu;
    public int audioTrack = -1, spuTrack = -1;
    public IMedia.VideoTrack video;

    // what the player was told
    public int volume = 100;
    public boolean videoEnabled = true;
    public String aspect;

    public MediaPlayer(ILibVLC vlc) {}

    public void setEventListener(EventListener l) {
        listener = l;
    }

    /** Posts an event as the decoder would. */
    public void send(int type) {
        post(type, time);
    }

    private void post(int type, long at) {
        Event e = new Event(type, at);
        handler.post(() -> {
            if (listener != null && !released) listener.onEvent(e);
        });
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public boolean isReleased() {
        return released;
    }

    public void setMedia(IMedia m) {
        media = (Media) m;
        playing = false;
        time = 0;
    }

    public IMedia getMedia() {
        return media;
    }

    public void play() {
        if (media == null || playing || released) return;
        if (!media.readable()) {
            post(Event.EncounteredError, time);
            return;
        }
        playing = true;
        post(Event.Playing, time);
    }

    public void pause() {
        if (!playing) return;
        playing = false;
        post(Event.Paused, time);
    }

    public void stop() {
        playing = false;
        time = 0;
        post(Event.Stopped, 0);
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        return time;
    }

    public long setTime(long ms, boolean fast) {
        if (media == null) return -1;
        time = Math.max(0, length > 0 ? Math.min(ms, length) : ms);
        post(Event.TimeChanged, time);
        if (length > 0 && time >= length) {
            playing = false;
            post(Event.EndReached, time);
        }
        return time;
    }

    public long getLength() {
        return media == null ? -1 : length;
    }

    public int setVolume(int v) {
        volume = v;
        return 0;
    }

    public void setVideoTrackEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public void setAspectRatio(String a) {
        aspect = a;
    }

    /**
     * This stub ignores the scale it is given, whereas libVLC's player sets the video scaling
     * factor from it.
     */
    public void setScale(float s) {}

    public IMedia.VideoTrack getCurrentVideoTrack() {
        return videoEnabled ? video : null;
    }

    public int getVideoTracksCount() {
        return video == null ? 0 : 1;
    }

    public TrackDescription[] getAudioTracks() {
        return audio;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public boolean setAudioTrack(int id) {
        if (!has(audio, id)) return false;
        audioTrack = id;
        post(Event.ESSelected, time);
        return true;
    }

    public TrackDescription[] getSpuTracks() {
        return spu;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setSpuTrack(int id) {
        if (id != -1 && !has(spu, id)) return false;
        spuTrack = id;
        post(Event.ESSelected, time);
        return true;
    }

    private static boolean has(TrackDescription[] all, int id) {
        if (all != null) for (TrackDescription d : all) if (d.id == id) return true;
        return false;
    }

    public void release() {
        released = true;
        playing = false;
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
