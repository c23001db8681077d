package com.google.android.gms.drive;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for the Drive API's result types, under the names the app calls: a = contents result,
 * c_3 = metadata buffer result. t() is the status.
 */
public final class c_2 {
    private c_2() {
    }

    public interface a {
        Status t();
        d_2 j();
    }

    public interface c_3 {
        Status t();
        m k();
    }
}
