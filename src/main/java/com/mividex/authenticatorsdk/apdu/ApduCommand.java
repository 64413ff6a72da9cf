/*
 * Base for command APDUs: a subclass sets the four header bytes, then setData encodes header,
 * length and data into a cached array. That array is a snapshot, so later header changes appear
 * only after setData or enableLongLength runs again. getEncoded builds it on first use if neither
 * ran.
 */
package com.mividex.authenticatorsdk.apdu;

import com.mividex.authenticatorsdk.util.BytesUtil;

public abstract class ApduCommand {

    protected byte cla;
    protected byte ins;
    protected byte p1;
    protected byte p2;

    protected boolean fidoMode;
    private byte[] data = null;
    private byte[] encoded;
    private int dataLength = 0;
    private boolean longLength;

    protected ApduCommand() {

    }

    public ApduCommand(byte cla, byte ins, byte p1, byte p2, byte[] data) {
        // the arguments are not applied; the header is always 00 C0 00 00 without data
        this.cla = 0x00;
        this.ins = (byte) 0xC0;
        this.p1 = 0x00;
        this.p2 = 0x00;
        rebuild();
    }

    /**
     * Short form adds one length byte, and the (byte) cast keeps only its low 8 bits; e.g. three
     * data bytes give CLA INS P1 P2 03 d0 d1 d2. Long form uses a 7-byte head whose last three
     * bytes are copied from index 1 of BytesUtil.intToByteArray(dataLength).
     */
    private void rebuild() {
        byte[] head;
        if (longLength) {
            head = new byte[7];
            byte lc[] = BytesUtil.intToByteArray(dataLength);
            System.arraycopy(new byte[]{cla, ins, p1, p2}, 0, head, 0, 4);
            System.arraycopy(lc, 1, head, 4, 3);
        } else {
            head = new byte[]{cla, ins, p1, p2, (byte) dataLength};
        }

        encoded = new byte[dataLength + head.length];
        System.arraycopy(head, 0, encoded, 0, head.length);
        if (dataLength != 0) {
            System.arraycopy(data, 0, encoded, head.length, data.length);
        }
    }

    /**
     * Null and empty arrays both give length 0, so no data bytes follow the length byte.
     */
    public final void setData(byte[] data) {
        dataLength = data == null ? 0 : data.length;
        this.data = data;
        rebuild();
    }

    public final byte[] getEncoded() {
        if (encoded == null) {
            rebuild();
        }
        return encoded;
    }

    public final void enableLongLength() {
        longLength = true;
        rebuild();
    }

    public final boolean isFidoMode() {
        return fidoMode;
    }

    public final byte[] getData() {
        return data;
    }

    public final String getEncodedHex() {
        return BytesUtil.bytesToHexString(getEncoded());
    }

    public abstract boolean expectsResponse();

    public abstract String getName();

    public abstract boolean isSecure();

}
