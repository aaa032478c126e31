package com.calnera.client.fcslargefile.common;

import java.io.File;

public class FcsWinFSTk extends FcsFSTk {
    public void changeMod(final int permCode, final String path) {
        File file = new File(path);
        if (permCode == PERM_GRANT_R_D_WA_ALL) {
            file.setReadable(true, false);
            file.setWritable(true, false);
        }
        // other codes leave the file's permissions as they are
    }
}
