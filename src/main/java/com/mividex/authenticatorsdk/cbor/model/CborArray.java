/*
 * Decoded CBOR array that keeps its elements in read order; getValue returns the stored list, not
 * a copy.
 */
package com.mividex.authenticatorsdk.cbor.model;

import java.util.List;

public final class CborArray extends CborValue {
    private final List<CborValue> value;

    public CborArray(List<CborValue> value) {
        this.value = value;
    }

    public List<CborValue> getValue() {
        return value;
    }

    @Override
    public MajorType getMajorType() {
        return MajorType.ARRAY;
    }

    @Override
    public String toString() {
        // Prints like a Java list, e.g. [1, "a"].
        return value.toString();
    }
}
