package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' result callback, under the name the app calls
 * (play-services-drive is not served). Receives the one result of a Drive call.
 */
public interface s<R> {
    void a(R result);
}
