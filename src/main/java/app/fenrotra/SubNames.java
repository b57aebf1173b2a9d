/*
 * Subtitle naming: the affixes stripped from subtitle names, and subtitle files found for a film.
 */
package app.fenrotra;

public final class SubNames {
    private SubNames() {}

    /** Text cut from subtitle names, at the front when prefix is set, else at the end. */
    public static final class Affix {
        public final String text;
        public final boolean prefix;
        public Affix(String text, boolean prefix) { this.text = text; this.prefix = prefix; }
    }

    /** A subtitle file and the source it was found in (a subtitle folder or the film's own). */
    public static final class SubFile {
        public final String srcId, srcName, key, name, uri;
        public final long modified;
        public SubFile(String srcId, String srcName, String key, String name, String uri,
                long modified) {
            this.srcId = srcId; this.srcName = srcName; this.key = key; this.name = name;
            this.uri = uri; this.modified = modified;
        }
        /** Unique per source and key; saved as the film's sub1/sub2 prefs. */
        public String id() { return srcId + "|" + key; }
    }
}
