/*
 * Maps a 1-based InfoType or PressMode value, used as value minus one, to the case number
 * AccountListCommand switches on.
 */
package com.mividex.authenticatorsdk.otp;

final class ModeMapping {
    static final int[] infoTypeMap;
    static final int[] pressModeMap;

    static {
        infoTypeMap = new int[3];
        infoTypeMap[0] = 1;
        infoTypeMap[1] = 2;
        infoTypeMap[2] = 3;
        pressModeMap = new int[4];
        // Press modes are reordered: noNeedPress (4) maps to 1, defaultMode (1) to 2.
        pressModeMap[3] = 1;
        pressModeMap[0] = 2;
        pressModeMap[2] = 3;
        pressModeMap[1] = 4;
    }
}
