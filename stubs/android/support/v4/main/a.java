/*
 * Stand-in for an obfuscated outside class (android.support.v4.main.a) that no served library
 * holds. MainActivity.onCreate calls a(Activity) first and reads no result or effect of it, so
 * the stand-in does nothing.
 */
package android.support.v4.main;

import android.app.Activity;

public class a {
    public static void a(Activity activity) {
    }
}
