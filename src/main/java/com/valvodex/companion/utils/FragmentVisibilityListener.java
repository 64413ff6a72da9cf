/*
 * Callback pair called on a fragment being shown or hidden.
 */
package com.valvodex.companion.utils;

public interface FragmentVisibilityListener {
    void onVisible();
    void onHidden();
}
