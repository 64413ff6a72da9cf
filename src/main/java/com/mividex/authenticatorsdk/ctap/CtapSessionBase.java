/*
 * Keeps, per instance, a lazily created DeviceService and a cached InfoData that subclasses drop
 * with clearInfo. getInfo fills the cache in two steps: it reads authenticator info through the
 * session, then adds a complex PIN length taken from a separate applet select.
 */
package com.mividex.authenticatorsdk.ctap;

import com.mividex.authenticatorsdk.CardSelectManager;
import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.apdu.ApduResponse;
import com.mividex.authenticatorsdk.apdu.ApduTransmitter;
import com.mividex.authenticatorsdk.apdu.SelectCommand;
import com.mividex.authenticatorsdk.ctap.service.DeviceService;
import com.mividex.authenticatorsdk.util.ESLog;

abstract class CtapSessionBase {
	protected final ApduTransmitter device;
	private DeviceService session;
	private InfoData infoData;

	public CtapSessionBase(ApduTransmitter device) {
		this.device = device;
	}

	protected final DeviceService getSession() {
		if (session == null)
			session = new DeviceService(device);
		return session;
	}

	protected final void clearInfo() {
		infoData = null;
	}

	public InfoData getInfo() throws ESException {
		if (infoData == null) {
			CardSelectManager.getInstance().selectForFidoIfNeeded();
			InfoData info = getSession().getInfo();
			Integer complexPINLength;

			// the complex PIN length is the first data byte of the OTP applet's select response
			SelectCommand selectCommand = new SelectCommand("OTP");
			ApduResponse apduResponse = device.transmit(selectCommand);
			ESLog.i("BFM", "Fido PIN config:" + apduResponse.toString());

			// A successful select with no data throws OPERATION_FAILED. A failed status is not an
			// error and just leaves the length null.
			if (apduResponse.isSuccess()) {
				if (apduResponse.getData().length > 0) {
					complexPINLength = (int) apduResponse.getData()[0];
				} else {
					throw new ESException(ESException.OPERATION_FAILED);
				}
			} else {
				complexPINLength = null;
			}

			info.setComplexPINLength(complexPINLength);
			// The cache is set only after both reads succeed, so an exception leaves it empty and
			// the next call reads again.
			infoData = info;
		}
		return infoData;
	}
}
