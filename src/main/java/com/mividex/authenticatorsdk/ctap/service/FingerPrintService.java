/*
 * Manages fingerprint enrollments on the authenticator through fingerprint commands, most of them
 * encrypted with a PIN/UV auth token and a protocol chosen from the device info. enroll starts a
 * session and then loops through sample captures in enrollSamples, reporting samples to the
 * callback, and finally stores the friendly name. enumerate, remove and rename each send a single
 * command. Two static volatile flags are shared by all instances: enrolling makes a second enroll
 * fail while one runs, and cancelled lets cancelEnroll, called from another thread, stop the
 * capture loop once the next reply arrives. CTAP error codes are mapped onto ESException codes.
 */
package com.mividex.authenticatorsdk.ctap.service;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.ESFIDOKey;
import com.mividex.authenticatorsdk.cbor.model.CborArray;
import com.mividex.authenticatorsdk.cbor.model.CborBytes;
import com.mividex.authenticatorsdk.cbor.model.CborInt;
import com.mividex.authenticatorsdk.cbor.model.CborMap;
import com.mividex.authenticatorsdk.cbor.model.CborText;
import com.mividex.authenticatorsdk.cbor.model.CborValue;
import com.mividex.authenticatorsdk.apdu.ApduTransmitter;
import com.mividex.authenticatorsdk.apdu.fido.FingerprintCommand;
import com.mividex.authenticatorsdk.ctap.CtapException;
import com.mividex.authenticatorsdk.ctap.InfoData;
import com.mividex.authenticatorsdk.ctap.protocol.PinUvAuthProtocol;
import com.mividex.authenticatorsdk.fp.FingerPrintInfo;
import com.mividex.authenticatorsdk.util.ESLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FingerPrintService extends BaseService {
    /**
     * Sent with each encrypted operation; cancelCurrentEnrollment is the one request built without
     * it.
     */
    private final byte[] authToken;
    /**
     * Chosen once in the constructor and reused for every encrypted command.
     */
    private final PinUvAuthProtocol pinProtocol;
    /**
     * Static, so an enroll running on one service instance blocks enroll on every other instance.
     */
    private static volatile boolean enrolling;
    /**
     * Read only after a capture reply has arrived, so a cancel takes effect once the sample
     * command already in flight returns.
     */
    private static volatile boolean cancelled;

    public FingerPrintService(byte[] authToken, ApduTransmitter apduTransmitter, InfoData infoData) throws ESException {
        super(apduTransmitter);
        this.authToken = authToken;
        // The protocol comes from the list that infoData reports for the device.
        this.pinProtocol = selectProtocol(infoData.getPinUvAuthProtocols());
    }

    // Captures samples until the authenticator reports none remaining; returns true if the last sample was good
    private boolean enrollSamples(byte[] templateId, long timeout, ESFIDOKey.FPCallback callback) throws ESException, CtapException {
        while (true) {
            // A fresh map for each round: key 1 carries the template id from the begin reply, and
            // key 3 carries the timeout.
            Map<Integer, Object> params = new HashMap<>();
            params.put(1, templateId);
            params.put(3, timeout);
            List<CborValue> dataItems = sendCommand(FingerprintCommand.createEncrypted(transport.getTransport(), authToken, FingerprintCommand.FingerprintOperation.EnrollCaptureNextSample, params, pinProtocol));
            ESLog.i("FPService", "enroll dataItems2:" + dataItems);
            // An empty reply carries no status to read, so it ends the loop with OPERATION_FAILED.
            if (dataItems == null || dataItems.size() <= 0) {
                throw new ESException(ESException.OPERATION_FAILED);
            }
            CborMap response = (CborMap) dataItems.get(0);
            // Key 5 holds the status of the sample just taken, where 0 counts as good. Key 6 holds
            // the number of samples still needed.
            int lastStatus = ((CborInt) response.get(5)).getValue().intValue();
            int remainingSamples = ((CborInt) response.get(6)).getValue().intValue();
            // Cancel is checked before the status is reported. The sample in this reply is
            // therefore reported as Canceled rather than FpGood, and the device is told to drop
            // the enrollment.
            if (cancelled) {
                cancelCurrentEnrollment();
                callback.onEnrolling(templateId, ESFIDOKey.FPCallback.SampleStatus.Canceled, remainingSamples);
                return false;
            }
            if (lastStatus == 0) {
                callback.onEnrolling(templateId, ESFIDOKey.FPCallback.SampleStatus.FpGood, remainingSamples);
            }
            // While samples remain, a non-zero status is not reported to the callback; the loop
            // simply asks for another capture.
            if (remainingSamples > 0) {
                continue;
            } else {
                // Example: status 0 with 0 remaining returns true, so enroll stores the name. A
                // non-zero status with 0 remaining reports Failed and returns false.
                if (lastStatus == 0) {
                    return true;
                }
                callback.onEnrolling(templateId, ESFIDOKey.FPCallback.SampleStatus.Failed, remainingSamples);
                return false;
            }
        }
    }

    /**
     * Static, so it can be called from any thread without an instance. It only sets the flag, and
     * the running enroll acts on it.
     */
    public static void cancelEnroll() {
        ESLog.d("FPService", "enter cancelEnroll");
        // Outside an enrollment the call does nothing, so no cancel is left waiting for the next
        // enroll.
        if (!enrolling) {
            return;
        }
        cancelled = true;
    }

    private void cancelCurrentEnrollment() throws ESException {
        // Built without the auth token or protocol, unlike the other operations. A CTAP error here
        // becomes OPERATION_FAILED.
        FingerprintCommand command = FingerprintCommand.create(transport.getTransport(), FingerprintCommand.FingerprintOperation.CancelCurrentEnrollment, null, null, null);
        try {
            sendCommand(command);
        } catch (CtapException e) {
            ESLog.w("FPService", "Failed to cancelEnroll:" + e.getMessage());
            throw new ESException(ESException.OPERATION_FAILED);
        }
    }

    /**
     * Returns an empty list rather than throwing in three cases: the reply is null, the reply has
     * no key 7, or the device answers with code 44.
     */
    public final List<FingerPrintInfo> enumerate() throws ESException {
        ESLog.i("FPService", "[enumFp] Enter");
        FingerprintCommand command = FingerprintCommand.createEncrypted(transport.getTransport(), authToken, FingerprintCommand.FingerprintOperation.EnumEnrollments, null, pinProtocol);
        List<FingerPrintInfo> fingerPrints = new ArrayList<>();
        try {
            CborMap response = sendCommandForResult(command);
            ESLog.i("FPService", "enumFp dataItems:" + response);
            if (response == null) {
                return fingerPrints;
            }
            CborValue templateInfos = response.get(7);
            if (templateInfos == null) {
                return fingerPrints;
            }
            // Entries that are not maps are logged and skipped. In each map entry, key 1 is read
            // as the template id bytes and key 2 as the friendly name.
            if (templateInfos instanceof CborArray) {
                for (CborValue item : ((CborArray) templateInfos).getValue()) {
                    if (item instanceof CborMap) {
                        CborValue id = ((CborMap) item).get(1);
                        item = ((CborMap) item).get(2);
                        fingerPrints.add(new FingerPrintInfo(((CborBytes) id).getValue(), ((CborText) item).getValue()));
                    } else {
                        ESLog.w("FPService", "found templateInfo in unknown type, majorType:" + item.getMajorType().name() + ", tag:" + item.getTag());
                    }
                }
                return fingerPrints;
            }
            // If key 7 is present but is not an array, the method logs it and returns the empty
            // list.
            ESLog.w("FPService", "found templateInfos in unknown type, majorType:" + templateInfos.getMajorType().name() + ", tag:" + templateInfos.getTag());
            return fingerPrints;
        } catch (CtapException e) {
            ESLog.w("FPService", "Failed to enumFp:" + e.getMessage());
            e.printStackTrace();
            // Code 44 yields the empty list. Code 50 maps to PIN_INVALID and 52 to
            // REQUIRE_POWER_CYCLE, the same mapping that enroll and rename use.
            if (e.getCode() == 44) {
                return fingerPrints;
            } else if (e.getCode() == 50) {
                throw new ESException(ESException.PIN_INVALID);
            } else if (e.getCode() == 52) {
                throw new ESException(ESException.REQUIRE_POWER_CYCLE);
            } else {
                throw new ESException(ESException.OPERATION_FAILED);
            }
        }
    }

    public final void remove(FingerPrintInfo fingerPrintInfo) throws ESException {
        // The id from a FingerPrintInfo goes under key 1. Any CTAP error becomes OPERATION_FAILED.
        FingerprintCommand command = FingerprintCommand.createEncrypted(transport.getTransport(), authToken, FingerprintCommand.FingerprintOperation.RemoveEnrollment, Collections.singletonMap(1, fingerPrintInfo.getId()), pinProtocol);
        try {
            sendCommand(command);
        } catch (CtapException e) {
            ESLog.w("FPService", "Failed to cancelEnroll:" + e.getMessage());
            throw new ESException(ESException.OPERATION_FAILED);
        }
    }

    public final void enroll(String friendlyName, long timeout, ESFIDOKey.FPCallback callback) throws ESException {
        // A call made while an enroll is running fails before the try block. The finally below
        // therefore does not run for it, and the running enrollment keeps its flags.
        if (enrolling) {
            ESLog.i("FPService", "Already start enrolling");
            throw new ESException(ESException.OPERATION_FAILED);
        }
        enrolling = true;
        // Cleared at the start so that no earlier cancel can stop this run.
        cancelled = false;
        try {
            // Begin sends the timeout under key 3.
            List<CborValue> dataItems = sendCommand(FingerprintCommand.createEncrypted(transport.getTransport(), authToken, FingerprintCommand.FingerprintOperation.EnrollBegin, Collections.singletonMap(3, timeout), pinProtocol));
            ESLog.i("FPService", "enroll dataItems:" + dataItems);
            if (dataItems == null || dataItems.size() <= 0) {
                throw new ESException(ESException.OPERATION_FAILED);
            }
            CborValue response = dataItems.get(0);
            if (response instanceof CborMap) {
                // The begin reply carries the new template id under key 4. Each later capture and
                // the naming step send it back under key 1.
                byte[] templateId = ((CborBytes) ((CborMap) response).get(4)).getValue();
                int lastStatus = ((CborInt) ((CborMap) response).get(5)).getValue().intValue();
                int remainingSamples = ((CborInt) ((CborMap) response).get(6)).getValue().intValue();
                // The same cancel check as in the capture loop, applied here to the begin reply.
                if (cancelled) {
                    cancelCurrentEnrollment();
                    callback.onEnrolling(templateId, ESFIDOKey.FPCallback.SampleStatus.Canceled, remainingSamples);
                } else {
                    if (lastStatus == 0) {
                        callback.onEnrolling(templateId, ESFIDOKey.FPCallback.SampleStatus.FpGood, remainingSamples);
                    }
                    // Short-circuit order: enrollSamples runs only when more than zero samples
                    // remain, and the name is set only when it returns true.
                    if (remainingSamples > 0 && enrollSamples(templateId, timeout, callback)) {
                        Map<Integer, Object> params = new HashMap<>();
                        params.put(1, templateId);
                        params.put(2, friendlyName);
                        sendCommand(FingerprintCommand.createEncrypted(transport.getTransport(), authToken, FingerprintCommand.FingerprintOperation.SetFriendlyName, params, pinProtocol));
                    }
                }
            } else {
                ESLog.i("FPService", "Unexpected type:" + response.getMajorType().name() + ", tag:" + response.getTag());
                throw new ESException(ESException.OPERATION_FAILED);
            }
        } catch (CtapException e) {
            ESLog.w("FPService", "Failed to enroll:" + e.getMessage());
            // Codes 50 and 52 get specific exceptions; 23 and every other code become
            // OPERATION_FAILED.
            if (e.getCode() == 50) {
                throw new ESException(ESException.PIN_INVALID);
            } else if (e.getCode() == 52) {
                throw new ESException(ESException.REQUIRE_POWER_CYCLE);
            } else if (e.getCode() == 23) {
                throw new ESException(ESException.OPERATION_FAILED);
            } else {
                throw new ESException(ESException.OPERATION_FAILED);
            }
        } finally {
            // Runs on success, failure and cancel alike, so a later enroll can start and no cancel
            // carries over into it.
            enrolling = false;
            cancelled = false;
        }
    }

    /**
     * Sends the same SetFriendlyName request that enroll sends at its end, with the id under key 1
     * and the name under key 2. Error codes map the same way as in enroll.
     */
    public final void rename(byte[] templateId, String friendlyName) throws ESException {
        Map<Integer, Object> params = new HashMap<>();
        params.put(1, templateId);
        params.put(2, friendlyName);
        FingerprintCommand command = FingerprintCommand.createEncrypted(transport.getTransport(), authToken, FingerprintCommand.FingerprintOperation.SetFriendlyName, params, pinProtocol);
        try {
            sendCommand(command);
        } catch (CtapException e) {
            ESLog.w("FPService", "Failed to renameFriendlyName:" + e.getMessage());
            if (e.getCode() == 50) {
                throw new ESException(ESException.PIN_INVALID);
            } else if (e.getCode() == 52) {
                throw new ESException(ESException.REQUIRE_POWER_CYCLE);
            } else if (e.getCode() == 23) {
                throw new ESException(ESException.OPERATION_FAILED);
            } else {
                throw new ESException(ESException.OPERATION_FAILED);
            }
        }
    }
}
