package com.calnera.client.fcslargefile.common;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FcsWinFSTk extends FcsFSTk {
    public void changeMod(final int permCode, final String path) {
        File file = new File(path);
        if (permCode == PERM_GRANT_R_D_WA_ALL) {
            file.setReadable(true, false);
            file.setWritable(true, false);
        }
        // other codes leave the file's permissions as they are
    }

    /** The native hard-link library is built for Unix; Windows uses the JDK's link call. */
    public void createLink(final String source, final String newLink) throws Exception {
        Files.createLink(Paths.get(newLink), Paths.get(source));
    }
}
