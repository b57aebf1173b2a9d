/*
 * Tests VlcEngine under Robolectric against the libVLC MediaPlayer reached by Host.player, whose
 * public fields (audio, spu, video, length, volume) set what the decoder reports and whose setTime
 * and send raise its events. A proxy listener records each callback as its name plus arguments in
 * heard, so tests compare the exact order. Host.idle advances the main looper's clock, which
 * delivers posted events and fires timed work such as the position projection, the repaint and the
 * software fallback.
 */
package app.fenrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.MediaPlayer.TrackDescription;
import org.videolan.libvlc.interfaces.IMedia;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Surfaces.class)
public class VlcEngineTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final List<String> heard = new ArrayList<>();
    private VlcEngine engine;
    private MediaPlayer player;
    private File film;

    /** Serves the test's film by file descriptor, as a document provider would. */
    public static class Films extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; every uri opens this one file
         * read-only.
         */
        static File served;
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(served, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before public void setUp() throws Exception {
        engine = new VlcEngine(RuntimeEnvironment.getApplication());
        // Returning null is enough since every Listener method is void.
        engine.setListener((Engine.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Engine.Listener.class}, (p, m, a) -> {
                    heard.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
                    return null;
                }));
        player = Host.player(engine);
        film = file("film.mp4");
    }

    private File file(String name) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        return f;
    }

    /**
     * Prepares, plays and runs the looper once, so onReady and onPlaying have been delivered.
     */
    private void open(File f) {
        engine.prepare(Uri.fromFile(f).toString());
        engine.play();
        Host.idle(0);
    }

    private Media media() { return (Media) player.getMedia(); }

    @Test public void opensAndPlaysAFile() throws Exception {
        open(film);
        assertTrue(engine.isPlaying());
        assertEquals(Arrays.asList("onReady", "onPlaying[true]"), heard);
        // An .mp4 opens with hardware decoding, while the upper-case .AVI name is opened in
        // software.
        assertTrue(media().hardware);
        engine.prepare(Uri.fromFile(file("old clip.AVI")).toString());
        assertFalse(media().hardware);
    }

    @Test public void contentUrisGoByFileDescriptor() {
        Films.served = film;
        Robolectric.setupContentProvider(Films.class, "films");
        engine.prepare("content://films/film.mp4");
        engine.play();
        Host.idle(0);
        // A content uri reaches VLC as an open file descriptor from the provider, not as a path.
        assertTrue(media().fd.valid());
        assertTrue(engine.isPlaying());
    }

    @Test public void unreadableFilesReportErrors() {
        // No provider answers this authority, so the engine reports its own error; a missing file
        // path instead fails inside VLC with the other message.
        engine.prepare("content://nobody/film.mp4");
        engine.play();
        Host.idle(0);
        assertEquals(Collections.singletonList("onError[The file cannot be opened]"), heard);
        heard.clear();
        open(new File(tmp.getRoot(), "gone.mp4"));
        assertEquals(Collections.singletonList("onError[VLC could not play this file]"), heard);
        assertFalse(engine.isPlaying());
    }

    @Test public void pausesAndResumes() {
        open(film);
        engine.pause();
        Host.idle(0);
        assertFalse(engine.isPlaying());
        engine.play();
        Host.idle(0);
        assertTrue(engine.isPlaying());
        assertEquals(Arrays.asList("onReady", "onPlaying[true]", "onPlaying[false]",
                "onPlaying[true]"), heard);
    }

    @Test public void seekBeforeReadyWaitsAndPositionProjectsAtMost500ms() {
        engine.prepare(Uri.fromFile(film).toString());
        // Before ready a seek is held: position() already reports the target while the player
        // stays at 0 until play applies it.
        engine.seekTo(90_000, true);
        assertEquals(90_000, engine.position());
        assertEquals(0, player.getTime());
        engine.play();
        Host.idle(0);
        assertEquals(90_000, player.getTime());
        // Between decoder updates position() adds the elapsed clock time up to 500 ms: 100_000
        // after 200 ms is 100_200, 2 s later it stops at 100_500, and while paused it does not
        // move.
        player.setTime(100_000, false);
        Host.idle(200);
        assertEquals(100_200, engine.position());
        Host.idle(2_000);
        assertEquals(100_500, engine.position());
        engine.pause();
        Host.idle(5_000);
        assertEquals(100_500, engine.position());
    }

    @Test public void volumeIsClampedAndSentAsPercent() {
        // The 0..1 volume is clamped and sent as percent: 1.5 gives 100, 0.25 gives 25, -1 gives
        // 0.
        engine.setVolume(1.5f);
        assertEquals(100, player.volume);
        engine.setVolume(0.25f);
        assertEquals(25, player.volume);
        engine.setVolume(-1);
        assertEquals(0, player.volume);
    }

    @Test public void listsAndSelectsAudioTracks() {
        player.audio = new TrackDescription[] {new TrackDescription(-1, "Disable"),
                new TrackDescription(2, "English [EN]"), new TrackDescription(5, null)};
        player.audioTrack = 2;
        open(film);
        List<Engine.Track> tracks = engine.audioTracks();
        assertEquals(2, tracks.size());
        // Ids are list positions with the "Disable" entry left out, lang "en" matches the "[EN]"
        // in the label, and the nameless track is labelled by its place; "1" selects VLC id 5, and
        // the unknown "7" changes nothing.
        assertEquals("0/English [EN]/en/true", describe(tracks.get(0)));
        assertEquals("1/Track 2//false", describe(tracks.get(1)));
        engine.selectAudio("1");
        assertEquals(5, player.getAudioTrack());
        engine.selectAudio("7");
        assertEquals(5, player.getAudioTrack());
    }

    private static String describe(Engine.Track t) {
        return t.id + "/" + t.label + "/" + t.lang + "/" + t.selected;
    }

    @Test public void captionChoiceWaitsForReadyAndCanBeTurnedOff() {
        player.spu = new TrackDescription[] {new TrackDescription(-1, "Disable"),
                new TrackDescription(3, "French [fr]"), new TrackDescription(4, "Signs")};
        engine.prepare(Uri.fromFile(film).toString());
        // A choice made before ready waits; 300 ms later it is applied as VLC id 4 and onTracks
        // has fired.
        engine.selectText("1");
        assertEquals(-1, player.getSpuTrack());
        engine.play();
        Host.idle(300);
        assertEquals(4, player.getSpuTrack());
        assertTrue(heard.contains("onTracks"));
        assertEquals("1/Signs//true", describe(engine.textTracks().get(1)));
        // Turning captions off sets VLC's -1 and clears embedded text with an empty string.
        engine.selectText(null);
        assertEquals(-1, player.getSpuTrack());
        assertTrue(heard.contains("onEmbeddedText[]"));
    }

    @Test public void reportsTurnedVideoSizeOncePerChange() {
        // 1920x1080 with pixel aspect 4:3, turned by RightTop, is reported as 1080x1920 with 3/4 =
        // 0.75; the later events bring no size change and add no report.
        player.video = new IMedia.VideoTrack(1920, 1080, 4, 3, IMedia.VideoTrack.Orientation.RightTop);
        open(film);
        player.send(MediaPlayer.Event.Vout);
        player.send(MediaPlayer.Event.ESSelected);
        player.setTime(1_000, false);
        Host.idle(0);
        assertEquals(1, heard.stream().filter(s -> s.startsWith("onVideoSize")).count());
        assertTrue(heard.contains("onVideoSize[1080, 1920, 0.75]"));
    }

    @Test public void surfaceLifecycleBindsSizesAndRepaints() {
        SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
        engine.attach(view);
        MediaPlayer.Vout vout = (MediaPlayer.Vout) player.getVLCVout();
        open(film);
        assertTrue(vout.areViewsAttached());
        // Layout passes the view size to the video output and sets the player's aspect to
        // "640:360".
        view.layout(0, 0, 640, 360);
        assertEquals(640, vout.width);
        assertEquals("640:360", player.aspect);

        player.setTime(20_000, false);
        Host.idle(0);
        engine.pause();
        Host.idle(0);
        // A lost surface detaches the views; when it returns while paused, the engine plays muted
        // to repaint, still reports not playing, and within 600 ms pauses again at 20 s with
        // volume back at 100.
        Host.destroyed(view);
        assertFalse(vout.areViewsAttached());
        Host.created(view);
        assertTrue(vout.areViewsAttached() && player.videoEnabled);
        assertEquals(0, player.volume);
        Host.idle(0);
        assertTrue(player.isPlaying());
        assertFalse(engine.isPlaying());
        Host.idle(600);
        assertFalse(player.isPlaying());
        assertEquals(20_000, player.getTime());
        assertEquals(100, player.volume);
    }

    @Test public void aNewViewOrReleaseDropsTheOldViewsCallbacks() {
        SurfaceView old = new SurfaceView(RuntimeEnvironment.getApplication());
        SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
        engine.attach(old);
        engine.attach(view);
        open(film);
        // After the second attach the old view's destroy no longer reaches the engine, and release
        // unhooks the current view too.
        Host.destroyed(old);
        assertTrue(player.getVLCVout().areViewsAttached());
        engine.release();
        assertTrue(((Host.Surfaces.Holder) view.getHolder()).getCallbacks().isEmpty());
    }

    @Test public void endsAndPlaysAgainFromTheStart() {
        player.length = 60_000;
        open(film);
        // Reaching the 60 s length fires onEnded with position() equal to duration(), and play()
        // afterwards starts again from 0.
        player.setTime(60_000, false);
        Host.idle(0);
        assertTrue(heard.contains("onEnded"));
        assertEquals(60_000, engine.position());
        assertEquals(engine.duration(), engine.position());
        engine.play();
        Host.idle(0);
        assertTrue(engine.isPlaying());
        assertEquals(0, player.getTime());
    }

    @Test public void reopensInSoftwareWhenNoPictureShows() {
        player.video = new IMedia.VideoTrack(640, 360, 1, 1, IMedia.VideoTrack.Orientation.TopLeft);
        open(film);
        Media shown = media();
        // Pictures were displayed, so 4 s later the same media is still in use.
        shown.displayedPictures = 12;
        Host.idle(4_000);
        assertSame(shown, media());

        open(film);
        Media hardware = media();
        // With no picture displayed after 4 s, the film is reopened in software and plays on at
        // 3_500, the last reported 3_000 plus the 500 ms projection cap.
        player.setTime(3_000, false);
        Host.idle(4_000);
        assertNotSame(hardware, media());
        assertFalse(media().hardware);
        assertTrue(engine.isPlaying());
        assertEquals(3_500, player.getTime());
    }

    @Test public void releaseStopsEverything() {
        open(film);
        heard.clear();
        // A second release is harmless; afterwards the player is released, duration reads 0 and no
        // callback reaches the listener.
        engine.release();
        engine.release();
        Host.idle(1_000);
        assertTrue(player.isReleased());
        assertFalse(engine.isPlaying());
        assertEquals(0, engine.duration());
        assertTrue(heard.isEmpty());
    }
}
