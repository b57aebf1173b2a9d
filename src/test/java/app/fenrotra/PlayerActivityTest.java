/*
 * Runs PlayerActivity under Robolectric with the SurfaceView shadow from Host, starting it by
 * intents as the system would. The first test plays a file from a VIEW intent, toggles it by
 * tapping the view, saves the position on pause and finds it again when a MAIN start, which
 * carries no data, falls back to lastId. The second expects the engine's error to reach the user
 * as a toast.
 */
package app.fenrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.SurfaceView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Surfaces.class)
public class PlayerActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * idle(0) runs the work VlcEngine posts to the main looper, so playback has started when this
     * returns.
     */
    private static ActivityController<PlayerActivity> start(Intent intent) {
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        Host.idle(0);
        return c;
    }

    private static Intent view(File f) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "video/*");
    }

    @Test public void playsSavesOnPauseAndResumesOnTheNextStart() throws Exception {
        File film = tmp.newFile("film.mkv");
        Files.write(film.toPath(), new byte[] {1, 2, 3});
        ActivityController<PlayerActivity> c = start(view(film));
        Engine engine = Host.field(c.get(), "engine");
        assertTrue(engine.isPlaying());
        SurfaceView screen = Host.field(engine, "view");
        screen.performClick();
        assertFalse(engine.isPlaying());
        screen.performClick();
        Host.idle(0);
        // onPause stores this 120 s position in state.json, and the MAIN start below resumes
        // there.
        Host.player(engine).setTime(120_000, false);
        Host.idle(0);
        c.pause().stop().destroy();

        Engine again = Host.field(start(new Intent(Intent.ACTION_MAIN)).get(), "engine");
        assertTrue(again.isPlaying());
        assertEquals(120_000, Host.player(again).getTime());
    }

    @Test public void showsTheErrorOfAMissingFile() {
        start(view(new File(tmp.getRoot(), "gone.mp4")));
        assertEquals("VLC could not play this file", ShadowToast.getTextOfLatestToast());
    }
}
