/*
 * Declares a single no-argument callback, onClearData.
 */
package com.valvodex.companion.ui.main;

public interface ClearData {
    void onClearData();
}
