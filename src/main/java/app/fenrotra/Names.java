/*
 * File name rules shared by the catalogue and the engine. Keys are folder paths inside a
 * registered folder, joined with '/'.
 */
package app.fenrotra;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class Names {
    private static final Set<String> VIDEO = new HashSet<>(Arrays.asList(
            "mp4", "m4v", "mkv", "webm", "mov", "3gp", "3g2", "ts", "m2ts", "mts",
            "avi", "divx", "wmv", "asf", "flv", "mpg", "mpeg", "vob",
            "ogv", "ogm", "rm", "rmvb"));
    private static final Set<String> SUB = new HashSet<>(Arrays.asList(
            "srt", "ass", "ssa", "vtt", "sub", "smi"));

    private Names() {}

    /** Lower-case extension of the last path segment, "" when it has none. */
    public static String ext(String name) {
        if (name == null) return "";
        String last = name.substring(name.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        return dot < 0 ? "" : last.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** Example: "a/b/c.mkv" gives "a/b"; a key at the top gives "". */
    public static String folderPart(String key) {
        int i = key.lastIndexOf('/');
        return i < 0 ? "" : key.substring(0, i);
    }

    public static boolean isVideo(String name) { return VIDEO.contains(ext(name)); }

    public static boolean isSub(String name) { return SUB.contains(ext(name)); }

    /** A null or empty marker marks nothing. */
    public static boolean isMarked(String name, String marker) {
        return marker != null && !marker.isEmpty() && name.contains(marker);
    }

    /** The key with its last segment replaced: ("a/b.mkv", "c.mkv") gives "a/c.mkv". */
    public static String withName(String key, String newName) {
        String folder = folderPart(key);
        return folder.isEmpty() ? newName : folder + "/" + newName;
    }
}
