// Stand-in for Google Play services' GoogleAuthUtil (not served); only the members MiviVio calls.
// Google's sign-in service can't be had here, so no token is ever issued.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        throw new GoogleAuthException("sign-in not available");
    }
}
