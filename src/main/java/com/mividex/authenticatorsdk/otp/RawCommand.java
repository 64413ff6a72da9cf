package com.mividex.authenticatorsdk.otp;

/**
 * A command that sends the given bytes as its data.
 */
public final class RawCommand extends OtpCommand {

    /**
     * <p>
     * Constructor for RawCommand.
     * </p>
     *
     * @param data a {@link byte[]} object.
     */
    public RawCommand(byte[] data) {
        super();
        cla = (byte) 0x80;
        ins = (byte) 0xC5;
        p1 = 0x05;
        p2 = 0x01;
        // The data goes out exactly as given, so the caller builds the whole data field. It is
        // sent with p2 0x01.
        setData(data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean expectsResponse() {
        return false;
    }
}
