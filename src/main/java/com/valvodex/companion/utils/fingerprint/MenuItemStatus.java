/*
 * Mutable pair of public flags for a menu item, whether it is enabled and its boolean value,
 * printed together by toString.
 */
package com.valvodex.companion.utils.fingerprint;

public class MenuItemStatus {
    public boolean isEnabled;
    public boolean value;

    public MenuItemStatus(boolean isEnabled, boolean value) {
        this.isEnabled = isEnabled;
        this.value = value;
    }

    @Override
    public String toString() {
        return "MenuItemStatus{" +
                "isEnabled=" + isEnabled +
                ", value=" + value +
                '}';
    }
}
