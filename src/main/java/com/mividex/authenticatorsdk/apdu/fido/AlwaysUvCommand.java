/*
 * Builds the FIDO command with command byte 0x0D. Its CBOR argument map holds the sub-command
 * value, options, a protocol version and an auth parameter under keys 1 to 4, and null entries are
 * left out. The channel picks the header: CCID gives 80 C5 03 00 and other channels 80 10 00 00.
 * createEncrypted first computes the auth parameter over a fixed message, then goes through
 * create.
 */
package com.mividex.authenticatorsdk.apdu.fido;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.ctap.protocol.PinUvAuthProtocol;
import com.mividex.authenticatorsdk.transport.Transport.ChannelType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

public final class AlwaysUvCommand extends FidoBaseCommand {

    public enum AlwaysUvSubCommand{
        ToggleAlwaysUv(0, (byte) 0x02);

        byte value;

        AlwaysUvSubCommand(int cmd, byte value){
            this.value = value;
        }
    }
    /**
     * Only ins and p1 come from the arguments; CLA is fixed at 0x80 and P2 at 0.
     */
    private AlwaysUvCommand(byte cla, byte ins, byte p1, byte p2, Object... params) {
        super((byte) 0x80, ins, p1, (byte) 0, (byte) 0x0D, params);
    }

    public static AlwaysUvCommand create(ChannelType channelType, AlwaysUvSubCommand subCommand, Map<?, ?> options, Integer version, byte[] pinUvParam) {
        if (channelType == ChannelType.CCID) {
            return new AlwaysUvCommand((byte)0x80, (byte)0xC5, (byte)0x03, (byte)0, subCommand.value, options, version, pinUvParam);
        }
        else return new AlwaysUvCommand((byte)0x80, (byte)0x10, (byte)0x00, (byte)0, subCommand.value, options, version, pinUvParam);
    }
    public static AlwaysUvCommand createEncrypted(ChannelType channelType, byte[] pinUvToken, AlwaysUvSubCommand subCommand, Map<?, ?> options, PinUvAuthProtocol pinUvProtocol) throws ESException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] data = new byte[32];
            Arrays.fill(data, (byte) 0xff); // 32 bytes of 0xff precede the command bytes
            baos.write(data);
        } catch (IOException e) {
            throw new ESException(ESException.OPERATION_FAILED);
        }

        // The message ends with 0x0D and the sub-command value, e.g. 0x02 for ToggleAlwaysUv,
        // making 34 bytes to authenticate.
        baos.write(0x0D);
        baos.write(subCommand.value);

        byte[] pinUvParam = pinUvProtocol.authenticate(pinUvToken, baos.toByteArray());
        return create(channelType, subCommand, null, 1, pinUvParam);
    }
    @Override
    public final boolean expectsResponse() {
        return false;
    }
}
