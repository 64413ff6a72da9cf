/*
 * Keeps track of which applet is currently selected on a smart-card or CCID connection, and sends
 * a select command only when the needed applet is not already active. A single shared instance
 * wraps one ApduTransmitter, created by init. Callers run selectForFidoIfNeeded or
 * selectForOTPIfNeeded before their commands, and reset clears the cached choice. That cache is
 * one string shared by both paths, so a selection made for one path can satisfy, or force a probe
 * in, the other. Other transport types skip selection entirely.
 */
package com.mividex.authenticatorsdk;

import com.mividex.authenticatorsdk.apdu.ApduResponse;
import com.mividex.authenticatorsdk.apdu.ApduTransmitter;
import com.mividex.authenticatorsdk.apdu.HexDataCommand;
import com.mividex.authenticatorsdk.otp.AccountListCommand;
import com.mividex.authenticatorsdk.transport.Transport.ChannelType;
import com.mividex.authenticatorsdk.util.BytesUtil;
import com.mividex.authenticatorsdk.util.ESLog;

public class CardSelectManager {
    private static final String TAG = "CardSelectManager";

    private final ApduTransmitter commandTransport;
    /**
     * Null until init runs; getInstance returns it as is, so callers get null before init.
     */
    private static CardSelectManager instance;
    /**
     * AID of the last select that succeeded; the empty string means nothing is known to be
     * selected.
     */
    private String selected = "";

    private CardSelectManager(ApduTransmitter commandTransport) {
        this.commandTransport = commandTransport;
    }

    public static CardSelectManager getInstance() {
        return instance;
    }

    /**
     * Only the first call has effect; later calls with another transmitter are ignored and the
     * first one stays in use.
     */
    public static void init(ApduTransmitter transmitter) {
        if (instance == null) {
            instance = new CardSelectManager(transmitter);
        }
    }

    /**
     * Probes the current selection by asking for an account name that should not exist, stamped
     * with the current time in seconds. Only the two listed status words count as failure. Any
     * other reply, even an error status, is taken as proof that the applet answered. A transmit
     * exception yields false.
     */
    private boolean isSelectAIDCorrectly() {
        long timeStamp = System.currentTimeMillis() / 1000;
        byte[] timeStampBytes = BytesUtil.longToByteArray(timeStamp);
        String otpName = "nonExistAccountYE1201";
        AccountListCommand otpRequest = new AccountListCommand(AccountListCommand.InfoType.infoWithToken,
                null, otpName.getBytes(), timeStampBytes);
        try {
            ApduResponse response = commandTransport.transmit(otpRequest);
            return !response.getSwHex().equalsIgnoreCase("6d00") && !response.getSwHex().equalsIgnoreCase("6a86");
        } catch (ESException e) {
            ESLog.d(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Forces the next select call to transmit instead of trusting the cache.
     */
    public void reset() {
        selected = "";
    }

    public void selectForFidoIfNeeded() throws ESException {
        String aid;
        ChannelType transport = commandTransport.getTransport();
        // On any other transport nothing is sent and selected is left unchanged.
        if (transport == ChannelType.SMART_CARD || transport == ChannelType.CCID) {
            // On CCID this AID equals otpAID in selectForOTPIfNeeded, so after it succeeds the OTP
            // path returns without transmitting.
            if (transport == ChannelType.CCID) {
                aid = "F00000014F747001";
            } else {
                aid = "A0000006472F0001";
            }
            if (!selected.equals(aid)) {
                HexDataCommand selectCommand = new HexDataCommand(aid, "FIDO");
                ApduResponse response = commandTransport.transmit(selectCommand);
                // The cache is updated only after a successful response, so a failed select keeps
                // the previous value and the next call tries again.
                if (!response.isSuccess()) {
                    ESLog.e(TAG, "Failed to card for Fido!");
                    throw new ESException(ESException.OPERATION_FAILED);
                }
                selected = aid;
                ESLog.i(TAG, "Select card for Fido successfully:" + selected);
            } else {
                ESLog.i(TAG, "Already select card for Fido:" + selected);
            }
        } else {
            ESLog.i(TAG, "No need to select card for Fido, type:" + transport);
        }
    }

    /**
     * Tries otpAID first, then fidoAID, on either transport. A cached otpAID is accepted without a
     * probe. A cached fidoAID is re-checked first, and if the check fails both AIDs are tried
     * again.
     */
    public void selectForOTPIfNeeded() throws ESException {
        String otpAID = "F00000014F747001";
        String fidoAID = "A0000006472F0001";
        ChannelType transport = commandTransport.getTransport();
        if (transport == ChannelType.SMART_CARD || transport == ChannelType.CCID) {
            if (!selected.equals(otpAID)) {
                // fidoAID can be cached by the FIDO path on SMART_CARD or by the fallback below,
                // so it is probed rather than trusted.
                if (selected.equals(fidoAID)) {
                    if (isSelectAIDCorrectly()) {
                        ESLog.i(TAG, "Already select card for OTP:" + selected);
                        return;
                    }
                    ESLog.w(TAG, "Selected card for OTP, but failed to check:" + selected);
                    //try to select again
                }
                // Failures here are logged and swallowed so the fidoAID attempt below still runs;
                // a non-success response likewise falls through.
                try {
                    HexDataCommand otpSelectCommand = new HexDataCommand(otpAID, "OTP");
                    ApduResponse response = commandTransport.transmit(otpSelectCommand);
                    if (response.isSuccess()) {
                        selected = otpAID;
                        ESLog.i(TAG, "Select card for OTP successfully:" + selected);
                        return;
                    }
                } catch (ESException e) {
                    ESLog.d(TAG, e.getMessage());
                }
                try {
                    HexDataCommand fidoSelectCommand = new HexDataCommand(fidoAID, "OTP");
                    ApduResponse response = commandTransport.transmit(fidoSelectCommand);
                    if (response.isSuccess()) {
                        selected = fidoAID;
                        ESLog.i(TAG, "Select card for OTP successfully:" + selected);
                        return;
                    }
                } catch (ESException e) {
                    ESLog.d(TAG, e.getMessage());
                }
                // Reached only when both selects failed or threw; selected keeps its old value.
                ESLog.e(TAG, "Failed to card for OTP!");
                throw new ESException(ESException.OPERATION_FAILED);
            } else {
                ESLog.i(TAG, "Already select card for OTP:" + selected);
            }
        } else {
            ESLog.i(TAG, "No need to select card for OTP, type:" + transport);
        }
    }
}
