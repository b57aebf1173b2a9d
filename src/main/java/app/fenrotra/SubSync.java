/*
 * Subtitle sync: points that tie a subtitle time to a video time.
 */
package app.fenrotra;

public final class SubSync {
    private SubSync() {}

    /** subS in the subtitle's time and videoS in the film's, both in seconds; text is the line. */
    public static final class Point {
        public final double subS, videoS;
        public final String text;
        public Point(double subS, double videoS, String text) {
            this.subS = subS; this.videoS = videoS; this.text = text;
        }
    }
}
