package com.google.android.gms.drive;

/** Stand-in for the Drive API's change set: the title (and MIME type) of a new or renamed item. */
public class n {
    final String title;
    final String mimeType;

    n(String title, String mimeType) {
        this.title = title;
        this.mimeType = mimeType;
    }

    /** builder: d = title, c = MIME type, a = build */
    public static class a {
        private String title;
        private String mimeType;

        public a d(String title) {
            this.title = title;
            return this;
        }

        public a c(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public n a() {
            return new n(title, mimeType);
        }
    }
}
