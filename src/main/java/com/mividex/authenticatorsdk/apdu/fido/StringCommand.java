/*
 * Command built through the generic ApduCommand constructor, so its encoding is the five bytes 00
 * C0 00 00 00 whatever arguments are given; only the name varies.
 */
package com.mividex.authenticatorsdk.apdu.fido;

import com.mividex.authenticatorsdk.apdu.ApduCommand;

public final class StringCommand extends ApduCommand {

    private final String name;

    public StringCommand(String name) {
        super((byte) 0x00, (byte) 0xC0, (byte) 0, (byte) 0, (byte[]) null);
        this.name = name;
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
        return false;
    }

}
