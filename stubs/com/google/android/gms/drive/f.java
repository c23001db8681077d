package com.google.android.gms.drive;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.j;

import java.util.List;

/**
 * Stand-in for the Drive API's folder (DriveFolder): list children, create a folder, create a
 * file from written contents; on the local Drive (DriveStore). f.a / f.b_2 are the results.
 */
public class f extends h {
    public interface a {
        Status t();
        e m();
    }

    public interface b_2 {
        Status t();
        f o();
    }

    f(String id) {
        super(id);
    }

    /** children */
    public Pending<c_2.c_3> h(j client) {
        com.google.android.gms.drive.b_2.check(client);
        List<l> items = DriveStore.get().list(id);
        return new Pending<c_2.c_3>(DriveResult.of(items != null).buffer(items == null ? null : new m(items)));
    }

    /** new folder */
    public Pending<f.b_2> a(j client, n changes) {
        com.google.android.gms.drive.b_2.check(client);
        String newId = DriveStore.get().create(id, changes.title, null);
        return new Pending<f.b_2>(DriveResult.of(newId != null).folder(newId == null ? null : new f(newId)));
    }

    /** new file holding the written contents */
    public Pending<f.a> a(j client, n changes, d_2 contents) {
        com.google.android.gms.drive.b_2.check(client);
        String newId = null;
        if (contents != null && contents.writable && changes.title != null && changes.title.length() > 0) {
            newId = DriveStore.get().create(id, changes.title, contents.file);
        }
        return new Pending<f.a>(DriveResult.of(newId != null).file(newId == null ? null : new e(newId)));
    }
}
