package com.mividex.authenticatorsdk;

/**
 * HMAC hash algorithms for OTP, with the byte that stands for each in the key's account records.
 */
public enum HashAlgorithm {
    SHA1((byte) 0x01),
    SHA256((byte) 0x02);

    public final byte value;

    HashAlgorithm(byte value) {
        this.value = value;
    }

    /**
     * @return the algorithm the byte stands for, or null for an unknown byte
     */
    public static HashAlgorithm getFromValue(byte value) {
        for (HashAlgorithm algorithm : values()) {
            if (algorithm.value == value) {
                return algorithm;
            }
        }
        return null;
    }
}
