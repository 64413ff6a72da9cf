/*
 * Base for the CTAP services. It holds the APDU transport and offers one send path: transmit a
 * FIDO command, check both transport success and the CTAP status byte, then decode the CBOR items
 * that follow. sendCommandForResult narrows that result to a first item that must be a map.
 * selectProtocol gives each subclass its PIN/UV protocol.
 */
package com.mividex.authenticatorsdk.ctap.service;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.apdu.ApduTransmitter;
import com.mividex.authenticatorsdk.apdu.CborResponse;
import com.mividex.authenticatorsdk.apdu.FidoCommand;
import com.mividex.authenticatorsdk.cbor.model.CborMap;
import com.mividex.authenticatorsdk.cbor.model.CborValue;
import com.mividex.authenticatorsdk.ctap.CtapException;
import com.mividex.authenticatorsdk.ctap.protocol.PinUvAuthProtocol;
import com.mividex.authenticatorsdk.ctap.protocol.PinUvAuthProtocolV1;
import com.mividex.authenticatorsdk.util.ESLog;

import java.util.List;

abstract class BaseService {

    protected final ApduTransmitter transport;

    public BaseService(ApduTransmitter transport) {
        this.transport = transport;
    }

    /**
     * Only protocol one is implemented, so the list from the device info must contain 1. Other
     * listed protocols are ignored, and an empty list fails.
     */
    static PinUvAuthProtocol selectProtocol(List<Integer> protocols) throws ESException {
        if (!protocols.contains(1)) {
            throw new ESException(ESException.OPERATION_FAILED);
        }

        return new PinUvAuthProtocolV1();
    }

    // send the command and return the decoded CBOR items of the response
    protected final List<CborValue> sendCommand(FidoCommand command)
            throws ESException, CtapException {
        ESLog.i("BaseService", "processCmd send:" + command.getClass().getSimpleName());
        // The cast assumes the transmitter returns a CborResponse for FIDO commands; any other
        // type throws ClassCastException, which is not caught here.
        CborResponse response = (CborResponse) transport.transmit(command);
        ESLog.i("BaseService", "processCmd res:" + command.getClass().getSimpleName() + ", " + response);

        // A transport-level failure is reported as ESException, separate from a CTAP status error.
        if (!response.isSuccess()) {
            throw new ESException(ESException.OPERATION_FAILED);
        }

        // A non-zero first byte is a CTAP status. Codes CtapException knows are rethrown as such,
        // so callers can map them (for example 0x31). Unknown codes become OPERATION_FAILED.
        if (response.getFirstByte() != 0) {
            ESLog.e("BaseService", "shit! unexpected state:" + (int) response.getFirstByte());
            CtapException cte = CtapException.fromCode(response.getFirstByte());
            if (cte != null) {
                throw cte;
            } else {
                throw new ESException(ESException.OPERATION_FAILED);
            }
        }

        return response.decodeItems();
    }

    protected final CborMap sendCommandForResult(FidoCommand command)
            throws ESException, CtapException {
        List<CborValue> resp = sendCommand(command);

        // An empty body or a first item that is not a map is an error for commands that must
        // return a response map.
        if (resp.size() == 0 || !(resp.get(0) instanceof CborMap)) {
            throw new ESException(ESException.OPERATION_FAILED);
        }
        return (CborMap) resp.get(0);
    }


}
