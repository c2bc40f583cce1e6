/*
 * Small string helpers used across the app: a null-or-empty test, MD5 of a string's bytes (UTF-8
 * unless a charset is given) as lower-case hex, and Gson serialisation.
 */
package sc.com.common.util;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String helpers: emptiness, lower-case hex MD5 and JSON.
 */
public class StrUtil {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String md5(String s) {
        return md5(s, "UTF-8");
    }

    public static String md5(String s, String charset) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(charset));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0–255 so %02x prints exactly two digits;
                // byte -1 becomes 255, printed "ff", and the 16 digest bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // An unknown charset name ends up as this unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    public static String toJson(Object o) {
        return new Gson().toJson(o);
    }
}
