/*
 * Mutable record of one event, holding its creation and event times as doubles, a type and detail
 * string, a latitude and longitude pair and a synced flag. It also holds string identifiers for
 * the member, reporting device, reporting user, ticket group and transit entry. Accessors copy
 * values in and out unchanged, and every field starts at zero, false or an empty string.
 */
package com.mivivio.models;

public class TicketEvent {

    /**
     * Both date-times are doubles, so integer values above 2^53 cannot all be represented exactly;
     * the class imposes no unit or range on them.
     */
    private double createdDateTime = 0;
    private double eventDateTime  = 0;
    private String eventDetail  = "";
    /**
     * Latitude and longitude default to 0 and are stored without any range check.
     */
    private double eventLat  = 0;
    private double eventLng = 0;
    private String eventType = "";
    private boolean synced = false;
    private String memberId = "";
    private String reportDeviceId = "";
    private String reportDeviceType = "";
    private String reportUserId = "";
    private String ticketGroupId = "";
    private String transitId = "";

    public double getCreatedDateTime() {
        return createdDateTime;
    }

    public void setCreatedDateTime(double createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    public double getEventDateTime() {
        return eventDateTime;
    }

    public void setEventDateTime(double eventDateTime) {
        this.eventDateTime = eventDateTime;
    }

    public String getEventDetail() {
        return eventDetail;
    }

    public void setEventDetail(String eventDetail) {
        this.eventDetail = eventDetail;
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

    /**
     * The primitive field is boxed on return, so this never gives null; setSynced unboxes its
     * argument, and passing null throws NullPointerException.
     */
    public Boolean getSynced() {
        return synced;
    }

    public void setSynced(Boolean synced) {
        this.synced = synced;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getReportDeviceId() {
        return reportDeviceId;
    }

    public void setReportDeviceId(String reportDeviceId) {
        this.reportDeviceId = reportDeviceId;
    }

    public String getReportDeviceType() {
        return reportDeviceType;
    }

    public void setReportDeviceType(String reportDeviceType) {
        this.reportDeviceType = reportDeviceType;
    }

    public String getReportUserId() {
        return reportUserId;
    }

    public void setReportUserId(String reportUserId) {
        this.reportUserId = reportUserId;
    }

    public String getTicketGroupId() {
        return ticketGroupId;
    }

    public void setTicketGroupId(String ticketGroupId) {
        this.ticketGroupId = ticketGroupId;
    }

    public String getTransitId() {
        return transitId;
    }

    public void setTransitId(String transitId) {
        this.transitId = transitId;
    }

}
