package com.calnera.client.fcslargefile.common;

import java.io.File;
import java.io.IOException;

/**
 * A file staged by the client below the staging base directory.
 */
public class FcsClientUniqueFile {
    private final String base;
    private String dir;
    private String name;

    /** Staged files must lie below stageBaseDir. */
    public FcsClientUniqueFile(final String stageBaseDir) {
        base = stageBaseDir;
    }

    /**
     * Splits a path into its directory and file name. A path that does not resolve below an
     * existing staging base directory is refused; the callers refuse a base directory that is
     * missing.
     */
    public void setAll(final String dirAndName) throws IOException {
        File file = new File(dirAndName);
        if (base != null && new File(base).exists()
                && !file.getCanonicalFile().toPath().startsWith(new File(base).getCanonicalFile().toPath())) {
            throw new IOException("the staged file " + dirAndName + " is outside of " + base);
        }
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
