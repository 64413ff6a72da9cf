/*
 * Decoded CBOR boolean, stored as one of the shared CborSimple constants, so the result of
 * getValue can be compared with == against CborSimple.TRUE.
 */
package com.mividex.authenticatorsdk.cbor.model;

public final class CborBool extends CborValue {
    private final CborSimple value;

    public CborBool(boolean value) {
        this.value = value ? CborSimple.TRUE : CborSimple.FALSE;
    }

    /**
     * @return CborSimple.TRUE or CborSimple.FALSE
     */
    public CborSimple getValue() {
        return value;
    }

    @Override
    public MajorType getMajorType() {
        return MajorType.SIMPLE_VALUE;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
