/*
 * Holds one device's ids, name, type, two flags and two timestamps. Strings start empty rather
 * than null, booleans false and times 0; tableID and lastUpdatedDate have setters only.
 */
package com.mivivio.models;

/**
 * A device registered to the user's account.
 */
public class RegisteredDevice {

    private String deviceId = "";
    private String deviceName = "";
    private String deviceType = "";
    private String tableID = "";
    private boolean active;
    private boolean isPrimary;
    /**
     * Both dates are plain longs; counted in seconds, they must be multiplied by 1000 before
     * making a java.util.Date.
     */
    private long registeredDate;
    private long lastUpdatedDate;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setTableID(String tableID) {
        this.tableID = tableID;
    }

    /**
     * The boolean getters use get rather than is, e.g. getIsPrimary for isPrimary.
     */
    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getIsPrimary() {
        return isPrimary;
    }

    public void setIsPrimary(boolean isPrimary) {
        this.isPrimary = isPrimary;
    }

    // seconds since the epoch
    public long getRegisteredDate() {
        return registeredDate;
    }

    public void setRegisteredDate(long registeredDate) {
        this.registeredDate = registeredDate;
    }

    public void setLastUpdatedDate(long lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }
}
