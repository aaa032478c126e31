package com.calnera.client.fcslargefile.common;

import java.io.File;

/**
 * A file staged by the client below the staging base directory.
 */
public class FcsClientUniqueFile {
    private String dir;
    private String name;

    /** The path given to setAll is complete, so the base directory is not needed to find the file. */
    public FcsClientUniqueFile(final String stageBaseDir) {
    }

    /** Splits a path into its directory and file name. */
    public void setAll(final String dirAndName) {
        File file = new File(dirAndName);
        dir = file.getParent();
        name = file.getName();
    }

    /** The directory of the staged file. */
    public String getFullPath() {
        return dir;
    }

    public String getFileName() {
        return name;
    }

    public String getFullPathWithFile() {
        return new File(dir, name).getPath();
    }
}
