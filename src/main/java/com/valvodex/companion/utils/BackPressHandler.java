/*
 * Single callback for back presses that returns a boolean result.
 */
package com.valvodex.companion.utils;

public interface BackPressHandler {
    boolean onBackPressed();
}
