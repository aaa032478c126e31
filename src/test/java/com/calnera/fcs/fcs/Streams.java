package com.calnera.fcs.fcs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import com.calnera.client.fcs.InputStreamSource_2;

/** Test sources of check-in streams. */
final class Streams {
    private Streams() {
    }

    /** One named stream of the given bytes. */
    static final class Source implements InputStreamSource_2 {
        private final String name;
        private final byte[] content;
        private boolean done;

        Source(String name, byte[] content) {
            this.name = name;
            this.content = content;
        }

        public boolean hasNext() {
            return !done;
        }

        public String getFileName() {
            return name;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(content);
        }

        public String getFormat() {
            return null;
        }

        public void next() {
            done = true;
        }
    }
}
