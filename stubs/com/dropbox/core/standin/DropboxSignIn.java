package com.dropbox.core.standin;

import android.content.Intent;

import com.dropbox.core.android.AuthActivity;

/**
 * Stand-in for the Dropbox sign-in (OAuth in the Dropbox app or browser), a sign-in service that
 * is not rebuilt: after Auth.startOAuth2Authentication, signIn(email) is what the user's sign-in
 * would end with. The server stand-in issues a token for that account and AuthActivity.result
 * carries it as AuthActivity sets it after a sign-in (ACCESS_TOKEN "oauth2:", ACCESS_SECRET =
 * the access token, UID).
 */
public final class DropboxSignIn {
    private DropboxSignIn() {
    }

    public static String signIn(String email) {
        String token = DropboxServer.issueToken(email);
        Intent result = new Intent();
        result.putExtra("ACCESS_TOKEN", "oauth2:");
        result.putExtra("ACCESS_SECRET", token);
        result.putExtra("UID", String.valueOf(Math.abs(email.hashCode())));
        AuthActivity.result = result;
        return token;
    }
}
