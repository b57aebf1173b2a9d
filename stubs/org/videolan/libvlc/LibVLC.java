/*
 * Stand-in for libVLC's LibVLC: the decoder's native libraries only load on Android devices, so
 * this instance only stands for the library that the player and media are made on.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC implements ILibVLC {
    public LibVLC(Context context, List<String> options) {}

    @Override public void release() {}
}
