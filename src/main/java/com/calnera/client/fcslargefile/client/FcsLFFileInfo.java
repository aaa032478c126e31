package com.calnera.client.fcslargefile.client;

import com.calnera.client.fcslargefile.common.FcsClientUniqueFile;

/**
 * The client's staging information for one large file.
 */
public class FcsLFFileInfo {
    private final String fileFormat;
    private final String logicalFileName;
    private FcsClientUniqueFile uniqueFile;

    /** The original file name is not needed on the server. */
    public FcsLFFileInfo(final String originalFilename, final String fileFormat, final String logicalFileName) {
        this.fileFormat = fileFormat;
        this.logicalFileName = logicalFileName;
    }

    public void setUniqueFile(final FcsClientUniqueFile uniqueFile) {
        this.uniqueFile = uniqueFile;
    }

    public FcsClientUniqueFile getUniqueFile() {
        return uniqueFile;
    }

    public String getLogicalFileName() {
        return logicalFileName;
    }

    public String getFileFormat() {
        return fileFormat;
    }
}
