package com.google.android.gms.drive;

import java.util.Date;

/**
 * Stand-in for the Drive API's item metadata: x() folder, F() trashed, p()/s() title, h() id,
 * k() size, e() modified time.
 */
public class l {
    private final String id;
    private final String title;
    private final boolean folder;
    private final long size;
    private final long modified;

    l(String id, String title, boolean folder, long size, long modified) {
        this.id = id;
        this.title = title;
        this.folder = folder;
        this.size = size;
        this.modified = modified;
    }

    public boolean x() {
        return folder;
    }

    /** deleted items leave the local Drive at once, so nothing is ever trashed */
    public boolean F() {
        return false;
    }

    public String p() {
        return title;
    }

    public String s() {
        return title;
    }

    public DriveId h() {
        return new DriveId(id);
    }

    public long k() {
        return size;
    }

    public Date e() {
        return new Date(modified);
    }
}
