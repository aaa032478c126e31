package com.calnera.fcs.fcs;

public class PLMIndexCryptTools
{
    /**
     * Decrypts an index client's message and appends the clear text to out.
     */
    public static void Decrypt(String in, StringBuffer out) {
        throw new UnsupportedOperationException("not yet: Check-in and check-out over HTTP: checkin, checkout, dynamicImage, mcsEmulation");
    }
}
