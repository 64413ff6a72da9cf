/*
 * Response whose body starts with one status byte followed by CBOR. getFirstByte reads that
 * status, while getData and decodeItems work only on the bytes after it.
 */
package com.mividex.authenticatorsdk.apdu;

import com.mividex.authenticatorsdk.cbor.CborException;
import com.mividex.authenticatorsdk.cbor.CborUtil;
import com.mividex.authenticatorsdk.cbor.model.CborValue;
import com.mividex.authenticatorsdk.util.ESLog;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CborResponse extends ApduResponse {

    public CborResponse(byte[] responseData) {
        super(responseData);
    }

    public CborResponse(byte[] sw, byte[] data, byte[] responseData) {
        super(sw, data, responseData);
    }

    @Override
    public final byte[] getData() {
        // The leading status byte is dropped. An empty or status-only body gives no data.
        if (super.getData().length > 1) {
            return Arrays.copyOfRange(super.getData(), 1, super.getData().length);
        }
        return new byte[0];
    }

    /**
     * Returns (byte) -1, which reads as 0xFF, when the body is empty.
     */
    public final byte getFirstByte() {
        if (super.getData().length > 0) {
            return super.getData()[0];
        }
        else return (byte) -1;
    }

    /**
     * A CborException is logged and turns into an empty list, so an empty result may mean either
     * no items or a body that could not be decoded.
     */
    public final List<CborValue> decodeItems() {
        try {
            return new CborUtil(new ByteArrayInputStream(getData())).decode();
        } catch (CborException e) {
            ESLog.e("ESFidoRes", e.getMessage());
            return new ArrayList<>();
        }
    }

    @Override
    public final String toString() {
        return "ESFCborResponse{" +
                "} " + super.toString();
    }
}
