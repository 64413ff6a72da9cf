/*
 * Decoded CBOR text string. It does not override equals, so two items with the same text are
 * separate map keys.
 */
package com.mividex.authenticatorsdk.cbor.model;

public final class CborText extends CborValue {
    private final String value;

    public CborText(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public MajorType getMajorType() {
        return MajorType.TEXT_STRING;
    }

    @Override
    public String toString() {
        return '"' + value + '"';
    }
}
