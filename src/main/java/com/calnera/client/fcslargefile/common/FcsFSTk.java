package com.calnera.client.fcslargefile.common;

import com.calnera.fcs.common.HardLinkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File system toolkit: ownership, permissions, hard links and copies of staged and stored files.
 */
public abstract class FcsFSTk {
    /** Read, write and execute for the owner, read for all (Unix). */
    public static final int PERM_RWX_USER_R_ALL = 12;
    /** Read, delete and write attributes granted to all (Windows). */
    public static final int PERM_GRANT_R_D_WA_ALL = 14;

    /** Sets permissions from one of the toolkit's numeric permission codes. */
    public abstract void changeMod(int permCode, String path) throws IOException;

    /**
     * Makes this server's account own the file by running the chown script with the path as its
     * argument; without a script the file is left as it is.
     */
    public void takeOwnership(String path, String chownScriptPath) throws IOException, InterruptedException {
        if (chownScriptPath == null || chownScriptPath.length() == 0) {
            return;
        }
        Process p = new ProcessBuilder(chownScriptPath, path).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("chown script failed with status " + p.exitValue() + ": " + path);
        }
    }

    /** Creates newLink as a hard link to source. */
    public void createLink(String source, String newLink) throws Exception {
        HardLinkUtil.getUtil().createLink(source, newLink);
    }

    /** Copies source to dest, appending to dest when append is true. */
    public void copyFile(String source, String dest, boolean append) throws IOException {
        File parent = new File(dest).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest, append)) {
            in.transferTo(out);
        }
    }
}
