package com.mividex.authenticatorsdk.util;

import java.io.ByteArrayOutputStream;

/**
 * Base32 decoding as RFC 4648 defines it. Letters of either case are read, and trailing '='
 * padding may be present or left out.
 */
public final class Base32 {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private Base32() {
    }

    public static class DecodingException extends Exception {
        public DecodingException(String message) {
            super(message);
        }
    }

    /**
     * @throws DecodingException on a character outside the alphabet, or a length that no
     *                           encoding gives
     */
    public static byte[] decode(String encoded) throws DecodingException {
        int end = encoded.length();
        while (end > 0 && encoded.charAt(end - 1) == '=') {
            end--;
        }
        // Groups of 8 characters hold 5 bytes; a last group of 1, 3 or 6 characters holds no
        // whole number of bytes.
        int rest = end % 8;
        if (rest == 1 || rest == 3 || rest == 6) {
            throw new DecodingException("Invalid Base32 length");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(end * 5 / 8);
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < end; i++) {
            int value = ALPHABET.indexOf(Character.toUpperCase(encoded.charAt(i)));
            if (value < 0) {
                throw new DecodingException("Invalid Base32 character: " + encoded.charAt(i));
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out.write(buffer >> bits);
                buffer &= (1 << bits) - 1;
            }
        }
        return out.toByteArray();
    }
}
