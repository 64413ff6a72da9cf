/*
 * Stores three boolean user flags in a private preferences file, each under its own key. Each
 * getter supplies its own default when the key has never been written.
 */
package com.valvodex.companion;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {
    private final static String NAME = "user_operation";
    private final static String KEY_REQ_BTN_STATE = "req_btn_state";
    private final static String KEY_NFC_WARN_STATE = "nfc_warn_state";
    private final static String KEY_HIDE_CODE_STATE = "hide_code_state";

    private SharedPreferences sp;

    public SharedPreferencesHelper(Context context) {
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public void saveRequirePressState(boolean state) {
        saveState(KEY_REQ_BTN_STATE, state);
    }

    public boolean getRequirePressState() {
        return getState(KEY_REQ_BTN_STATE, false);
    }

    public void saveNFCWarnState(boolean state) {
        saveState(KEY_NFC_WARN_STATE, state);
    }

    public boolean getNFCWarnState() {
        // Unlike the other two flags, the NFC warning defaults to on until it is first saved.
        return getState(KEY_NFC_WARN_STATE, true);
    }

    public void saveHideCodeState(boolean state) {
        saveState(KEY_HIDE_CODE_STATE, state);
    }

    public boolean getHideCodeState() {
        return getState(KEY_HIDE_CODE_STATE, false);
    }

    private boolean getState(String key, boolean defaultValue) {
        return sp.getBoolean(key, defaultValue);
    }

    private void saveState(String key, boolean state) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously,
        // without reporting whether the write succeeded.
        sp.edit().putBoolean(key, state).apply();
    }
}
