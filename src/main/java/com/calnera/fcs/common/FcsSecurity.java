/*
 * Installs an optional custom key into Security when the class is first loaded, then passes data
 * for encrypt and deCrypt straight to Security's custom-key variants. The static block runs before
 * any static method of the class, so the key set there is in place before the first encrypt or
 * deCrypt call made through this class.
 */
package com.calnera.fcs.common;

import com.calnera.util.Security;

/**
 * This class is to provide security encryption for Fcs
 */
public final class FcsSecurity
{

    static
    {
        String customKey = Resources.getCustomKey();
        // With no custom key configured, nothing is passed to Security.
        if (customKey != null)
        {
            byte[] keyContent = new byte[customKey.length()];
            for (int i = 0; i < customKey.length(); i++)
            {
                // The cast keeps only the low eight bits of each char, so 'A' (65) becomes byte
                // 65.
                keyContent[i] = (byte) customKey.charAt(i);
            }

            Security.setCustomKey(keyContent);
            Logger.log("FCS Custom Key Loaded");
        }

    }

    // +-------------------------------------+
    // |                                     |
    // |              encrypt()              |
    // |                                     |
    // +-------------------------------------+
    ///////////////////////////////////////////////////////////////////////////
    /**
     * This method encrypts the data using Security.encryptCustom()
     */
    public static byte[] encrypt(byte[] data)
    {
        return Security.encryptCustom(data);
    }

    // +-------------------------------------+
    // |                                     |
    // |               decrypt               |
    // |                                     |
    // +-------------------------------------+
    ///////////////////////////////////////////////////////////////////////////
    /**
     * This method decrypts the data using Security.deCryptCustom()
     */
    public static byte[] deCrypt(byte[] data)
    {
        return Security.deCryptCustom(data);
    }
}
