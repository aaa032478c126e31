package com.calnera.fcs.fcs;

import com.calnera.client.fcs.Mime64;
import com.calnera.util.Security;

import java.nio.charset.StandardCharsets;

public class PLMIndexCryptTools
{
    /**
     * Decrypts an index client's message and appends the clear text to out. The message is the
     * Mime64 text of the UTF-8 bytes encrypted with Security.encrypt.
     */
    public static void Decrypt(String in, StringBuffer out) {
        out.append(new String(Security.deCrypt(Mime64.decode(in)), StandardCharsets.UTF_8));
    }
}
