package com.mividex.authenticatorsdk.ctap;

import com.mividex.authenticatorsdk.ESException;

import java.util.Map;

/**
 * Holds one relying-party entry. Key 3 must decode to a map and key 4 to a byte array, or parse
 * fails.
 */
public final class PinTokenResult {

    private Map<String, ?> info;
    private byte[] token;

    private PinTokenResult(byte[] token, Map<String, ?> info) {
        this.token = token;
        this.info = info;
    }

    public static PinTokenResult parse(Map<Integer, ?> decoded) throws ESException {
        try {
            Object info = decoded.get(3);
            Object token = decoded.get(4);

            if (info instanceof Map<?, ?> && token instanceof byte[]) {
                return new PinTokenResult((byte[]) token, (Map) info);
            }
        } catch (Exception ignored) {
        }
        // Reached on wrong types, a missing key or any exception while reading. All of these
        // become ESException(1).
        throw new ESException(ESException.OPERATION_FAILED);
    }

    public final byte[] getToken() {
        return token;
    }

    public final Map<String, ?> getInfo() {
        return info;
    }
}
