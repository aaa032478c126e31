package com.calnera.client.fcslargefile.client;

import com.calnera.client.fcslargefile.common.FcsClientUniqueFile;

/**
 * The client's staging information for one large file.
 */
public class FcsLFFileInfo {
    public FcsLFFileInfo(final String originalFilename, final String fileFormat, final String logicalFileName) {
    }

    public void setUniqueFile(final FcsClientUniqueFile uniqueFile) {
        throw new UnsupportedOperationException("not yet: Large files staged on the server: checkinLF and checkoutLF");
    }

    public FcsClientUniqueFile getUniqueFile() {
        throw new UnsupportedOperationException("not yet: Large files staged on the server: checkinLF and checkoutLF");
    }

    public String getLogicalFileName() {
        throw new UnsupportedOperationException("not yet: Large files staged on the server: checkinLF and checkoutLF");
    }

    public String getFileFormat() {
        throw new UnsupportedOperationException("not yet: Large files staged on the server: checkinLF and checkoutLF");
    }
}
