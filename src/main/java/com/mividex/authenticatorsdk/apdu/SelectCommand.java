/*
 * Fixed command 80 C5 02 0A with no data; its encoding is the header plus a zero length byte, five
 * bytes in all.
 */
package com.mividex.authenticatorsdk.apdu;

public final class SelectCommand extends ApduCommand {

    private final String name;

    public SelectCommand (String name) {
        this.name = name;
        cla = (byte) 0x80;
        ins = (byte) 0xC5;
        p1 = (byte) 0x02;
        p2 = (byte) 0x0A;

        setData(new byte[0]);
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
