package com.google.android.gms.drive;

import com.google.android.gms.common.api.Status;

/** Stand-in for the Drive API's resource (DriveResource): a() is its id; h.a is the metadata result. */
public class h {
    final String id;

    h(String id) {
        this.id = id;
    }

    public DriveId a() {
        return new DriveId(id);
    }

    public interface a {
        Status t();
    }
}
