/*
 * Checks Names on plain strings: extensions match without regard to case and only in the last path
 * segment, keys split at their last '/', and only a non-empty marker marks a name.
 */
package app.fenrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NamesTest {
    @Test public void extensionsTellVideosAndSubtitles() {
        assertEquals("mkv", Names.ext("content://docs/tree/Films:a/Clip.MKV"));
        // The dot sits in the folder segment, so README has no extension.
        assertEquals("", Names.ext("dir.v2/README"));
        assertTrue(Names.isVideo("old.rmvb") && Names.isVideo("a.mp4") && Names.isVideo("b.VOB"));
        assertFalse(Names.isVideo("a.srt"));
        assertTrue(Names.isSub("a.en.SRT") && Names.isSub("b.ass"));
        assertFalse(Names.isSub("a.mkv"));
    }

    @Test public void keysSplitIntoFolderAndName() {
        assertEquals("a/b", Names.folderPart("a/b/c.mkv"));
        assertEquals("", Names.folderPart("c.mkv"));
        // A key at the top has no folder, so the new name stands alone.
        assertEquals("a/d.mkv", Names.withName("a/c.mkv", "d.mkv"));
        assertEquals("d.mkv", Names.withName("c.mkv", "d.mkv"));
    }

    @Test public void onlyAGivenMarkerMarks() {
        assertTrue(Names.isMarked("E01 [seen].mkv", "[seen]"));
        assertFalse(Names.isMarked("E01.mkv", "[seen]"));
        assertFalse(Names.isMarked("E01.mkv", null));
        assertFalse(Names.isMarked("E01.mkv", ""));
    }
}
