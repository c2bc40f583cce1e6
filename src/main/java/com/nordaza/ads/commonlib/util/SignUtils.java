/*
 * Hashes a string with MD5 over its UTF-8 bytes and formats the 16-byte digest as 32 lower-case
 * hex characters.
 */
package com.nordaza.ads.commonlib.util;

import java.security.MessageDigest;

/**
 * Request sign: lower-case hex MD5 of the UTF-8 text.
 */
public class SignUtils {
    public static String sign(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff makes the byte unsigned, so byte -1 prints as ff and byte 10
                // as 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.error("sign: " + e.toString());
            return "";
        }
    }
}
