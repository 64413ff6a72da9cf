/*
 * Sends the authenticator-config command that toggles the always-UV setting, signing it with a PIN
 * token when one is supplied. The constructor picks the PIN protocol from the device info and
 * fails unless protocol one is listed. The response items are only logged; success means the
 * status byte was zero.
 */
package com.mividex.authenticatorsdk.ctap.service;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.apdu.ApduTransmitter;
import com.mividex.authenticatorsdk.apdu.FidoCommand;
import com.mividex.authenticatorsdk.apdu.fido.AlwaysUvCommand;
import com.mividex.authenticatorsdk.cbor.model.CborValue;
import com.mividex.authenticatorsdk.ctap.CtapException;
import com.mividex.authenticatorsdk.ctap.InfoData;
import com.mividex.authenticatorsdk.ctap.protocol.PinUvAuthProtocol;
import com.mividex.authenticatorsdk.util.ESLog;

import java.util.Arrays;
import java.util.List;

public final class AlwaysUvService extends BaseService {

    private final byte[] pinToken;
    private final InfoData info;
    private final PinUvAuthProtocol pinProtocol;

    public AlwaysUvService(ApduTransmitter apduTransmitter, byte[] pinToken,
                           InfoData infoData) throws ESException {
        super(apduTransmitter);
        this.pinToken = pinToken;
        info = infoData;
        pinProtocol = selectProtocol(infoData.getPinUvAuthProtocols());
    }

    /**
     * Toggle the AlwaysUV flag.
     *
     * @throws ESException if there was an error
     */
    public void toggleAlwaysUv() throws ESException {
        // A null pinToken sends the plain command. Otherwise createEncrypted builds it with the
        // token and the protocol chosen in the constructor.
        final FidoCommand command = pinToken == null ? AlwaysUvCommand
                .create(transport.getTransport(), AlwaysUvCommand.AlwaysUvSubCommand.ToggleAlwaysUv,
                        null, null, null)
                :

                AlwaysUvCommand
                        .createEncrypted(transport.getTransport(), pinToken,
                                AlwaysUvCommand.AlwaysUvSubCommand.ToggleAlwaysUv, null, pinProtocol);

        try {
            List<CborValue> dataItems = sendCommand(command);
            ESLog.i("AlwaysUvService", "toggleAlwaysUv response:" + Arrays.toString(dataItems.toArray()));
        } catch (CtapException e) {
            throw new ESException(ESException.OPERATION_FAILED);
        }
    }
}
