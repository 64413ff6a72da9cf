/*
 * Builds FIDO credential-management commands. The chosen CredentialManagementType supplies the
 * command byte that starts the data, 0x0a or 0x41. The operation code, options, protocol version
 * and auth parameter become CBOR map keys 1 to 4, and null entries are left out. CCID uses header
 * 80 C5 03 00 and other channels 80 10 00 00. createEncrypted derives the auth parameter from the
 * operation code and options, then delegates to create with version 1.
 */
package com.mividex.authenticatorsdk.apdu.fido;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.cbor.CborUtil;
import com.mividex.authenticatorsdk.ctap.protocol.PinUvAuthProtocol;
import com.mividex.authenticatorsdk.transport.Transport.ChannelType;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public final class CredentialCommand extends FidoBaseCommand {

    public enum CredentialOperation{
        GetCredsMetadata((byte) 0x01),
        EnumRPsBegin((byte) 0x02),
        EnumRPsGetNext((byte) 0x03),
        enumCredentialsBegin((byte) 0x04),
        EnumCredentialsGetNext((byte) 0x05),
        DeleteCredential((byte) 0x06),
        UpdateUserInfo((byte) 0x07);

        byte code;

        CredentialOperation(byte code) {
            this.code = code;
        }
    }

    public enum CredentialManagementType {
        CredentialManagement((byte) 0x0a),
        CredentialManagementPre((byte) 0x41);

        byte code;

        CredentialManagementType(byte code) {
            this.code = code;
        }
    }
    /**
     * CLA and P2 are fixed at 0x80 and 0; only ins and p1 come from the arguments.
     */
    private CredentialCommand(byte cla, byte ins, byte p1, byte p2, CredentialManagementType type, Object... params) {
        super((byte) 0x80, ins, p1, (byte) 0, type.code, params);
    }

    public static CredentialCommand create(ChannelType channelType, CredentialManagementType type, CredentialOperation subCommand, Map<?, ?> options, Integer version, byte[] pinUvParam) {
        if (channelType == ChannelType.CCID) {
            return new CredentialCommand((byte) 0x80, (byte) 0xC5, (byte) 0x03, (byte) 0, type, subCommand.code, options, version, pinUvParam);
        }
        else return new CredentialCommand((byte) 0x80, (byte) 0x10, (byte) 0x00, (byte) 0, type, subCommand.code, options, version, pinUvParam);
    }

    public static CredentialCommand createEncrypted(ChannelType channelType, byte[] sharedSecret, CredentialManagementType type, CredentialOperation subCommand, Map<?, ?> options, PinUvAuthProtocol pinUvProtocol) throws ESException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The authenticated message is the operation code followed by the CBOR options when
        // present; e.g. EnumRPsBegin without options authenticates the single byte 0x02. The
        // command type code is not part of the message.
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
        return create(channelType, type, subCommand, options, 1, pinUvParam);
    }

    @Override
    public final boolean expectsResponse() {
        return false;
    }

}
