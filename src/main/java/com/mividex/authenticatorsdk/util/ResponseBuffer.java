package com.mividex.authenticatorsdk.util;

import java.io.ByteArrayOutputStream;

/**
 * Collects the data of a response that the key sends in several parts.
 */
public final class ResponseBuffer {
    /**
     * ISO 7816-4 warning "more data available": the key holds more of the response, which the
     * next follow-up command fetches.
     */
    private static final int SW_MORE_DATA = 0x6310;

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * @param rawResponseWithSw a whole response, data followed by the two status bytes
     */
    public static boolean hasMoreData(byte[] rawResponseWithSw) {
        int length = rawResponseWithSw.length;
        return length >= 2
                && BytesUtil.bytesToInt(rawResponseWithSw[length - 2], rawResponseWithSw[length - 1]) == SW_MORE_DATA;
    }

    public void append(byte[] data) {
        buffer.write(data, 0, data.length);
    }

    public byte[] toByteArray() {
        return buffer.toByteArray();
    }
}
