/*
 * Data holder for one set's id, transit id, algorithm name, key, IV, validity window and creation
 * time. Every field has a getter except transitId and created, which are only set.
 */
package com.mivivio.models;

import java.util.Calendar;

/**
 * A key and initialization vector (base64) the ticket barcode is encrypted with.
 */
public class EncryptionSet {

    private int id;
    private int transitId;
    /**
     * The algorithm is kept as a plain string name; nothing here checks it.
     */
    private String algorithm;
    private String publicKey;
    private String initializationVector;
    /**
     * Calendar fields are null until set. The setters keep the caller's Calendar object itself, so
     * later changes to it show here.
     */
    private Calendar validFrom;
    private Calendar validUntil;
    private Calendar created;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTransitId(int transitId) {
        this.transitId = transitId;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getInitializationVector() {
        return initializationVector;
    }

    public void setInitializationVector(String initializationVector) {
        this.initializationVector = initializationVector;
    }

    public Calendar getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Calendar validFrom) {
        this.validFrom = validFrom;
    }

    public Calendar getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Calendar validUntil) {
        this.validUntil = validUntil;
    }

    public void setCreated(Calendar created) {
        this.created = created;
    }
}
