package com.mividex.authenticatorsdk;

/**
 * The wait listener of resetOTP; it reports a touch wait as any other OTP operation does.
 */
final class ResetOtpCallback extends TransportTimeoutCallback {

    ResetOtpCallback(ESFIDOKeyImpl owner, ESProcessListener listener) {
        super(owner, listener);
    }
}
