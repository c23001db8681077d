package com.google.android.gms.drive;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.j;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the Drive API's file (DriveFile): open for reading with progress, delete, retitle;
 * on the local Drive (DriveStore). e.a is the download progress listener.
 */
public class e extends h {
    public interface a {
        void a(long bytesDownloaded, long bytesExpected);
    }

    e(String id) {
        super(id);
    }

    /** open; only read-only (268435456) is used */
    public Pending<c_2.a> a(j client, int mode, e.a listener) {
        b_2.check(client);
        File file = DriveStore.get().fileOf(id);
        d_2 contents = null;
        if (file != null && file.isFile()) {
            try {
                new FileInputStream(file).close();
                contents = new d_2(file, false, listener);
            } catch (IOException ex) {
            }
        }
        return new Pending<c_2.a>(DriveResult.of(contents != null).contents(contents));
    }

    /** delete */
    public Pending<Status> e(j client) {
        b_2.check(client);
        return new Pending<Status>(new Status(DriveStore.get().delete(id) ? 0 : DriveResult.FAILED));
    }

    /** change the title */
    public Pending<h.a> b(j client, n changes) {
        b_2.check(client);
        return new Pending<h.a>(DriveResult.of(DriveStore.get().rename(id, changes.title)));
    }
}
