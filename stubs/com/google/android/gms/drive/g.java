package com.google.android.gms.drive;

import com.google.android.gms.common.api.Status;

/** Stand-in for the Drive API's upload-preferences result: t() status, d() preferences. */
public final class g {
    private g() {
    }

    public interface a {
        Status t();
        k d();
    }
}
