package com.google.android.gms.drive;

import com.google.android.gms.common.api.s;

/**
 * Stand-in for the pending result a Drive call returns: the local Drive answers at once, so the
 * callback gets the result as soon as it is set.
 */
public final class Pending<R> {
    private final R result;

    Pending(R result) {
        this.result = result;
    }

    public void a(s<R> callback) {
        callback.a(result);
    }
}
