/*
 * Plain holder for one error: a numeric type, a detail text and the time it happened. The type
 * starts at 0 and the others at null until their setters are called.
 */
package com.mivivio.models;

import java.util.Calendar;

/**
 * An error of the app, kept until ReportExceptionsService sends it to the server.
 */
public class AppException {

    private int errorType;
    private String errorDetail;
    private Calendar errorDateTime;

    public int getErrorType() {
        return errorType;
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    public Calendar getErrorDateTime() {
        return errorDateTime;
    }

    public void setErrorDateTime(Calendar errorDateTime) {
        this.errorDateTime = errorDateTime;
    }
}
