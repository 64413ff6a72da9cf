/*
 * Builds FIDO PIN commands with command byte 0x06. Both create methods lay out the same ten
 * positional arguments, which FidoCommand turns into a CBOR map keyed 1 to 10 after dropping
 * nulls, so absent fields never appear in the map. CCID uses header 80 C5 03 00 and other channels
 * 80 10 00 00.
 */
package com.mividex.authenticatorsdk.apdu.fido;

import com.mividex.authenticatorsdk.transport.Transport.ChannelType;

import java.util.Map;

public final class PinCommand extends FidoBaseCommand {

    /**
     * Each code becomes the value under map key 2; no constant uses 0x08.
     */
    public enum PinOperation {
        GetPinRetries((byte) 0x01),
        GetKeyAgreement((byte) 0x02),
        SetPin((byte) 0x03),
        ChangePin((byte) 0x04),
        GetPinToken((byte) 0x05),
        GetPinTokenUsingUvWithPermissions((byte) 0x06),
        GetUVRetries((byte) 0x07),
        GetPinTokenUsingPinWithPermissions((byte) 0x09);

        public byte code;

        PinOperation(byte code) {
            this.code = code;
        }
    }

    public enum PinSubCommand {
        KeyAgreement(0x01),
        PinUVToken(0x02),
        Retries(0x03),
        PowerCycleState(0x04),
        UVRetries(0x05);

        public int value;

        PinSubCommand(int value) {
            this.value = value;
        }
    }

    /**
     * CLA and P2 are fixed at 0x80 and 0; only ins and p1 come from the arguments.
     */
    private PinCommand(byte cla, byte ins, byte p1, byte p2, Object... params) {
        super((byte) 0x80, ins, p1, (byte) 0, (byte) 0x06, params);
    }

    /**
     * Map keys: 1 protocol, 2 operation, 3 keyAgreement, 9 permissions, 10 rpId. Keys 4 to 8 are
     * passed as null and so are left out.
     */
    public static PinCommand create(ChannelType channelType, int protocol, PinOperation operation, Map<Integer, ?> keyAgreement, Integer permissions, String rpId) {
        // protocol is boxed from an int and so is always present under key 1; e.g. GetPinRetries
        // with protocol 1 and no other fields encodes a map with keys 1 and 2 only.
        if (channelType == ChannelType.CCID) {
            return new PinCommand((byte) 0x80, (byte) 0xC5, (byte) 0x03, (byte) 0, protocol, operation.code, keyAgreement, null, null, null, null, null, permissions, rpId);
        } else return new PinCommand((byte) 0x80, (byte) 0x10, (byte) 0x00, (byte) 0, protocol, operation.code, keyAgreement, null, null, null, null, null, permissions, rpId);
    }

    /**
     * Map keys: 1 protocol, 2 operation, 3 keyAgreement, 4 pinUvAuthParam, 5 newPinEnc, 6
     * pinHashEnc, 9 permissions, 10 rpId. Keys 7 and 8 are always absent.
     */
    public static PinCommand create(ChannelType channelType, int protocol, PinOperation operation, Map<Integer, ?> keyAgreement, byte[] pinUvAuthParam, byte[] newPinEnc, byte[] pinHashEnc, Integer permissions, String rpId) {
        // Either create can be used for any operation; the choice only decides whether keys 4 to 6
        // can be filled.
        if (channelType == ChannelType.CCID) {
            return new PinCommand((byte) 0x80, (byte) 0xC5, (byte) 0x03, (byte) 0, protocol, operation.code, keyAgreement, pinUvAuthParam, newPinEnc, pinHashEnc, null, null, permissions, rpId);
        } else return new PinCommand((byte) 0x80, (byte) 0x10, (byte) 0x00, (byte) 0, protocol, operation.code, keyAgreement, pinUvAuthParam, newPinEnc, pinHashEnc, null, null, permissions, rpId);
    }



    @Override
    public final boolean expectsResponse() {
        return false;
    }
}
