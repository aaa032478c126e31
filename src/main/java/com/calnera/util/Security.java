package com.calnera.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption: AES-128 in CBC mode with PKCS5 padding. The output is a random 16-byte IV
 * followed by the cipher text. encrypt/deCrypt use the built-in default key; the Custom pair uses
 * the key installed by setCustomKey, and the default key until one is installed. A key is the
 * first 16 bytes of the SHA-256 of the key bytes.
 */
public class Security {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final SecretKeySpec DEFAULT_KEY = toKey("calnera-fcs-default-key".getBytes(StandardCharsets.UTF_8));
    private static volatile SecretKeySpec _customKey = DEFAULT_KEY;

    public static byte[] encrypt(final byte[] data) {
        return encrypt(DEFAULT_KEY, data);
    }

    public static byte[] deCrypt(final byte[] data) {
        return deCrypt(DEFAULT_KEY, data);
    }

    public static byte[] encryptCustom(final byte[] data) {
        return encrypt(_customKey, data);
    }

    public static byte[] deCryptCustom(final byte[] data) {
        return deCrypt(_customKey, data);
    }

    public static void setCustomKey(final byte[] key) {
        _customKey = toKey(key);
    }

    private static byte[] encrypt(final SecretKeySpec key, final byte[] data) {
        try {
            final byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            final Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            final byte[] body = cipher.doFinal(data);
            final byte[] result = Arrays.copyOf(iv, IV_LENGTH + body.length);
            System.arraycopy(body, 0, result, IV_LENGTH, body.length);
            return result;
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt: " + e.getMessage(), e);
        }
    }

    /**
     * Throws IllegalArgumentException when the data was not encrypted with this key.
     */
    private static byte[] deCrypt(final SecretKeySpec key, final byte[] data) {
        try {
            final Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        }
        catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot decrypt: " + e.getMessage(), e);
        }
    }

    private static SecretKeySpec toKey(final byte[] keyBytes) {
        try {
            final byte[] hash = MessageDigest.getInstance("SHA-256").digest(keyBytes);
            return new SecretKeySpec(hash, 0, 16, "AES");
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
