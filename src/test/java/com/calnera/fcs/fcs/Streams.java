package com.calnera.fcs.fcs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import com.calnera.client.fcs.InputStreamSource;
import com.calnera.client.fcs.InputStreamSource_2;

/** Test helpers: sources of check-in streams and the checksum of test bytes. */
final class Streams {
    private Streams() {
    }

    /** The MD5 of the bytes in lower-case hex, as the file server writes its checksums. */
    static String md5(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    }

    /** One named stream of the given text bytes, without a format. */
    static InputStreamSource_2 source(String name, byte[] content) {
        return new Source(new String[] {name, null, new String(content, StandardCharsets.UTF_8)});
    }

    /** Streams to check in: {name, format, content} each; serves both source interfaces. */
    static final class Source implements InputStreamSource, InputStreamSource_2 {
        private final String[][] files;
        private int i;

        Source(String[]... files) {
            this.files = files;
        }

        public boolean hasNext() {
            return i < files.length;
        }

        public String getFileName() {
            return files[i][0];
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(files[i][2].getBytes(StandardCharsets.UTF_8));
        }

        public String getFormat() {
            return files[i][1];
        }

        public void next() {
            i++;
        }
    }
}
