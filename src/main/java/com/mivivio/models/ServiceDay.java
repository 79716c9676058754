/*
 * Mutable holder for one record's id, its creation and update Calendars, two boolean flags, three
 * long counts and a list of ticket type strings. Getters and setters pass each value straight
 * through with no checks or conversion.
 */
package com.mivivio.models;

import java.util.ArrayList;
import java.util.Calendar;

public class ServiceDay {



        /**
         * No field has an initializer, so a new instance holds zero and false for the primitives
         * and null for both Calendars and the ticket type list until they are set.
         */
        private int idNum;
        private Calendar createdDateTime;
        private boolean active;
        private boolean typeSpecific;
        private long serviceSpan;
        private long startSeconds;
        private long serviceSeconds;
        private ArrayList<String> ticketTypes;
        private Calendar updatedDateTime;

    public int getIdNum() {
        return idNum;
    }

    public void setIdNum(int idNum) {
        this.idNum = idNum;
    }

    public Calendar getCreatedDateTime() {
        return createdDateTime;
    }

    public void setCreatedDateTime(Calendar createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isTypeSpecific() {
        return typeSpecific;
    }

    public void setTypeSpecific(boolean typeSpecific) {
        this.typeSpecific = typeSpecific;
    }

    public long getServiceSeconds() {
        return serviceSeconds;
    }

    public void setServiceSeconds(long serviceSeconds) {
        this.serviceSeconds = serviceSeconds;
    }

    public long getServiceSpan() {
        return serviceSpan;
    }

    public void setServiceSpan(long serviceSpan) {
        this.serviceSpan = serviceSpan;
    }

    public long getStartSeconds() {
        return startSeconds;
    }

    public void setStartSeconds(long startSeconds) {
        this.startSeconds = startSeconds;
    }

    /**
     * Returns the stored list itself, so adding or removing entries through the result changes
     * this object; setTicketTypes likewise keeps the caller's list rather than a copy.
     */
    public ArrayList<String> getTicketTypes() {
        return ticketTypes;
    }

    public void setTicketTypes(ArrayList<String> ticketTypes) {
        this.ticketTypes = ticketTypes;
    }

    public Calendar getUpdatedDateTime() {
        return updatedDateTime;
    }

    public void setUpdatedDateTime(Calendar updatedDateTime) {
        this.updatedDateTime = updatedDateTime;
    }
}
