/*
 * Builds the FIDO fingerprint command. Its data starts with a fixed command byte, followed by a
 * CBOR map in which key 1 is always 0x01 and key 2 is the operation code. Options, protocol and
 * auth parameter sit under keys 3 to 5, and null entries are left out. CCID uses header 80 C5 03
 * 00 and other channels 80 10 00 00. createEncrypted computes the auth parameter over the same
 * leading values and passes protocol 1 to create.
 */
package com.mividex.authenticatorsdk.apdu.fido;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.cbor.CborUtil;
import com.mividex.authenticatorsdk.ctap.protocol.PinUvAuthProtocol;
import com.mividex.authenticatorsdk.transport.Transport.ChannelType;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public final class FingerprintCommand extends FidoBaseCommand {

    /**
     * Command byte placed before the CBOR map for every fingerprint operation.
     */
    private static final byte FINGERPRINT_SUB_COMMAND = 0x40;

    public static final class FingerprintConstants {
        public static final int CODE_1 = 1;
        private static int CODE_2 = 2;
        private static int CODE_3 = 3;
        private static int CODE_4 = 4;
        private static int CODE_5 = 5;
        private static int CODE_6 = 6;
        private static int CODE_7 = 7;
        private static int CODE_8 = 8;
        private static int CODE_9 = 9;
        private static int CODE_10 = 10;
        private static int CODE_11 = 11;
        private static int CODE_12 = 12;
        private static int CODE_13 = 13;
        private static int CODE_14 = 14;

        protected FingerprintConstants() {
        }
    }

    /**
     * Each code goes into map key 2 and into the authenticated message.
     */
    public static enum FingerprintOperation{
        EnrollBegin(0x01),
        EnrollCaptureNextSample(0x02),
        CancelCurrentEnrollment(0x03),
        EnumEnrollments(0x04),
        SetFriendlyName(0x05),
        RemoveEnrollment(0x06),
        GetFingerPrintSensorInfo(0x07);

        byte code;

        FingerprintOperation(int code) {
            this.code = (byte) code;
        }
    }

    /**
     * CLA and P2 are fixed at 0x80 and 0; only ins and p1 come from the arguments.
     */
    private FingerprintCommand(byte cla, byte ins, byte p1, byte p2, Object... params) {
        super((byte) 0x80, ins, p1, (byte) 0, FINGERPRINT_SUB_COMMAND, params);
    }

    public static FingerprintCommand create(ChannelType channelType, FingerprintOperation subCommand, Map<?, ?> options, Integer protocol, byte[] pinUvParam) {
        if (channelType == ChannelType.CCID) {
            return new FingerprintCommand((byte) 0x80, (byte) 0xC5, (byte) 0x03, (byte) 0, (byte) 0x01, subCommand.code, options, protocol, pinUvParam);
        }
        else return new FingerprintCommand((byte) 0x80, (byte) 0x10, (byte) 0x00, (byte) 0, (byte) 0x01, subCommand.code, options, protocol, pinUvParam);
    }

    public static FingerprintCommand createEncrypted(ChannelType channelType, byte[] sharedSecret, FingerprintOperation subCommand, Map<?, ?> options, PinUvAuthProtocol pinUvProtocol) throws ESException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The message is 0x01, the operation code, then the CBOR options if present; e.g.
        // EnumEnrollments with no options authenticates the two bytes 01 04. A failure to encode
        // the options becomes ESException OPERATION_FAILED.
        baos.write(0x01);
        baos.write(subCommand.code);
        if (options != null) {
            try {
                baos.write(CborUtil.encode(options));
            } catch (Exception e) {
                e.printStackTrace();
                throw new ESException(ESException.OPERATION_FAILED);
            }
        }

        byte[] pinUvParam = pinUvProtocol.authenticate(sharedSecret, baos.toByteArray());
        return create(channelType, subCommand, options, 1, pinUvParam);
    }

    @Override
    public final boolean expectsResponse() {
        return false;
    }

}
