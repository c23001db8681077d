package com.google.android.gms.drive;

/**
 * Stand-in for the Drive API's item id (play-services-drive is not served). Encoded as
 * "DriveId:" + the item's id in DriveStore.
 */
public class DriveId {
    private static final String PREFIX = "DriveId:";
    final String id;

    DriveId(String id) {
        this.id = id;
    }

    /** decode; throws IllegalArgumentException on a string that is no encoded id */
    public static DriveId a(String encoded) {
        if (encoded == null || !encoded.startsWith(PREFIX) || encoded.length() == PREFIX.length()) {
            throw new IllegalArgumentException("Invalid DriveId: " + encoded);
        }
        return new DriveId(encoded.substring(PREFIX.length()));
    }

    /** encode */
    public String x() {
        return PREFIX + id;
    }
}
