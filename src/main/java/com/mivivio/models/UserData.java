/*
 * Holds the current user's account id, auth token, email, names, email-verified flag, three login
 * flags and login time. Every field has a getter and setter except the login time, which is only
 * set.
 */
package com.mivivio.models;

import java.util.Calendar;

/**
 * The logged in user's account, kept on the phone by StoredData.
 */
public class UserData {

    /**
     * String fields start as empty strings, not null, so they can be compared without null checks
     * until a setter stores null.
     */
    private String accountId = "";
    private String authToken = "";
    private String email = "";
    private String firstName = "";
    private String lastName = "";
    private boolean emailVerified;
    /**
     * The three login flags are independent; nothing here keeps them consistent with each other or
     * with the auth token.
     */
    private boolean loggedIn;
    private boolean loggedInFacebook;
    private boolean loggedInGoogle;
    /**
     * Null until setLoggedInDateTime is called; there is no getter.
     */
    private Calendar loggedInDateTime;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isLoggedInFacebook() {
        return loggedInFacebook;
    }

    public void setLoggedInFacebook(boolean loggedInFacebook) {
        this.loggedInFacebook = loggedInFacebook;
    }

    public boolean isLoggedInGoogle() {
        return loggedInGoogle;
    }

    public void setLoggedInGoogle(boolean loggedInGoogle) {
        this.loggedInGoogle = loggedInGoogle;
    }

    public void setLoggedInDateTime(Calendar loggedInDateTime) {
        this.loggedInDateTime = loggedInDateTime;
    }
}
