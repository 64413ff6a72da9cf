/*
 * Keeps the list of disabled entries exactly as passed, storing and returning it without copying.
 */
package com.mividex.authenticatorsdk;

import java.util.List;

public class FIDOKeyConfig {
    private final List<String> disabledList;

    public FIDOKeyConfig(List<String> disabledList) {
        this.disabledList = disabledList;
    }

    public List<String> getDisabledList() {
        return disabledList;
    }
}
