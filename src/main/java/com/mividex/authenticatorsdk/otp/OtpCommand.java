/*
 * Base for OTP commands. Each subclass reports itself as secure and named OTP, and sets its own
 * header and data.
 */
package com.mividex.authenticatorsdk.otp;

import com.mividex.authenticatorsdk.apdu.ApduCommand;

abstract class OtpCommand extends ApduCommand {

    /** {@inheritDoc} */
    @Override
    public boolean isSecure() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return "OTP";
    }

}
