/*
 * Builds a command with header 00 A4 04 00 whose data is the hex string decoded to bytes, under a
 * caller-given name. It is marked secure and expects no response.
 */
package com.mividex.authenticatorsdk.apdu;

import com.mividex.authenticatorsdk.util.BytesUtil;

public final class HexDataCommand extends ApduCommand {

    private final String name;

    public HexDataCommand(String hexData, String name) {
        this.name = name;
        cla = 0x00;
        ins = (byte) 0xA4;
        p1 = 0x04;
        p2 = 0x00;

        setData(BytesUtil.hexStringToBytes(hexData));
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
