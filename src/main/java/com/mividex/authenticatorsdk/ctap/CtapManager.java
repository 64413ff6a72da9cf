/*
 * Exposes PIN, credential, fingerprint and reset operations over one ApduTransmitter. Most
 * operations first call selectForFidoIfNeeded and read the cached InfoData from CtapSessionBase.
 * Where needed, they then get a token from ClientPinService.getPinToken with the PIN bytes and a
 * fixed value: 0x04 in the credential calls, 0x08 in the fingerprint calls and 0x20 in
 * configurePin. The token and the same InfoData go to a newly built service that carries out the
 * request, so only the InfoData cache and the DeviceService session outlive a call.
 */
package com.mividex.authenticatorsdk.ctap;

import com.mividex.authenticatorsdk.CardSelectManager;
import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.ESFIDOKey;
import com.mividex.authenticatorsdk.apdu.ApduTransmitter;
import com.mividex.authenticatorsdk.ctap.service.AlwaysUvService;
import com.mividex.authenticatorsdk.ctap.service.ClientPinService;
import com.mividex.authenticatorsdk.ctap.service.CredentialManagementService;
import com.mividex.authenticatorsdk.ctap.service.FingerPrintService;
import com.mividex.authenticatorsdk.fp.FingerPrintInfo;

import java.util.List;

/**
 * Each operation selects the FIDO applet if needed and builds a fresh service. setPin,
 * configurePin, deleteCredential, enrollFingerPrint and reset call clearInfo, so the next getInfo
 * reads the authenticator again.
 */
public final class CtapManager extends CtapSessionBase {

	public CtapManager(ApduTransmitter device) {
		super(device);
	}

	public final void setPin(String pin) throws ESException {
		CardSelectManager.getInstance().selectForFidoIfNeeded();
		new ClientPinService(device, super.getInfo()).setPin(pin);
		// clearInfo here and in the other methods runs only when the service call returns
		// normally. An ESException leaves the cached InfoData as it was.
		clearInfo();
	}

	public final void changePin(String oldPin, String newPin) throws ESException {
		CardSelectManager.getInstance().selectForFidoIfNeeded();
		new ClientPinService(device, super.getInfo()).changePin(oldPin, newPin);
	}

	public final void configurePin(byte[] pinArray) throws ESException {
		// This getInfo runs before any explicit select. On an empty cache, getInfo selects the
		// FIDO applet itself.
		Boolean clientPin = (Boolean) super.getInfo().getOptions().get("clientPin");

		// noClientPin is 0 only when the clientPin option is present and Boolean true. An absent,
		// null or false option all give 1.
		int noClientPin = clientPin != null && clientPin ? 0 : 1;
		AlwaysUvService alwaysUvService;

		// Without PIN bytes, the toggle goes ahead with a null token only when no PIN is set. If a
		// PIN is set, the call is rejected with INVALID_PARAMETER before anything is sent.
		if (pinArray == null) {
			if (noClientPin != 0) {
				CardSelectManager.getInstance().selectForFidoIfNeeded();
				alwaysUvService = new AlwaysUvService(device, null, super.getInfo());
			} else {
				throw new ESException(ESException.INVALID_PARAMETER);
			}
		} else {
			CardSelectManager.getInstance().selectForFidoIfNeeded();
			ClientPinService cpService = new ClientPinService(device, super.getInfo());
			// With PIN bytes, a token is requested whatever the clientPin option says, and both
			// branches end in a single toggleAlwaysUv call.
			alwaysUvService = new AlwaysUvService(device, cpService.getPinToken(pinArray, 0x20, null), super.getInfo());
		}

		alwaysUvService.toggleAlwaysUv();
		clearInfo();
	}

	public final void deleteCredential(byte[] pinArray, CredentialData credentialData) throws ESException {
		CardSelectManager.getInstance().selectForFidoIfNeeded();
		ClientPinService cpService = new ClientPinService(device, super.getInfo());
		new CredentialManagementService(device, cpService.getPinToken(pinArray, 0x04, null), super.getInfo()).deleteCredential(credentialData);
		clearInfo();
	}

	public final void removeFingerPrint(byte[] pinArray, FingerPrintInfo fpInfo) throws ESException {
		CardSelectManager.getInstance().selectForFidoIfNeeded();
		ClientPinService cpService = new ClientPinService(device, super.getInfo());
		new FingerPrintService(cpService.getPinToken(pinArray, 0x08, null), device, super.getInfo()).remove(fpInfo);
	}

	public final void enrollFingerPrint(byte[] pinArray, String friendlyName, ESFIDOKey.FPCallback fpCallback) throws ESException {
		CardSelectManager.getInstance().selectForFidoIfNeeded();
		ClientPinService cpService = new ClientPinService(device, super.getInfo());
		new FingerPrintService(cpService.getPinToken(pinArray, 0x08, null), device, super.getInfo()).enroll(friendlyName, 1000L, fpCallback);
		clearInfo();
	}

	public final void updateFingerPrint(byte[] pinArray, byte[] templateId, String newName) throws ESException {
		CardSelectManager.getInstance().selectForFidoIfNeeded();
		ClientPinService cpService = new ClientPinService(device, super.getInfo());
		new FingerPrintService(cpService.getPinToken(pinArray, 0x08, null), device, super.getInfo()).rename(templateId, newName);
	}

	public final List<CredentialData> listCredentials(byte[] pinArray) throws ESException {
		CardSelectManager.getInstance().selectForFidoIfNeeded();
		ClientPinService clientPinService = new ClientPinService(device, super.getInfo());
		return new CredentialManagementService(device, clientPinService.getPinToken(pinArray, 0x04, null), super.getInfo()).enumerateCredentials();
	}

	public final CredentialsMetadata getCredentialsMetadata(byte[] pinArray) throws ESException {
		CardSelectManager.getInstance().selectForFidoIfNeeded();
		ClientPinService clientPinService = new ClientPinService(device, super.getInfo());
		return new CredentialManagementService(device, clientPinService.getPinToken(pinArray, 0x04, null), super.getInfo()).getCredentialsMetadata();
	}

	public final List<FingerPrintInfo> listFingerPrints(byte[] pinArray) throws ESException {
		CardSelectManager.getInstance().selectForFidoIfNeeded();
		ClientPinService clientPinService = new ClientPinService(device, super.getInfo());
		return new FingerPrintService(clientPinService.getPinToken(pinArray, 0x08, null), device, super.getInfo()).enumerate();
	}

	public final void reset() throws ESException {
		CardSelectManager.getInstance().selectForFidoIfNeeded();
		// reset uses the shared DeviceService from getSession rather than a new service, and it
		// needs no InfoData first.
		super.getSession().reset();
		clearInfo();
	}

	public final void cancelFingerPrintEnrollment() throws ESException {
		// The built service is discarded. Building it only loads InfoData if the cache is empty,
		// and the cancel itself goes through the static cancelEnroll. Unlike the other methods,
		// this one does not call selectForFidoIfNeeded directly.
		new FingerPrintService(null, device, super.getInfo());
		FingerPrintService.cancelEnroll();
	}
}
