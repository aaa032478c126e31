package com.calnera.util;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Writes a zip archive to a stream; setEncoding names the charset of the entry names.
 */
public class MxZipOutputStream extends ZipArchiveOutputStream {
    public MxZipOutputStream(final OutputStream out) {
        super(out);
    }

    public void putNextEntry(final MxZipEntry entry) throws IOException {
        putArchiveEntry(entry);
    }

    public void closeEntry() throws IOException {
        closeArchiveEntry();
    }
}
