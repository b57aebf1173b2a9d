/*
 * The README's start command: runs PlayerActivity under Robolectric (the host) on the video file
 * named by -Dvideo (without it, as the launcher starts it: on the last film), with the libVLC
 * stand-in in stubs/ as decoder, and prints what happens. The
 * saved state is kept in target/start-state.json between runs, so a second run resumes. It plays
 * the decoder's part by moving the time 45 s on. Not part of the default test run.
 */
package app.fenrotra;

import android.content.Intent;
import android.net.Uri;
import android.view.SurfaceView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Surfaces.class)
public class StartRunner {
    @Test public void start() throws Exception {
        String video = System.getProperty("video");
        File kept = new File("target/start-state.json").getAbsoluteFile();
        Intent view = video == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW).setDataAndType(
                        Uri.fromFile(new File(video).getAbsoluteFile()), "video/*");
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, view);
        File state = new File(c.get().getFilesDir(), "state.json");
        if (kept.exists()) Files.copy(kept.toPath(), state.toPath(), StandardCopyOption.REPLACE_EXISTING);
        view.setPackage(c.get().getPackageName());
        System.out.println("opening " + (video == null ? "the last film" : view.getData()) + " with "
                + c.get().getPackageManager().resolveActivity(view, 0).activityInfo.name);

        c.create();
        Engine engine = Host.field(c.get(), "engine");
        Engine.Listener activity = c.get();
        engine.setListener((Engine.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Engine.Listener.class}, (p, m, args) -> {
                    System.out.println("listener: " + m.getName()
                            + (args == null ? "()" : java.util.Arrays.toString(args)));
                    return m.invoke(activity, args);
                }));
        c.start().resume().visible();
        Host.created(Host.field(engine, "view"));
        Host.idle(1000);
        System.out.println("playing: " + engine.isPlaying() + ", from " + engine.position() + " ms");

        MediaPlayer decoder = Host.player(engine);
        if (engine.isPlaying()) for (int s = 1; s <= 45; s++) {
            decoder.setTime(decoder.getTime() + 1000, false);
            Host.idle(1000);
        }
        System.out.println("position: " + engine.position() + " ms");
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("shown: " + ShadowToast.getTextOfLatestToast());

        c.pause().stop().destroy();
        System.out.println("saved state: " + new String(Files.readAllBytes(state.toPath())));
        Files.copy(state.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
