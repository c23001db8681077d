package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.j;

/**
 * Stand-in for the Drive API entry point (Drive), under the names the app calls: i = the API,
 * e = the scope, l = DriveApi, o = DrivePreferencesApi. Works on the local Drive (DriveStore).
 */
public final class b_2 {
    public static final b_2 i = new b_2();
    public static final Scope e = new Scope("https://www.googleapis.com/auth/drive.file");

    private b_2() {
    }

    static void check(j client) {
        if (client == null || !client.g()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    public static final class l {
        /** root folder */
        public static h a(j client) {
            check(client);
            return new f(DriveStore.ROOT);
        }

        /** file handle */
        public static com.google.android.gms.drive.e a(j client, DriveId id) {
            check(client);
            return new com.google.android.gms.drive.e(id.id);
        }

        /** folder handle, null when the id names no folder */
        public static f b(j client, DriveId id) {
            check(client);
            java.io.File dir = DriveStore.get().fileOf(id.id);
            return dir != null && dir.isDirectory() ? new f(id.id) : null;
        }

        /** new contents to write */
        public static Pending<c_2.a> b(j client) {
            check(client);
            d_2 contents = null;
            try {
                contents = new d_2(java.io.File.createTempFile("drive", ".part"), true, null);
            } catch (java.io.IOException e) {
            }
            return new Pending<c_2.a>(DriveResult.of(contents != null).contents(contents));
        }

        /** requestSync: the local Drive is always in sync */
        public static Pending<Status> c(j client) {
            check(client);
            return new Pending<Status>(new Status(0));
        }
    }

    public static final class o {
        /** upload preferences */
        public static Pending<g.a> a(j client) {
            check(client);
            k prefs = new k();
            prefs.network = DriveStore.get().getNetworkPreference();
            return new Pending<g.a>(DriveResult.of(true).prefs(prefs));
        }

        public static Pending<Status> a(j client, k prefs) {
            check(client);
            return new Pending<Status>(new Status(DriveStore.get().setNetworkPreference(prefs.network) ? 0 : DriveResult.FAILED));
        }
    }
}
