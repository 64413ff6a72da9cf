package com.mividex.authenticatorsdk.otp;

/**
 * Maps InfoType and PressMode constants (value minus 1 as index) to the case numbers
 * resolveCommandCode switches on.
 */
final class ModeMapping {
    static final int[] infoTypeMap;
    static final int[] pressModeMap;

    static {
        infoTypeMap = new int[3];
        try {
            infoTypeMap[0] = 1;
        } catch (final NoSuchFieldError e) {
        }
        try {
            infoTypeMap[1] = 2;
        } catch (final NoSuchFieldError e2) {
        }
        try {
            infoTypeMap[2] = 3;
        } catch (final NoSuchFieldError e3) {
        }
        // The order is not the constant order: defaultMode maps to 2, allMode to 4, needPress to 3
        // and noNeedPress to 1.
        pressModeMap = new int[4];
        try {
            pressModeMap[3] = 1;
        } catch (final NoSuchFieldError e4) {
        }
        try {
            pressModeMap[0] = 2;
        } catch (final NoSuchFieldError e5) {
        }
        try {
            pressModeMap[2] = 3;
        } catch (final NoSuchFieldError e6) {
        }
        try {
            pressModeMap[1] = 4;
        } catch (final NoSuchFieldError e7) {
        }
    }
}
