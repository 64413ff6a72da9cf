/*
 * Remembers the authenticator info read last and whether its PIN was verified, so a newly read key
 * can be judged the same one without verifying again.
 */
package com.valvodex.companion.utils;

import com.mividex.authenticatorsdk.ctap.InfoData;
import com.mividex.authenticatorsdk.util.ESLog;

public class FidoKeyCache {
    private static final String TAG = "FidoKeyCache";

    private InfoData infoData;
    private boolean verified;

    /**
     * The key counts as the same only when its info equals the cached info and either clientPin is
     * absent or false, or the cache is marked verified.
     */
    public boolean isConsiderSameKey(InfoData infoData) {
        Boolean isClientPinSet = (Boolean) infoData.getOptions().get("clientPin");
        return infoData.equals(this.infoData) && (isClientPinSet == null || !isClientPinSet || verified);
    }

    public void update(InfoData infoData, boolean shouldResetVerified) {
        ESLog.i(TAG, "update FidoKeyCache, resetVerified:" + shouldResetVerified);
        this.infoData = infoData;
        // When shouldResetVerified is false, the old verified flag carries over to the new info.
        if (shouldResetVerified) {
            /* Reset the cached verified property; a key without a client PIN counts as verified */
            Boolean clientPin = (Boolean) infoData.getOptions().get("clientPin");
            this.verified = clientPin == null || !clientPin;
        }
    }

    public boolean hasCache() {
        return infoData != null;
    }

    public InfoData getInfoData() {
        return infoData;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void delete() {
        infoData = null;
        verified = false;
    }
}
