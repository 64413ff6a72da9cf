/*
 * Decoded CBOR integer of either sign, stored as a long. Two instances holding the same number are
 * equal, which lets CborMap.get(int) find integer keys.
 */
package com.mividex.authenticatorsdk.cbor.model;

public final class CborInt extends CborValue {
    private final long value;

    public CborInt(long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }

    @Override
    public MajorType getMajorType() {
        // Zero counts as unsigned.
        return value < 0 ? MajorType.NEGATIVE_INTEGER : MajorType.UNSIGNED_INTEGER;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CborInt && ((CborInt) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
