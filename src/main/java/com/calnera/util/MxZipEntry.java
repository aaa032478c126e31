package com.calnera.util;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

/**
 * A zip entry for MxZipOutputStream. The declared size is a hint: a negative one is taken as
 * unknown, and a deflated entry may hold a different number of bytes.
 */
public class MxZipEntry extends ZipArchiveEntry {
    public MxZipEntry(final String name) {
        super(name);
    }

    @Override
    public void setSize(final long size) {
        if (size >= 0) {
            super.setSize(size);
        }
    }
}
