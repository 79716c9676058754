/*
 * Four strings describing a transit map, fixed once at construction and read back through getters.
 */
package com.mivivio.xml.data;

public final class TransitMap {
    private final String mDescription;
    private final String mFilename;
    private final String mRemotePath;
    private final String mSection;

    /**
     * Parameters come in order section, description, remotePath, filename, which differs from the
     * field declaration order.
     */
    public TransitMap(String section, String description, String remotePath, String filename) {
        this.mSection = section;
        this.mDescription = description;
        this.mRemotePath = remotePath;
        this.mFilename = filename;
    }

    public String getSection() {
        return this.mSection;
    }

    public String getDescription() {
        return this.mDescription;
    }

    public String getRemotePath() {
        return this.mRemotePath;
    }

    public String getFilename() {
        return this.mFilename;
    }
}
