/*
 * Decoded CBOR byte string; getBytes and getValue both return the stored array, not a copy, so
 * writing to it changes this item.
 */
package com.mividex.authenticatorsdk.cbor.model;

import com.mividex.authenticatorsdk.util.BytesUtil;

public final class CborBytes extends CborValue {
    private final byte[] value;

    public CborBytes(byte[] value) {
        this.value = value;
    }

    public byte[] getBytes() {
        return value;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public MajorType getMajorType() {
        return MajorType.BYTE_STRING;
    }

    @Override
    public String toString() {
        // Prints as upper-case hex, e.g. h'0A1B'.
        return "h'" + BytesUtil.bytesToHexString(value) + "'";
    }
}
