/*
 * Exercises FilmState through its public API on a catalogue that setUp builds: one film folder "d"
 * scanned with four videos and one subtitle. Each test changes that state and asserts where resume
 * points, prefs, sync, recent, the plan and lastId end up. Together they pin down how data follows
 * a film id ("d|" plus its key) through private mode, rescans, renames, removals, caps and expiry,
 * and the last test sends everything through toJson and fromJson.
 */
package app.fenrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class FilmStateTest {
    /**
     * Times are in ms; NOW sits at day 100 so NOW - 29 * DAY is still a positive save time.
     */
    private static final long DAY = 86_400_000L, NOW = 100 * DAY;
    private FilmState s;

    /**
     * The name is the text after the last '/', and the uri is "u/" plus the key, which the listing
     * and subtitle tests check.
     */
    private static FilmState.FileEntry entry(String key, long size) {
        return new FilmState.FileEntry(key, key.substring(key.lastIndexOf('/') + 1), "u/" + key, size, 7);
    }

    /**
     * Every entry has size 700, so two files with the same name also match by size.
     */
    private static List<FilmState.FileEntry> entries(String... keys) {
        List<FilmState.FileEntry> l = new ArrayList<>();
        for (String k : keys) l.add(entry(k, 700));
        return l;
    }

    private List<String> ids(List<FilmState.Film> films) {
        List<String> out = new ArrayList<>();
        for (FilmState.Film f : films) out.add(f.id);
        return out;
    }

    /**
     * E02 is scanned before E01 to show that films sort by key, "E03 seen" carries the marker used
     * below, and a/E01.srt is listed but is not a film.
     */
    @Before public void setUp() {
        s = new FilmState();
        s.addDir(false, "d", "Films", "tree:films");
        s.applyScan("d", entries("a/E02.mkv", "a/E01.mkv", "a/E03 seen.mkv", "b/x.avi", "a/E01.srt"));
    }

    @Test public void foldersAreAddedRemovedAndMadePrivate() {
        // Registering a tree uri that is already known returns the existing folder "d", which
        // takes the new name.
        assertSame(s.filmDir("d"), s.addDir(false, "other", "Renamed", "tree:films"));
        assertEquals("Renamed", s.filmDir("d").name);
        s.setResume("d|b/x.avi", 60_000, 0, NOW);
        s.addRecent(s.film("d|b/x.avi"));
        // Going private moves the resume point into privateResume under the sha256 of the id and
        // clears recent and lastId, yet resumePos still finds it; going public moves it back under
        // the plain id.
        s.setPrivate("d", true);
        assertTrue(s.resume.isEmpty());
        assertEquals(60_000, s.resumePos("d|b/x.avi"));
        assertTrue(s.privateResume.containsKey(FilmState.sha256("d|b/x.avi")));
        assertTrue(s.recent.isEmpty());
        assertNull(s.lastId);
        s.setPrivate("d", false);
        assertEquals(60_000, s.resume.get("d|b/x.avi").pos);

        FilmState.Film loose = s.addLoose("content://x/1", "one.mp4", 1, 1);
        s.addRecent(s.film("d|b/x.avi"));
        s.addRecent(loose);
        s.addPlan(s.film("d|b/x.avi"));
        // removeDir drops the folder's films from the catalogue, recent and plan, leaving the
        // loose film as the only recent one and as lastId, while the resume entry stays.
        s.removeDir("d");
        assertNull(s.film("d|b/x.avi"));
        assertEquals(Collections.singletonList(loose.id), Arrays.asList(s.recent.get(0).id));
        assertEquals(1, s.recent.size());
        assertTrue(s.plan.isEmpty());
        assertEquals(loose.id, s.lastId);
        assertEquals(60_000, s.resume.get("d|b/x.avi").pos);
    }

    @Test public void rescanMigratesMovedFilmsAndKeepsListings() throws Exception {
        s.setResume("d|b/x.avi", 60_000, 0, NOW);
        s.prefs("d|b/x.avi").top = true;
        s.addRecent(s.film("d|b/x.avi"));
        // b/x.avi reappears as c/x.avi with the same name and size as the only candidate, so it
        // counts as migrated, not removed, and its resume, prefs, lastId and recent entry follow
        // the new id; E04 is the one added.
        FilmState.ScanSummary sum = s.applyScan("d",
                entries("a/E02.mkv", "a/E01.mkv", "a/E03 seen.mkv", "c/x.avi", "a/E04.mkv"));
        assertEquals(1, sum.migrated);
        assertEquals(1, sum.added);
        assertEquals(0, sum.removed);
        assertEquals(60_000, s.resume.get("d|c/x.avi").pos);
        assertTrue(s.prefs.get("d|c/x.avi").top);
        assertEquals("d|c/x.avi", s.lastId);
        assertEquals("d|c/x.avi", s.recent.get(0).id);

        // two look-alikes, or a size of 0, cannot tell which file moved
        sum = s.applyScan("d", entries("a/E02.mkv", "a/E01.mkv", "e/x.avi", "f/x.avi"));
        assertEquals(0, sum.migrated);
        assertEquals(3, sum.removed);
        assertEquals(2, sum.added);
        // A second source "z" starts from no saved listing; even as the only candidate, a size of
        // 0 does not migrate.
        s.loadFiles("z", null);
        s.applyScan("z", Collections.singletonList(entry("y.mkv", 0)));
        s.setResume("z|y.mkv", 40_000, 0, NOW);
        assertEquals(0, s.applyScan("z", Collections.singletonList(entry("w/y.mkv", 0))).migrated);

        // An empty scan returns null and keeps the previous four-entry listing.
        assertNull(s.applyScan("d", Collections.emptyList()));
        assertEquals(4, s.files.get("d").size());
        // filesJson and loadFiles keep the listing order, uri and size.
        FilmState copy = new FilmState();
        copy.loadFiles("d", s.filesJson("d"));
        assertEquals("u/e/x.avi", copy.files.get("d").get(2).uri);
        assertEquals(700, copy.files.get("d").get(2).size);
    }

    @Test public void catalogueSortsFiltersAndSteps() {
        // films(marker) leaves out marked files and sorts by key, marked() lists only those, a
        // null or "" marker marks nothing, and the loose film added here is not counted.
        assertEquals(Arrays.asList("d|a/E01.mkv", "d|a/E02.mkv", "d|b/x.avi"), ids(s.films(" seen")));
        assertEquals(Collections.singletonList("d|a/E03 seen.mkv"), ids(s.marked(" seen")));
        assertEquals(4, s.films(null).size());
        s.addLoose("file:///l.mp4", "l.mp4", 1, 1);
        assertEquals(4, s.films("").size());
        FilmState.Film e01 = s.film("d|a/E01.mkv"), e02 = s.film("d|a/E02.mkv");
        assertNull(s.film("d|a/E01.srt"));
        assertEquals("a/E01.mkv", e01.key);
        // Stepping stays inside the folder in key order, skips marked films when given the marker,
        // and gives null at either end or when the folder holds one film.
        assertEquals(e02.id, s.nextInFolder(e01, null).id);
        assertEquals("d|a/E03 seen.mkv", s.nextInFolder(e02, null).id);
        assertNull(s.nextInFolder(e02, " seen"));
        assertEquals(e01.id, s.prevInFolder(e02, null).id);
        assertNull(s.prevInFolder(e01, null));
        assertNull(s.nextInFolder(s.film("d|b/x.avi"), null));
    }

    @Test public void looseFilesAreCappedOldestFirstWithTheirData() {
        FilmState.Film first = s.addLoose("content://x/0", "f0.mp4", 1, 1);
        s.setResume(first.id, 60_000, 0, NOW);
        s.addPlan(first);
        s.addRecent(first);
        for (int i = 1; i < FilmState.LOOSE_MAX; i++) s.addLoose("content://x/" + i, "f" + i + ".mp4", 1, 1);
        // Adding a known uri again returns the same film and moves it to the newest end, so f1
        // becomes the oldest at index 0.
        assertEquals(first.id, s.addLoose("content://x/0", "f0.mp4", 1, 1).id);
        assertEquals(first.key, s.loose.get(FilmState.LOOSE_MAX - 1).key);
        FilmState.Film second = s.film(FilmState.filmId(FilmState.LOOSE, s.loose.get(0).key));
        s.setResume(second.id, 60_000, 0, NOW);
        s.addRecent(second);
        // One more loose file evicts f1 with its resume point, its recent entry and lastId; first
        // keeps its resume point and plan place.
        s.addLoose("content://x/new", "new.mp4", 1, 1);
        assertEquals(FilmState.LOOSE_MAX, s.loose.size());
        assertNull(s.film(second.id));
        assertNull(s.getResume(second.id));
        assertNull(s.lastId);
        assertEquals(Collections.singletonList(first.id), Arrays.asList(s.recent.get(0).id));
        assertEquals(1, s.recent.size());
        assertEquals(60_000, s.resumePos(first.id));
        assertEquals(1, s.plan.size());
    }

    @Test public void renameAndRemoveMoveOrDropDataEverywhere() {
        String id = "d|a/E01.mkv";
        s.setResume(id, 60_000, 0, NOW);
        s.saveSync(id, "sub", Collections.singletonList(new SubSync.Point(1, 2, "hi")));
        s.addPlan(s.film(id));
        s.addRecent(s.film(id));
        // The new id comes from Names.withName on the key, and resume, sync, plan and lastId move
        // to it; renaming a loose film is refused with null.
        FilmState.Film renamed = s.renameFilm(id, "Pilot.mkv", "u/pilot");
        assertEquals("d|a/Pilot.mkv", renamed.id);
        assertEquals("u/pilot", renamed.uri);
        assertNull(s.film(id));
        assertEquals(60_000, s.resumePos(renamed.id));
        assertEquals("hi", s.syncFor(renamed.id, "sub").points.get(0).text);
        assertEquals(renamed.id, s.plan.get(0).id);
        assertEquals(renamed.id, s.lastId);
        assertNull(s.renameFilm(s.addLoose("content://x", "l.mp4", 1, 1).id, "m.mp4", "u"));

        // With the folder private the new resume point lands in privateResume; removeFilm clears
        // it there as well as resume, sync, plan and lastId.
        s.setPrivate("d", true);
        s.setResume(renamed.id, 50_000, 0, NOW);
        s.removeFilm(renamed.id);
        assertNull(s.film(renamed.id));
        assertTrue(s.privateResume.isEmpty());
        assertTrue(s.resume.isEmpty());
        assertTrue(s.sync.isEmpty() && s.plan.isEmpty());
        assertNull(s.lastId);
    }

    @Test public void resumeRulesAndExpiry() {
        String id = "d|a/E01.mkv";
        // For a one-hour film, 20 s is too early to resume, 10 min resumes and 57 min counts as
        // finished; with duration 0 the end check does not apply.
        s.setResume(id, 20_000, 3_600_000, NOW);
        assertEquals(-1, s.resumePos(id));
        s.setResume(id, 600_000, 3_600_000, NOW);
        assertEquals(600_000, s.resumePos(id));
        s.setResume(id, 3_420_000, 3_600_000, NOW);
        assertEquals(-1, s.resumePos(id));
        s.setResume(id, 3_420_000, 0, NOW);
        assertEquals(3_420_000, s.resumePos(id));
        assertEquals(-1, s.resumePos("d|a/E02.mkv"));

        // E02 and x.avi are saved 29 days before NOW, x.avi after going private, so its
        // privateResume key is hashed.
        s.setResume("d|a/E02.mkv", 60_000, 0, NOW - 29 * DAY);
        s.setPrivate("d", true);
        s.setResume("d|b/x.avi", 60_000, 0, NOW - 29 * DAY);
        assertFalse(s.privateResume.containsKey("d|b/x.avi"));
        s.cleanResume(NOW);
        assertEquals(3_420_000, s.resumePos(id));
        // Of three private entries (E01 and E02 moved there by setPrivate, x.avi saved directly)
        // only E01 outlives cleanResume; both 29-day-old points are gone.
        assertEquals(1, s.privateResume.size());
        assertEquals(-1, s.resumePos("d|b/x.avi"));
        assertEquals(-1, s.resumePos("d|a/E02.mkv"));
    }

    @Test public void recentsLastAndPlanKeepTheirCaps() {
        // Recent is newest first: after seven adds index 2 holds 4.mp4, and adding it again moves
        // it to the front and makes it lastId.
        for (int i = 0; i < 7; i++) s.addRecent(s.addLoose("content://x/" + i, i + ".mp4", 1, 1));
        s.addRecent(s.film(s.recent.get(2).id));
        assertEquals(FilmState.RECENT_MAX, s.recent.size());
        assertEquals("4.mp4", s.recent.get(0).name);
        assertEquals(s.recent.get(0).id, s.lastId);
        assertEquals(Arrays.asList("4.mp4", "6.mp4", "5.mp4", "3.mp4", "2.mp4"),
                Arrays.asList(s.recent.get(0).name, s.recent.get(1).name, s.recent.get(2).name,
                        s.recent.get(3).name, s.recent.get(4).name));

        // The plan takes ten films, then refuses a new one; re-adding a planned film returns true
        // and keeps its place, as 9.mkv is still last below.
        for (int i = 0; i < 10; i++) assertTrue(s.addPlan(s.addLoose("content://p/" + i, i + ".mkv", 1, 1)));
        assertFalse(s.addPlan(s.film("d|b/x.avi")));
        assertTrue(s.addPlan(s.film(s.plan.get(3).id)));
        assertEquals(FilmState.PLAN_MAX, s.plan.size());
        // movePlan(2, -1) lifts 2.mkv one place; moving the last entry down leaves it there.
        s.movePlan(2, -1);
        assertEquals("2.mkv", s.plan.get(1).name);
        s.movePlan(9, 1);
        assertEquals("9.mkv", s.plan.get(9).name);
    }

    @Test public void emptyPrefsArePruned() {
        // prefs() creates an entry; pruning drops the untouched one and keeps the one with a scale
        // set.
        s.prefs("d|a/E01.mkv");
        s.prefs("d|a/E02.mkv").scale = 1.5;
        s.pruneEmptyPrefs();
        assertNull(s.prefsOrNull("d|a/E01.mkv"));
        assertEquals(1.5, s.prefsOrNull("d|a/E02.mkv").scale, 0);
    }

    @Test public void subtitlesAreIndexedAndSyncBelongsToOneSubtitle() {
        // Only the .srt in the subtitle folder is indexed, and b/x.srt shares neither E01's folder
        // nor name, so E01 gets two subtitles: the subtitle folder's first, then its own folder's
        // under "(film)".
        s.addDir(true, "s", "Subs", "tree:subs");
        s.applyScan("s", entries("E01.en.srt", "notes.txt"));
        s.files.get("d").add(entry("b/x.srt", 1));
        FilmState.Film e01 = s.film("d|a/E01.mkv");
        List<SubNames.SubFile> subs = s.subIndexFor(e01);
        assertEquals(2, subs.size());
        assertEquals("Subs", subs.get(0).srcName);
        assertEquals("(film)", subs.get(1).srcName);
        assertEquals("a/E01.srt", subs.get(1).key);
        // Subtitle ids are srcId|key and subFileById resolves them for the film; a null id finds
        // nothing.
        assertEquals("u/a/E01.srt", s.subFileById(e01, subs.get(1).id()).uri);
        assertEquals("E01.en.srt", s.subFileById(e01, subs.get(0).id()).name);
        assertNull(s.subFileById(e01, null));

        // Sync is kept per film and subtitle id, so the other subtitle has none, and saving an
        // empty point list deletes it.
        s.saveSync(e01.id, subs.get(0).id(), Arrays.asList(new SubSync.Point(10, 12.5, "a")));
        assertEquals(12.5, s.syncFor(e01.id, subs.get(0).id()).points.get(0).videoS, 0);
        assertNull(s.syncFor(e01.id, subs.get(1).id()));
        s.saveSync(e01.id, subs.get(0).id(), Collections.emptyList());
        assertNull(s.syncFor(e01.id, subs.get(0).id()));
    }

    @Test public void wholeStateRoundTripsThroughJson() throws Exception {
        s.addDir(true, "s", "Subs", "tree:subs");
        s.setPrivate("d", true);
        s.setResume("d|a/E01.mkv", 60_000, 90_000, NOW);
        FilmState.Film l = s.addLoose("content://x/1", "one.mp4", 5, 6);
        s.setResume(l.id, 45_000, 0, NOW);
        s.addRecent(l);
        s.addPlan(l);
        s.prefs(l.id).sub1 = "s|E01.en.srt";
        s.prefs(l.id).pos = 3;
        s.prefs("d|a/E02.mkv");
        s.saveSync(l.id, "s|E01.en.srt", Collections.singletonList(new SubSync.Point(1.5, 2, "x")));
        s.affixes.add(new SubNames.Affix("[HD]", false));
        s.replaceLists.put("fixes", "a=b");

        // The round trip keeps private flags, hashed private resume points with their duration,
        // save times, recent, plan, lastId, loose sizes, prefs, sync, affixes and replace lists;
        // the untouched E02 prefs do not come back, and unset fields read as null or -1.
        FilmState r = FilmState.fromJson(new JSONObject(s.toJson().toString()));
        assertTrue(r.filmDirs.get(0).isPrivate);
        assertEquals("tree:subs", r.subDir("s").treeUri);
        assertEquals(90_000, r.privateResume.get(FilmState.sha256("d|a/E01.mkv")).dur);
        assertEquals(NOW, r.resume.get(l.id).saved);
        assertEquals(l.id, r.recent.get(0).id);
        assertEquals("one.mp4", r.plan.get(0).name);
        assertEquals(l.id, r.lastId);
        assertEquals(45_000, r.resumePos(r.film(l.id).id));
        assertEquals(5, r.loose.get(0).size);
        assertEquals(1, r.prefs.size());
        FilmState.SubPrefs p = r.prefs.get(l.id);
        assertEquals("s|E01.en.srt", p.sub1);
        assertNull(p.sub2);
        assertEquals(3, p.pos);
        assertEquals(-1, p.scale, 0);
        assertEquals(1.5, r.syncFor(l.id, "s|E01.en.srt").points.get(0).subS, 0);
        assertFalse(r.affixes.get(0).prefix);
        assertEquals("a=b", r.replaceLists.get("fixes"));

        // A recent field of the wrong type gives an empty state with no lastId instead of an
        // error.
        FilmState empty = FilmState.fromJson(new JSONObject("{\"recent\":5}"));
        assertNull(empty.lastId);
        assertTrue(empty.recent.isEmpty() && empty.filmDirs.isEmpty());
    }
}
