/*
 * Wraps two authenticator device commands around the transmitter kept by the base service. getInfo
 * sends a get-info command and parses the reply into InfoData. reset sends a reset command and
 * reads no result. Failures are mapped onto ESException codes.
 */
package com.mividex.authenticatorsdk.ctap.service;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.apdu.ApduTransmitter;
import com.mividex.authenticatorsdk.apdu.fido.GetInfoCommand;
import com.mividex.authenticatorsdk.apdu.fido.ResetCommand;
import com.mividex.authenticatorsdk.ctap.CtapException;
import com.mividex.authenticatorsdk.ctap.InfoData;
import com.mividex.authenticatorsdk.util.ESLog;

public final class DeviceService extends BaseService {
    public DeviceService(ApduTransmitter apduTransmitter) {
        super(apduTransmitter);
    }

    public final InfoData getInfo() throws ESException {
        try {
            InfoData infoData = InfoData.parse(sendCommandForResult(GetInfoCommand.create(transport.getTransport())));
            ESLog.i("DeviceService", "infoData:" + infoData);

            return infoData;
        } catch (Exception e) {
            throw new ESException(ESException.OPERATION_FAILED);
        }
    }

    public final void reset() throws ESException {
        try {
            sendCommand(ResetCommand.create(transport.getTransport()));
            ESLog.i("DeviceService", "reset finished");
        } catch (CtapException e) {
            ESLog.e("DeviceService", "reset failed:" + e.getCode());
            // Code 48 from the authenticator maps to REQUIRE_POWER_CYCLE, and every other CTAP
            // code maps to OPERATION_FAILED.
            if (e.getCode() == 48) {
                throw new ESException(ESException.REQUIRE_POWER_CYCLE);
            } else {
                throw new ESException(ESException.OPERATION_FAILED);
            }
        }
    }
}
