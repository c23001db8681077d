package com.google.android.gms.drive;

import com.google.android.gms.common.api.Status;

/** The results of the Drive stand-in's calls: t() is the status, the other getter the value. */
final class DriveResult implements c_2.a, c_2.c_3, f.a, f.b_2, h.a, g.a {
    /** status code of a failed call (CommonStatusCodes.INTERNAL_ERROR) */
    static final int FAILED = 8;

    private final Status status;
    private d_2 contents;
    private m buffer;
    private e file;
    private f folder;
    private k prefs;

    private DriveResult(boolean ok) {
        status = new Status(ok ? 0 : FAILED);
    }

    static DriveResult of(boolean ok) {
        return new DriveResult(ok);
    }

    DriveResult contents(d_2 value) { contents = value; return this; }
    DriveResult buffer(m value) { buffer = value; return this; }
    DriveResult file(e value) { file = value; return this; }
    DriveResult folder(f value) { folder = value; return this; }
    DriveResult prefs(k value) { prefs = value; return this; }

    public Status t() { return status; }
    public d_2 j() { return contents; }
    public m k() { return buffer; }
    public e m() { return file; }
    public f o() { return folder; }
    public k d() { return prefs; }
}
