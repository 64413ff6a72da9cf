package com.mividex.authenticatorsdk.cbor.model;

/**
 * The simple values of major type 7 that CTAP uses. Each exists once, so they compare with ==.
 */
public final class CborSimple extends CborValue {
    public static final CborSimple FALSE = new CborSimple("false");
    public static final CborSimple TRUE = new CborSimple("true");
    public static final CborSimple NULL = new CborSimple("null");
    public static final CborSimple UNDEFINED = new CborSimple("undefined");

    private final String name;

    private CborSimple(String name) {
        this.name = name;
    }

    @Override
    public MajorType getMajorType() {
        return MajorType.SIMPLE_VALUE;
    }

    @Override
    public void setTag(Long tag) {
        // shared constants carry no tag
    }

    @Override
    public String toString() {
        return name;
    }
}
