package com.mividex.authenticatorsdk.otp;

/**
 * <p>
 * QueryCommand class.
 * </p>
 */
public final class QueryCommand extends OtpCommand {

    /**
     * <p>
     * Constructor for QueryCommand.
     * </p>
     */
    public QueryCommand() {
        super();
        cla = (byte) 0x80;
        ins = (byte) 0xC5;
        p1 = 0x01;
        // Header only, with no data field. p1 0x01 sets it apart from the p1 0x05 commands.
        p2 = 0x00;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean expectsResponse() {
        return false;
    }
}
