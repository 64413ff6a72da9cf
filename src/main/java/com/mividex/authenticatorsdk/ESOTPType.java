package com.mividex.authenticatorsdk;

/**
 * OTP kinds, with the byte that stands for each in the key's account records.
 */
public enum ESOTPType {
    TOTP((byte) 0x01),
    HOTP((byte) 0x02);

    public final byte value;

    ESOTPType(byte value) {
        this.value = value;
    }

    /**
     * @return the type the byte stands for, or null for an unknown byte
     */
    public static ESOTPType getFromValue(byte value) {
        for (ESOTPType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
