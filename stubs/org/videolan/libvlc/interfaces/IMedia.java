/*
 * Stand-in for libVLC's IMedia: the track and statistics records the player reads.
 */
package org.videolan.libvlc.interfaces;

public interface IMedia {
    void release();

    /**
     * libVLC's video track also has frame rate and projection; this stub omits them.
     */
    class VideoTrack {
        public final int width, height, sarNum, sarDen, orientation;

        public VideoTrack(int width, int height, int sarNum, int sarDen, int orientation) {
            this.width = width;
            this.height = height;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
            this.orientation = orientation;
        }

        public static final class Orientation {
            public static final int TopLeft = 0, TopRight = 1, BottomLeft = 2, BottomRight = 3,
                    LeftTop = 4, LeftBottom = 5, RightTop = 6, RightBottom = 7;
        }
    }

    class Stats {
        public final int displayedPictures;

        public Stats(int displayedPictures) {
            this.displayedPictures = displayedPictures;
        }
    }
}
