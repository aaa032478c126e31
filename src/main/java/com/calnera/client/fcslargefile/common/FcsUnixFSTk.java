/*
 * Unix form of the toolkit: only PERM_RWX_USER_R_ALL is acted on, setting rwxr--r-- through POSIX
 * file permissions; any other code, including the Windows one, changes nothing.
 */
package com.calnera.client.fcslargefile.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

public class FcsUnixFSTk extends FcsFSTk {
    public void changeMod(final int permCode, final String path) throws IOException {
        if (permCode == PERM_RWX_USER_R_ALL) {
            Files.setPosixFilePermissions(Paths.get(path), PosixFilePermissions.fromString("rwxr--r--"));
        }
        // other codes leave the file's permissions as they are
    }
}
