/*
 * Command 80 C5 02 01 carrying one caller-given byte, so its encoding is six bytes: the header,
 * length 01, then that byte.
 */
package com.mividex.authenticatorsdk.apdu;

public final class SingleByteCommand extends ApduCommand {

    private final String name;

    public SingleByteCommand (String name, byte data) {
        this.name = name;
        cla = (byte) 0x80;
        ins = (byte) 0xC5;
        p1 = (byte) 0x02;
        p2 = (byte) 0x01;

        setData(new byte[]{data});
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
