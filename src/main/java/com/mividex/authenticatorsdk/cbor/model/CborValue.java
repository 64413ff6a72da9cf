package com.mividex.authenticatorsdk.cbor.model;

/**
 * One decoded CBOR data item, with the tag that preceded it, if any.
 */
public abstract class CborValue {

    public enum MajorType {
        UNSIGNED_INTEGER,
        NEGATIVE_INTEGER,
        BYTE_STRING,
        TEXT_STRING,
        ARRAY,
        MAP,
        TAG,
        SIMPLE_VALUE
    }

    private Long tag;

    public abstract MajorType getMajorType();

    /**
     * @return the tag number, or null when the item is untagged
     */
    public Long getTag() {
        return tag;
    }

    public void setTag(Long tag) {
        this.tag = tag;
    }
}
