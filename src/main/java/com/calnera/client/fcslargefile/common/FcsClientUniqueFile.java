package com.calnera.client.fcslargefile.common;

/**
 * A file staged by the client below the staging base directory.
 */
public class FcsClientUniqueFile {
    public FcsClientUniqueFile(final String stageBaseDir) {
    }

    /** Splits a path into its directory and file name. */
    public void setAll(final String dirAndName) {
        throw new UnsupportedOperationException("not yet: Large files staged on the server: checkinLF and checkoutLF");
    }

    /** The directory of the staged file. */
    public String getFullPath() {
        throw new UnsupportedOperationException("not yet: Large files staged on the server: checkinLF and checkoutLF");
    }

    public String getFileName() {
        throw new UnsupportedOperationException("not yet: Large files staged on the server: checkinLF and checkoutLF");
    }

    public String getFullPathWithFile() {
        throw new UnsupportedOperationException("not yet: Large files staged on the server: checkinLF and checkoutLF");
    }
}
