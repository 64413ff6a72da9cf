package com.mividex.authenticatorsdk.cbor.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A CBOR map in the order its entries were read.
 */
public final class CborMap extends CborValue {
    private final Map<CborValue, CborValue> entries = new LinkedHashMap<>();

    public void put(CborValue key, CborValue value) {
        entries.put(key, value);
    }

    public Set<CborValue> keys() {
        return entries.keySet();
    }

    public CborValue get(CborValue key) {
        return entries.get(key);
    }

    /**
     * @return the value under an integer key, or null when the map has none
     */
    public CborValue get(int key) {
        return entries.get(new CborInt(key));
    }

    @Override
    public MajorType getMajorType() {
        return MajorType.MAP;
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
