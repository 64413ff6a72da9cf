/*
 * Declares what a connected security key offers the app: connecting over NFC or USB, FIDO
 * settings, PIN and stored credentials, fingerprint templates, OTP accounts, and connection state
 * and listeners. All methods except getTransportType, isConnected and removeFidoKeyListener
 * declare ESException, whose code is one of the ErrorCode values. ESException implements ErrorCode
 * to reuse those constants. enrollFingerPrint takes an FPCallback that is handed a SampleStatus
 * with each report.
 */
package com.mividex.authenticatorsdk;

import android.app.Activity;
import android.content.Context;
import android.nfc.Tag;

import com.mividex.authenticatorsdk.ctap.CredentialData;
import com.mividex.authenticatorsdk.ctap.CredentialsMetadata;
import com.mividex.authenticatorsdk.ctap.InfoData;
import com.mividex.authenticatorsdk.fp.FingerPrintInfo;
import com.mividex.authenticatorsdk.transport.TransportType;

import java.util.List;
import java.util.Map;

public interface ESFIDOKey {
    void connectNFC(Tag tag) throws ESException;
    void connectUSB(Context context) throws ESException;
    FIDOKeyConfig readKeyConfig() throws ESException;
    void setKeyConfig(Map<String, ?> config) throws ESException;
    InfoData readFidoInfo() throws ESException;
    CredentialsMetadata readCredentialsMetadata(String pin) throws ESException;
    List<CredentialData> enumFidoCredentials(String pin) throws ESException;
    void deleteCredential(String pin, CredentialData credentialData) throws ESException;
    void toggleAlwaysUv(String pin) throws ESException;
    void setFidoPIN(String pin) throws ESException;
    void changeFidoPIN(String oldPin, String newPin) throws ESException;
    void resetFido() throws ESException;

    List<FingerPrintInfo> enumFingerPrints(String pin) throws ESException;
    /**
     * fpCallback receives onEnrolling calls carrying the template id, a SampleStatus and a rate
     * value.
     */
    void enrollFingerPrint(String pin, String name, ESFIDOKey.FPCallback fpCallback) throws ESException;
    void cancelFingerPrintEnrollment() throws ESException;
    void deleteFingerPrint(String pin, FingerPrintInfo fpInfo) throws ESException;
    void renameFingerPrint(String pin, byte[] templateId, String name) throws ESException;

    List<ESOTPAccount> readOTPAccount() throws ESException;
    void addOTPAccount(ESOTPData otpData, boolean needPress) throws ESException;
    void deleteOTPAccount(String issuer, String name) throws ESException;
    ESOTPAccount refreshOTPToken(String issuer, String name, ESProcessListener progressListener) throws ESException;
    void resetOTP(ESProcessListener progressListener) throws ESException;

    TransportType getTransportType();
    boolean isConnected();
    void addFidoKeyListener(final Activity activity, final ESFidoKeyListener listener, NfcConfiguration configuration) throws ESException;
    void removeFidoKeyListener(ESFidoKeyListener listener);

    /**
     * Codes 1 through 6 map to fixed default messages in ESException; any other plain value gets
     * an empty message there.
     */
    interface ErrorCode {
        int OPERATION_FAILED = 1;
        int INVALID_PARAMETER = 2;
        int COMMUNICATION_ERROR = 3;
        int REQUIRE_POWER_CYCLE = 4;
        int UNSUPPORTED_OPERATION = 5;
        int PIN_TOO_SIMPLE = 6;
        /**
         * A single flag bit rather than a sequential value. ESException treats any code with this
         * bit set as a PIN failure and reads the low four bits as remaining retries. 0x1002
         * therefore means two retries left, and 0x1000 alone means the PIN is locked.
         */
        int PIN_INVALID = 0x1000;
    }

    interface FPCallback {
        /**
         * Canceled is reported alongside FpGood and Failed, so implementations of onEnrolling must
         * handle all three values.
         */
        enum SampleStatus {
            FpGood,
            Failed,
            Canceled
        }

        void onEnrolling(byte[] templateId, SampleStatus status, int rate);
    }
}
