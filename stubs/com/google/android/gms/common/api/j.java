package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.drive.DriveStore;

import java.util.ArrayList;

/**
 * Stand-in for Google Play services' API client (GoogleApiClient), under the names the app
 * calls. Google Play services can't run here: connecting opens the local folder that stands for
 * the user's Drive (see DriveStore) and answers the registered listeners.
 */
public class j {
    /** Connection callbacks: c = connected, b = suspended. */
    public interface b_2 {
        void c(Bundle connectionHint);
        void b(int cause);
    }

    /** Connection failure listener. */
    public interface c_2 {
        void a(ConnectionResult result);
    }

    /** Builder: api, scope, account, build. */
    public static class a {
        private String account;

        public a(Context context) {
        }

        public a a(com.google.android.gms.drive.b_2 api) {
            return this;
        }

        public a a(Scope scope) {
            return this;
        }

        public a a(String accountName) {
            account = accountName;
            return this;
        }

        public j a() {
            return new j(account);
        }
    }

    private final String account;
    private final ArrayList<b_2> connectedListeners = new ArrayList<b_2>();
    private final ArrayList<c_2> failedListeners = new ArrayList<c_2>();
    private volatile boolean connected;
    private volatile boolean connecting;

    j(String account) {
        this.account = account;
    }

    /** isConnected */
    public boolean g() {
        return connected;
    }

    /** isConnecting */
    public boolean h() {
        return connecting;
    }

    /** connect: listeners get the answer; they may unregister themselves meanwhile. */
    public void c() {
        connecting = true;
        ConnectionResult failure = DriveStore.connect();
        connected = (failure == null);
        connecting = false;
        if (failure == null) {
            for (b_2 listener : new ArrayList<b_2>(connectedListeners)) listener.c(null);
        } else {
            for (c_2 listener : new ArrayList<c_2>(failedListeners)) listener.a(failure);
        }
    }

    /** disconnect */
    public void d() {
        connected = false;
    }

    public void b(b_2 listener) {
        connectedListeners.add(listener);
    }

    public void b(c_2 listener) {
        failedListeners.add(listener);
    }

    public void c(b_2 listener) {
        connectedListeners.remove(listener);
    }

    public void c(c_2 listener) {
        failedListeners.remove(listener);
    }
}
