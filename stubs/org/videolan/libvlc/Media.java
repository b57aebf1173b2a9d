/*
 * Stand-in for libVLC's Media: it remembers its source and decoder choice, and tells whether the
 * source can be read here. Nothing is decoded: displayedPictures is set by whoever plays the
 * decoder's part.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.io.File;
import java.io.FileDescriptor;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    public final Uri uri;
    public final FileDescriptor fd;
    public boolean hardware = true;
    public int displayedPictures;
    private boolean released;

    public Media(ILibVLC vlc, Uri uri) {
        this.uri = uri;
        this.fd = null;
    }

    public Media(ILibVLC vlc, FileDescriptor fd) {
        this.uri = null;
        this.fd = fd;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hardware = enabled;
    }

    public IMedia.Stats getStats() {
        return released ? null : new IMedia.Stats(displayedPictures);
    }

    @Override public void release() {
        released = true;
    }

    /** A descriptor that is still open, or a local file that exists and can be read. */
    boolean readable() {
        if (released) return false;
        if (fd != null) return fd.valid();
        String scheme = uri.getScheme();
        return (scheme == null || "file".equals(scheme)) && uri.getPath() != null
                && new File(uri.getPath()).canRead();
    }
}
