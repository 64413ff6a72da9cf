/*
 * Computes the 16-byte MD5 digest of a byte array.
 */
package com.valvodex.companion;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {
    public static byte[] MD5(byte[] source) {
        byte[] result = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            result = md5.digest(source);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Returns null if the MD5 algorithm is unavailable.
        return result;
    }
}
