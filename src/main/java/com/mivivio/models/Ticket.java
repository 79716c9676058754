/*
 * Holds one ticket's purchase, activation, validity, location-event and buyer data as mutable
 * fields with plain getters and setters, and turns some of them into display text. The text
 * builders join the description fields with newline and dash separators, swap a null or empty
 * description for nothing through Utilities.isNullOrEmpty, and end with a dollar amount at two
 * decimals. getTicketDetails and getActiveTicketDetails both start from getTicketMessage and add
 * date or time text through the AppConstants formatters. They read validStartDateTime and
 * activationDateTime directly, so the matching setter must be called before either method or it
 * throws NullPointerException.
 */
package com.mivivio.models;

import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.Utilities;

import java.util.Calendar;

public class Ticket {
    public static final String TICKET_IMAGES = "ticketimages";

    public static final String TRANSACTIONS = "transactions";
    public static final String HISTORY = "history";
    public static final String EVENT_TYPE_ACTIVATE = "activate";
    public static final String EVENT_TYPE_FLAG_TIME = "flag_time";

    private static final String SPACE = " ";

    /**
     * DASH carries a space on each side. VALID starts with its own newline, so getTicketDetails
     * puts no separate NEWLINE before it.
     */
    private static final String DOLLAR_SIGN = "$";
    private static final String NEWLINE = "\n";
    private static final String DASH = " - ";
    private static final String VALID = "\nValid From: ";
    public static final String ACTIVE = "active";

    /**
     * Prefix that getActiveTicketDetails puts in front of the "start - end" time range on the last
     * line of its text.
     */
    public static final String ACTIVE_ON = "Active : ";

    public static final String INACTIVE= "inactive";
    private int expirationSpan;
    public int getExpirationSpan() {
        return expirationSpan;
    }

    public void setExpirationSpan(int expirationSpan) {
        this.expirationSpan = expirationSpan;
    }

    /**
     * String fields start as empty strings, not null, so the text builders can join them without
     * printing "null". Setters store whatever they get, so a null passed to setFirstName would
     * appear as the text null in getFullName.
     */
    private String type = "";
    private boolean isHistory;
    private String id = "";
    private String transitId = "";
    private String ticketGroupId = "";
    private String memberId = "";
    /**
     * Every Calendar field starts as null and stays null until its setter is called. No method
     * here fills in a default.
     */
    private Calendar purchaseDateTime;
    private String status = "";
    private int statusCode;
    private String invoiceId = "";
    private String deviceId = "";
    private String sellerId = "";
    /**
     * Shown with "%.2f" after a dollar sign, so 2.5f becomes "$2.50". String.format with no locale
     * argument uses the default format locale, so the decimal mark may differ by device.
     */
    private float ticketAmount;
    private String fareCode = "";
    private String szType = "";
    private int departId;
    private int arriveId;
    private String departStationId = "";
    private String arriveStationId = "";
    private String activationType = "";
    private Calendar activationDateTime;
    private int activationCount;
    private int activationCountMax;
    /**
     * getActiveTicketDetails adds this many minutes to activationDateTime to get the end of the
     * active window, so zero gives a window that ends when it starts.
     */
    private int activationLiveTime;
    private int activationResetTime;
    private int activationTransitionTime;
    private long activatedMillis;
    private int inspections;
    private Calendar validStartDateTime;
    private Calendar expirationDateTime;
    private Calendar lastUpdated;
    private String serviceCode = "";
    private String ticketTypeCode = "";
    private String riderTypeCode = "";
    private String fareZoneCode = "";
    private String bfp = "";
    private String riderTypeDesc = "";
    private String ticketTypeDesc = "";
    private String ticketTypeNote = "";
    private double eventLat;
    private double eventLng;
    private String eventType = "";
    private String firstName = "";
    private String lastName = "";
    private String creditCard = "";
    private String fareZoneCodeDesc = "";

    private boolean storedValue;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isHistory() {
        return isHistory;
    }

    public void setIsHistory(boolean history) {
        isHistory = history;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTransitId() {
        return transitId;
    }

    public void setTransitId(String transitId) {
        this.transitId = transitId;
    }

    public String getTicketGroupId() {
        return ticketGroupId;
    }

    public void setTicketGroupId(String ticketGroupId) {
        this.ticketGroupId = ticketGroupId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public Calendar getPurchaseDateTime() {
        return purchaseDateTime;
    }

    public void setPurchaseDateTime(Calendar purchaseDateTime) {
        this.purchaseDateTime = purchaseDateTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSellerId() {
        return sellerId;
    }

    public void setSellerId(String sellerId) {
        this.sellerId = sellerId;
    }

    public float getTicketAmount() {
        return ticketAmount;
    }

    public void setTicketAmount(float ticketAmount) {
        this.ticketAmount = ticketAmount;
    }

    public String getFareCode() {
        return fareCode;
    }

    public void setFareCode(String fareCode) {
        this.fareCode = fareCode;
    }

    public String getSzType() {
        return szType;
    }

    public void setSzType(String szType) {
        this.szType = szType;
    }

    public int getDepartId() {
        return departId;
    }

    public void setDepartId(int departId) {
        this.departId = departId;
    }

    public int getArriveId() {
        return arriveId;
    }

    public void setArriveId(int arriveId) {
        this.arriveId = arriveId;
    }

    public String getDepartStationId() {
        return departStationId;
    }

    public void setDepartStationId(String departStationId) {
        this.departStationId = departStationId;
    }

    public String getArriveStationId() {
        return arriveStationId;
    }

    public void setArriveStationId(String arriveStationId) {
        this.arriveStationId = arriveStationId;
    }

    public String getActivationType() {
        return activationType;
    }

    public void setActivationType(String activationType) {
        this.activationType = activationType;
    }

    public Calendar getActivationDateTime() {
        return activationDateTime;
    }

    public void setActivationDateTime(Calendar activationDateTime) {
        this.activationDateTime = activationDateTime;
    }

    public int getActivationCount() {
        return activationCount;
    }

    public void setActivationCount(int activationCount) {
        this.activationCount = activationCount;
    }

    public int getActivationCountMax() {
        return activationCountMax;
    }

    public void setActivationCountMax(int activationCountMax) {
        this.activationCountMax = activationCountMax;
    }

    public int getActivationLiveTime() {
        return activationLiveTime;
    }

    public void setActivationLiveTime(int activationLiveTime) {
        this.activationLiveTime = activationLiveTime;
    }

    public int getActivationResetTime() {
        return activationResetTime;
    }

    public void setActivationResetTime(int activationResetTime) {
        this.activationResetTime = activationResetTime;
    }

    public int getActivationTransitionTime() {
        return activationTransitionTime;
    }

    public void setActivationTransitionTime(int activationTransitionTime) {
        this.activationTransitionTime = activationTransitionTime;
    }

    public long getActivatedMillis() {
        return activatedMillis;
    }

    public void setActivatedMillis(long activatedMillis) {
        this.activatedMillis = activatedMillis;
    }

    public int getInspections() {
        return inspections;
    }

    public void setInspections(int inspections) {
        this.inspections = inspections;
    }

    public Calendar getValidStartDateTime() {
        return validStartDateTime;
    }

    public void setValidStartDateTime(Calendar validStartDateTime) {
        this.validStartDateTime = validStartDateTime;
    }

    public Calendar getExpirationDateTime() {
        return expirationDateTime;
    }

    public void setExpirationDateTime(Calendar expirationDateTime) {
        this.expirationDateTime = expirationDateTime;
    }

    public Calendar getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Calendar lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getTicketTypeCode() {
        return ticketTypeCode;
    }

    public void setTicketTypeCode(String ticketTypeCode) {
        this.ticketTypeCode = ticketTypeCode;
    }

    public String getRiderTypeCode() {
        return riderTypeCode;
    }

    public void setRiderTypeCode(String riderTypeCode) {
        this.riderTypeCode = riderTypeCode;
    }

    public String getFareZoneCode() {
        return fareZoneCode;
    }

    public void setFareZoneCode(String fareZoneCode) {
        this.fareZoneCode = fareZoneCode;
    }

    public String getBfp() {
        return bfp;
    }

    public void setBfp(String bfp) {
        this.bfp = bfp;
    }

    public String getRiderTypeDesc() {
        return riderTypeDesc;
    }

    public void setRiderTypeDesc(String riderTypeDesc) {
        this.riderTypeDesc = riderTypeDesc;
    }

    public String getTicketTypeDesc() {
        return ticketTypeDesc;
    }

    public void setTicketTypeDesc(String ticketTypeDesc) {
        this.ticketTypeDesc = ticketTypeDesc;
    }

    public String getTicketTypeNote() {
        return ticketTypeNote;
    }

    public void setTicketTypeNote(String ticketTypeNote) {
        this.ticketTypeNote = ticketTypeNote;
    }

    public double getEventLat() {
        return eventLat;
    }

    public void setEventLat(double eventLat) {
        this.eventLat = eventLat;
    }

    public double getEventLng() {
        return eventLng;
    }

    public void setEventLng(double eventLng) {
        this.eventLng = eventLng;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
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

    public String getCreditCard() {
        return creditCard;
    }

    public void setCreditCard(String creditCard) {
        this.creditCard = creditCard;
    }

    public String getFareZoneCodeDesc() {
        return fareZoneCodeDesc;
    }

    public void setFareZoneCodeDesc(String fareZoneCodeDesc) {
        this.fareZoneCodeDesc = fareZoneCodeDesc;
    }

    public boolean storedValue() {
        return storedValue;
    }

    public void setStoredValue(boolean storedValue) {
        this.storedValue = storedValue;
    }

    /**
     * Always four lines joined by three newlines: rider description, ticket description, fare-zone
     * description, then the price. An empty description leaves a blank line but keeps the price on
     * the fourth line. The fare-zone line gets a trailing space only when it is present. Example:
     * rider "Adult", ticket "One Way", empty zone and 2.5f give "Adult\nOne Way\n\n$2.50".
     */
    public String getTicketLabel() {
        return ((!Utilities.isNullOrEmpty(this.riderTypeDesc)) ? this.riderTypeDesc : "") +
                NEWLINE +
                ((!Utilities.isNullOrEmpty(this.ticketTypeDesc)) ? this.ticketTypeDesc : "") +
                NEWLINE +
                ((!Utilities.isNullOrEmpty(this.fareZoneCodeDesc)) ? this.fareZoneCodeDesc + SPACE : "") +
                NEWLINE +
                DOLLAR_SIGN +
                String.format("%.2f" , ticketAmount);
    }

    /**
     * Adds "\nValid From: " and the valid start date in AppConstants.DATE_FORMAT to the ticket
     * message. It throws NullPointerException when validStartDateTime has not been set.
     */
    public String getTicketDetails() {
        return this.getTicketMessage() + VALID + AppConstants.DATE_FORMAT.format(validStartDateTime.getTime());
    }

    public String getActiveTicketDetails() {
        // A new Calendar is used so that the add below does not move activationDateTime itself.
        // Adding to the stored Calendar would shift the activation time on every call.
        Calendar activeEndCal = Calendar.getInstance();
        // Copies only the instant from activationDateTime, so this throws NullPointerException if
        // no activation time was set. The new Calendar keeps the default time zone from
        // Calendar.getInstance.
        activeEndCal.setTime(activationDateTime.getTime());
        // Calendar.add rolls over hours and days as needed: 10:15 plus 90 minutes gives 11:45, and
        // 23:30 plus 60 gives 00:30 on the next day.
        activeEndCal.add(Calendar.MINUTE, activationLiveTime);

        // Result is the ticket message, a newline, then "Active : " with the start and end times
        // in AppConstants.TIME_FORMAT, joined by " - ". Example: "One Way\nAdult - $2.50\nActive :
        // 10:15 - 11:45", with the exact time text set by TIME_FORMAT.
        return this.getTicketMessage() + NEWLINE + ACTIVE_ON + AppConstants.TIME_FORMAT.format(activationDateTime.getTime()) + DASH + AppConstants.TIME_FORMAT.format(activeEndCal.getTime());
    }

    public String getFullName() {
        // Joined with one space and no trimming, so an empty first name gives a leading space and
        // an empty last name a trailing one.
        return firstName + SPACE + lastName;
    }

    /**
     * Two lines: the ticket description first, then the rider description with " - $" and the
     * amount. The order is the reverse of getTicketLabel. An empty rider description still leaves
     * the dash, as in "Day Pass\n - $1.00". Both detail methods start from this text.
     */
    public String getTicketMessage() {
        return ((!Utilities.isNullOrEmpty(this.ticketTypeDesc)) ? this.ticketTypeDesc : "") +
                NEWLINE +
                ((!Utilities.isNullOrEmpty(this.riderTypeDesc)) ? this.riderTypeDesc : "") +
                DASH +
                DOLLAR_SIGN +
                String.format("%.2f" , ticketAmount);
    }
}
