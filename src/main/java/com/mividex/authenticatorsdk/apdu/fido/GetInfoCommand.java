/*
 * Builds the argument-less FIDO command with command byte 0x04, passing a null argument to CBOR
 * encoding; the header is 80 C5 03 00 on CCID and 80 10 00 00 on other channels.
 */
package com.mividex.authenticatorsdk.apdu.fido;

import com.mividex.authenticatorsdk.transport.Transport.ChannelType;

public final class GetInfoCommand extends FidoBaseCommand {

    private GetInfoCommand(byte cla, byte ins, byte p1, byte p2) {
        super((byte) 0x80, ins, p1, (byte) 0, (byte) 0x04, (Object) null);
    }

    public static GetInfoCommand create(ChannelType channelType) {
        if (channelType == ChannelType.CCID) {
            return new GetInfoCommand((byte)0x80, (byte)0xC5, (byte)0x03, (byte)0);
        }
        else return new GetInfoCommand((byte)0x80, (byte)0x10, (byte)0x00, (byte)0);
    }

    @Override
    public final boolean expectsResponse() {
        return false;
    }

}
