/*
 * Fixed command 80 C5 02 00 carrying ten zero bytes, so its encoding is 15 bytes: the header,
 * length 0A, then the zeros.
 */
package com.mividex.authenticatorsdk.apdu;

public final class ReadIdCommand extends ApduCommand {

    private final String name;

    public ReadIdCommand (String name) {
        this.name = name;
        cla = (byte) 0x80;
        ins = (byte) 0xC5;
        p1 = (byte) 0x02;
        p2 = (byte) 0x00;

        setData(new byte[10]);
    }

    @Override
    public final boolean expectsResponse() {
        return false;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final boolean isSecure() {
        return true;
    }

}
