// Stand-in for Google Play services' GoogleAuthException (not served); only the members MiviVio calls.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
