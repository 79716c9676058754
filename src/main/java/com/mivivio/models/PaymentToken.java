/*
 * Mutable value holder in which every field has a getter and setter that store and return the
 * value unchanged, with no validation or derived state. Fields start at zero, an empty string or
 * false, so a new instance returns no nulls until a setter is given one.
 */
package com.mivivio.models;

public class PaymentToken {


    /**
     * Fields have package access, so other classes in com.mivivio.models can read or change them
     * directly without going through the setters.
     */
    int entryID = 0;
    int usedCount = 0;
    long createdDate = 0;
    long lastUpdatedDate = 0;
    String ccLast4 = "";
    String accountName = "";
    String ccType = "";
    String accountID = "";
    String transitToken = "";
    String transitID = "";
    /**
     * This is a boxed Boolean, so setActive(null) is accepted and getActive then returns null; a
     * caller that unboxes that result into a boolean throws NullPointerException.
     */
    Boolean active = false;

    public int getEntryID() {
        return entryID;
    }

    public void setEntryID(int entryID) {
        this.entryID = entryID;
    }

    public int getUsedCount() {
        return usedCount;
    }

    public void setUsedCount(int usedCount) {
        this.usedCount = usedCount;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public long getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(long lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }

    public String getCcLast4() {
        return ccLast4;
    }

    public void setCcLast4(String ccLast4) {
        this.ccLast4 = ccLast4;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getCcType() {
        return ccType;
    }

    public void setCcType(String ccType) {
        this.ccType = ccType;
    }

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getTransitToken() {
        return transitToken;
    }

    public void setTransitToken(String transitToken) {
        this.transitToken = transitToken;
    }

    public String getTransitID() {
        return transitID;
    }

    public void setTransitID(String transitID) {
        this.transitID = transitID;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
