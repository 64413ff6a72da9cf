/*
 * Holds one enrolled fingerprint as read by enumeration: the template id bytes and the friendly
 * name.
 */
package com.mividex.authenticatorsdk.fp;

import com.mividex.authenticatorsdk.util.BytesUtil;

public class FingerPrintInfo {
    private byte[] id;
    private String friendlyName;

    public FingerPrintInfo(byte[] id, String friendlyName) {
        this.id = id;
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return this.friendlyName;
    }

    public byte[] getId() {
        return this.id;
    }

    @Override
    public String toString() {
        // The id is printed as hex, so the raw bytes show in a readable form in logs.
        return "FingerPrintInfo{id=" + BytesUtil.bytesToHexString(this.id) +
                ", friendlyName='" + this.friendlyName + '\'' + '}';
    }
}
