/*
 * Wraps a response APDU as raw bytes split into a body and a two-byte status word, with helpers
 * that test that status. The raw-bytes constructor and setRaw split raw themselves, while the
 * three-array constructor stores the given arrays as they are. appendResponse joins a follow-up
 * response onto this one, takes its status word and keeps raw equal to data plus status.
 */
package com.mividex.authenticatorsdk.apdu;

import com.mividex.authenticatorsdk.util.BytesUtil;

import java.util.Arrays;

public class ApduResponse {

    private byte[] sw;
    private byte[] data;
    private byte[] raw;

    public ApduResponse(byte[] raw) {
        if (raw == null || raw.length < 2) {
            throw new IllegalArgumentException();
        }

        this.raw = raw;

        splitRaw();
    }

    public ApduResponse(byte[] sw, byte[] data, byte[] respData) {
        this.sw = sw;
        this.data = data;
        this.raw = respData;
    }

    /**
     * All bytes but the last two are data and the last two are the status word; e.g. raw AA BB 90
     * 00 gives data AA BB and status 90 00, so isSuccess is true.
     */
    private void splitRaw() {
        data = new byte[raw.length - 2];
        System.arraycopy(raw, 0, data, 0, data.length);

        sw = new byte[2];
        System.arraycopy(raw, raw.length - 2, sw, 0, sw.length);
    }

    /**
     * Requires this response's sw to be a two-byte array, because the new status is copied into it
     * in place rather than replacing it.
     */
    public final void appendResponse(ApduResponse res) {
        byte[] appendData;
        System.arraycopy(res.sw, 0, sw, 0, 2);

        appendData = new byte[res.data.length + data.length];
        System.arraycopy(data, 0, appendData, 0, data.length);
        System.arraycopy(res.data, 0, appendData, data.length, res.data.length);
        data = appendData;

        raw = new byte[data.length + 2];
        System.arraycopy(data, 0, raw, 0, data.length);
        System.arraycopy(sw, 0, raw, data.length, 2);
    }

    public final void setRaw(byte[] raw) {
        if (raw == null || raw.length < 2) {
            throw new IllegalArgumentException();
        }

        this.raw = raw;
        splitRaw();
    }

    public byte[] getData() {
        return data;
    }

    public final String getSwHex() {
        return BytesUtil.bytesToHexString(sw);
    }

    public final byte[] getSw() {
        return sw;
    }

    public final byte[] getRaw() {
        return raw;
    }

    public final String getRawHex() {
        return BytesUtil.bytesToHexString(raw);
    }

    public final boolean isSuccess() {
        return sw != null && BytesUtil.bytesToHexString(sw).equals("9000");
    }

    public final boolean isStatus6ff9() {
        return sw != null && BytesUtil.bytesToHexString(sw).equalsIgnoreCase("6ff9");
    }

    public final boolean isStatus6a83() {
        return sw != null && BytesUtil.bytesToHexString(sw).equalsIgnoreCase("6a83");
    }

    @Override
    public String toString() {
        return "ESResponse{" +
                "SW1SW2=" + Arrays.toString(sw) +
                ", data=" + Arrays.toString(data) +
                ", responseData=" + Arrays.toString(raw) +
                '}';
    }

}
