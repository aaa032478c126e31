package com.calnera.client.fcs;

import java.util.Base64;

/**
 * Base64 codec with the standard alphabet. Encoded text has no line breaks; decoding skips white
 * space, such as the line end after a printed value or keep-alive newlines before a receipt.
 */
public class Mime64 {
    public static String encode(final byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Throws IllegalArgumentException when the text, without its white space, is not Base64.
     */
    public static byte[] decode(final String text) {
        return Base64.getDecoder().decode(text.replaceAll("\\s", ""));
    }
}
