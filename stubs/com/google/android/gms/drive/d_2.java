package com.google.android.gms.drive;

import com.google.android.gms.common.api.j;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Drive API's contents (DriveContents): b() writes new contents (a temporary
 * file that the folder's create commits), d() reads an opened file and reports progress.
 */
public class d_2 {
    final File file;
    final boolean writable;
    private final e.a listener;

    d_2(File file, boolean writable, e.a listener) {
        this.file = file;
        this.writable = writable;
        this.listener = listener;
    }

    public OutputStream b() {
        if (!writable) return null;
        try {
            return new FileOutputStream(file);
        } catch (IOException ex) {
            return null;
        }
    }

    public InputStream d() {
        if (writable) return null;
        final long total = file.length();
        try {
            return new FilterInputStream(new FileInputStream(file)) {
                private long done;

                @Override
                public int read(byte[] buffer, int offset, int count) throws IOException {
                    int read = super.read(buffer, offset, count);
                    if (read > 0) {
                        done += read;
                        if (listener != null) listener.a(done, total);
                    }
                    return read;
                }
            };
        } catch (IOException ex) {
            return null;
        }
    }

    /** discard */
    public void a(j client) {
        if (writable) file.delete();
    }
}
