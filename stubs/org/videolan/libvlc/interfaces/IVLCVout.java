/*
 * Stand-in for libVLC's IVLCVout: the video output bound to a view.
 */
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {
    void setVideoView(SurfaceView view);
    void attachViews();
    void detachViews();
    boolean areViewsAttached();
    void setWindowSize(int width, int height);
}
