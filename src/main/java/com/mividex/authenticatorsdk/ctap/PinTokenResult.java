/*
 * Holds one relying party read from a decoded credential-management response: the rp map at key 3
 * and its ID hash at key 4, built only through parse.
 */
package com.mividex.authenticatorsdk.ctap;

import com.mividex.authenticatorsdk.ESException;

import java.util.Map;

public final class PinTokenResult {

    private Map<String, ?> rp;
    private byte[] rpIdHash;

    private PinTokenResult(byte[] rpIdHash, Map<String, ?> rp) {
        this.rpIdHash = rpIdHash;
        this.rp = rp;
    }

    /**
     * Any missing key, wrong type or exception while reading ends as OPERATION_FAILED. The byte
     * array and map are stored as given, not copied.
     */
    public static PinTokenResult parse(Map<Integer, ?> decoded) throws ESException {
        try {
            Object rp = decoded.get(3);
            Object rpIdHash = decoded.get(4);

            if (rp instanceof Map<?, ?> && rpIdHash instanceof byte[]) {
                return new PinTokenResult((byte[]) rpIdHash, (Map) rp);
            }
        } catch (Exception ignored) {
        }
        throw new ESException(ESException.OPERATION_FAILED);
    }

    public final byte[] getRpIdHash() {
        return rpIdHash;
    }

    public final Map<String, ?> getRp() {
        return rp;
    }
}
