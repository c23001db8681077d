// Stand-in for the split-install compat hook (a Play Core SplitCompat-style install): this app is
// installed whole, with no split missing, so there is nothing to install.
package app.base.compat;

import android.content.Context;

public class CompatDelegate {
    public static boolean install(Context context) {
        return true;
    }
}
