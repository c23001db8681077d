// Stand-in for Play Core's missing-splits manager (not served by any registry): it reports an
// installation with no required split missing, so the app starts normally.
package com.google.android.play.core.missingsplits;

import android.content.Context;

public class c_2 {
    public static c_2 a(Context context) {
        return new c_2();
    }

    /** Disables the app when required splits are missing; none ever are here. */
    public boolean b() {
        return false;
    }
}
