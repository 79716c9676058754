/*
 * Plain holder for a purchaser's first name, last name and credit card text, each null until set,
 * with a getter and setter per field.
 */
package com.mivivio.models;

/**
 * Purchaser details of a ticket group, from the wallet's transactions.
 */
public class TicketInformation {

    private String firstName;
    private String lastName;
    /**
     * Kept exactly as the String given, with no masking or formatting here.
     */
    private String creditCard;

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
}
