/*
 * The host's part under Robolectric: its SurfaceView holder has no Surface, so Surfaces hands out a
 * valid one made from a SurfaceTexture, and created / destroyed run the holder callbacks as the
 * system would. player() reaches the libVLC stand-in behind a VlcEngine, to play the decoder's
 * part.
 */
package app.fenrotra;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.videolan.libvlc.MediaPlayer;

public final class Host {
    private Host() {}

    @Implements(SurfaceView.class)
    public static class Surfaces extends ShadowSurfaceView {
        static class Holder extends FakeSurfaceHolder {
            private final Surface surface = new Surface(new SurfaceTexture(0));
            @Override public Surface getSurface() { return surface; }
        }

        private final Holder holder = new Holder();

        @Override @Implementation protected SurfaceHolder getHolder() { return holder; }
    }

    public static void created(SurfaceView view) {
        SurfaceHolder h = view.getHolder();
        for (SurfaceHolder.Callback c : ((Surfaces.Holder) h).getCallbacks()) c.surfaceCreated(h);
    }

    public static void destroyed(SurfaceView view) {
        SurfaceHolder h = view.getHolder();
        for (SurfaceHolder.Callback c : ((Surfaces.Holder) h).getCallbacks()) c.surfaceDestroyed(h);
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static MediaPlayer player(Engine e) { return field(e, "player"); }

    /** Runs the main looper for ms of the host's clock. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
