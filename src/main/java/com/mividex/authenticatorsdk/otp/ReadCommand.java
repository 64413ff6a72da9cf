package com.mividex.authenticatorsdk.otp;

/**
 * <p>
 * ReadCommand class.
 * </p>
 */
public final class ReadCommand extends OtpCommand {

    /**
     * <p>
     * Constructor for ReadCommand.
     * </p>
     */
    public ReadCommand() {
        super();
        cla = (byte) 0x80;
        ins = (byte) 0xC5;
        p1 = 0x05;
        // Same header as AddAccountCommand (p1 0x05, p2 0x02), but no data is set.
        p2 = 0x02;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean expectsResponse() {
        return false;
    }

}
