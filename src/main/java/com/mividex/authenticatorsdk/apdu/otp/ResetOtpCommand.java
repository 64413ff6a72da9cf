package com.mividex.authenticatorsdk.apdu.otp;

import com.mividex.authenticatorsdk.apdu.ApduCommand;

/**
 * Header 80 C5 05 03 with no data: erases every OTP account once the key is touched. The key
 * answers 9000, or 6FF9 when nobody touched it in time.
 */
public final class ResetOtpCommand extends ApduCommand {

    public ResetOtpCommand() {
        cla = (byte) 0x80;
        ins = (byte) 0xC5;
        p1 = (byte) 0x05;
        p2 = (byte) 0x03;
    }

    @Override
    public final boolean expectsResponse() {
        return false;
    }

    @Override
    public final String getName() {
        return "OTP";
    }

    @Override
    public final boolean isSecure() {
        return true;
    }
}
