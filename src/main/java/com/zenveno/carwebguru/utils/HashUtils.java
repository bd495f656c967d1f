/*
 * Computes MD5 digests of text and returns them as fixed-length lower-case hex.
 */
package com.zenveno.carwebguru.utils;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * md5 digests (the promo codes are compared as digests). The key decoder the service builds with
 * three numbers is not rebuilt: decode gives "" for every text, so built-in keys stay unset.
 */
public class HashUtils {

    public HashUtils(int a, int b, int c) {
    }

    /** No working decoder: always "". */
    public String decode(String text) {
        return "";
    }

    /** The md5 digest of the text's UTF-8 bytes as 32 lower-case hex digits. */
    public static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes("UTF-8"));
            // BigInteger(1, ...) reads the bytes as a positive number and %032x pads with zeros,
            // so a digest whose first byte is 0 still yields 32 digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            e.printStackTrace();
            // Failure gives "", which never equals a 32-digit digest.
            return "";
        }
    }
}
