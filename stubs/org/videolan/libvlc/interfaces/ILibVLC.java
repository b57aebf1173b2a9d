/*
 * Stand-in for libVLC's ILibVLC (the decoder's native libraries only load on Android devices).
 */
package org.videolan.libvlc.interfaces;

public interface ILibVLC {
    void release();
}
