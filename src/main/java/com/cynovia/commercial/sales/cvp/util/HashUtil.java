/*
 * Computes an MD5 digest of a byte array with the platform MessageDigest and writes it out as hex
 * text.
 */
package com.cynovia.commercial.sales.cvp.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest helpers.
 */
public final class HashUtil {

    /** Lowercase hex MD5 of the bytes, 32 characters. */
    public static String md5(byte[] data) throws NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            // The 0xff mask turns a negative byte into 0–255, so -1 prints as "ff" and each byte
            // gives exactly two digits.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
