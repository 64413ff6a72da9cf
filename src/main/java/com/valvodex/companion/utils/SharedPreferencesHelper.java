/*
 * Wraps one private SharedPreferences file of user settings, with a typed getter and setter per
 * key. Reads return a default for each key when nothing was saved. Every write uses apply, so the
 * disk write happens in the background, while later reads already see the new value. Most boolean
 * settings go through getState and saveState, and a few call the preferences directly with the
 * same effect.
 */
package com.valvodex.companion.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

public class SharedPreferencesHelper {
    /**
     * Changing NAME or any key string leaves earlier saved values unreachable, and the getters
     * fall back to their defaults.
     */
    private static final String NAME = "user_operation";
    private static final String KEY_CHECK_NFC = "check nfc";
    private static final String KEY_REQ_BTN_STATE = "req_btn_state";
    private static final String KEY_NFC_WARN_STATE = "nfc_warn_state";
    private static final String KEY_SHOW_ONBOARDING = "show_onboarding";
    private static final String KEY_NFC_DISABLE_SOUND_STATE = "nfc_disable_sound_state";
    private static final String KEY_HIDE_CODE_STATE = "hide_code_state";
    private static final String KEY_FINGERPRINT_ENABLED = "enabled_fingerprint_verification";
    private static final String KEY_THEME_MODE = "theme_mode";
    private static final String KEY_RESET_CACHED_TIME = "reset_cached_time";
    private static final String KEY_ENFORCED_NUM_KEYBOARD = "enforced_num_keyboard";

    private final SharedPreferences sp;

    public SharedPreferencesHelper(Context context) {
        // MODE_PRIVATE keeps the file to this app; helpers built for this name share the same
        // underlying preferences within the process.
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public boolean getCheckNfc() {
        // The NFC check is on until the user turns it off.
        return sp.getBoolean(KEY_CHECK_NFC, true);
    }

    public void setCheckNfc(boolean isChecked) {
        sp.edit().putBoolean(KEY_CHECK_NFC, isChecked).apply();
    }

    public void saveRequirePressState(boolean isChecked) {
        saveState(KEY_REQ_BTN_STATE, isChecked);
    }

    public void setEnforcedNumKeyboard(boolean isChecked) {
        sp.edit().putBoolean(KEY_ENFORCED_NUM_KEYBOARD, isChecked).apply();
    }

    public boolean getEnforcedNumKeyboard() {
        return sp.getBoolean(KEY_ENFORCED_NUM_KEYBOARD, false);
    }

    public void setResetCachedTime(int resetTime) {
        sp.edit().putInt(KEY_RESET_CACHED_TIME, resetTime).apply();
    }

    public int getResetCachedTime() {
        // Returns 5 until a value is saved; no range is checked when saving.
        return sp.getInt(KEY_RESET_CACHED_TIME, 5);
    }

    public void saveThemeMode(int mode) {
        // The int is stored as given and is not checked against the AppCompatDelegate night modes.
        sp.edit().putInt(KEY_THEME_MODE, mode).apply();
    }

    public int getThemeMode() {
        // With no theme mode saved yet, the system's is followed.
        return sp.getInt(KEY_THEME_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    public boolean getRequirePressState() {
        return getState(KEY_REQ_BTN_STATE, false);
    }

    public void saveNFCWarnState(boolean isChecked) {
        saveState(KEY_NFC_WARN_STATE, isChecked);
    }

    public boolean getNFCWarnState() {
        // The NFC warning defaults to shown.
        return getState(KEY_NFC_WARN_STATE, true);
    }

    public boolean getShowOnboarding() {
        // Onboarding shows until it is saved as false.
        return getState(KEY_SHOW_ONBOARDING, true);
    }

    public void saveShowOnboarding(boolean showOnBoarding) {
        saveState(KEY_SHOW_ONBOARDING, showOnBoarding);
    }

    public void saveNFCDisableSoundState(boolean isChecked) {
        saveState(KEY_NFC_DISABLE_SOUND_STATE, isChecked);
    }

    public boolean getNFCDisableSoundState() {
        return getState(KEY_NFC_DISABLE_SOUND_STATE, false);
    }

    public void saveHideCodeState(boolean isChecked) {
        saveState(KEY_HIDE_CODE_STATE, isChecked);
    }

    public boolean getHideCodeState() {
        return getState(KEY_HIDE_CODE_STATE, false);
    }

    /**
     * Reads booleans only; if a key held another type, getBoolean would throw ClassCastException.
     */
    private boolean getState(String key, boolean defaultValue) {
        return sp.getBoolean(key, defaultValue);
    }

    private void saveState(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public void saveFingerprintVerificationEnabled(boolean isChecked) {
        saveState(KEY_FINGERPRINT_ENABLED, isChecked);
    }

    public boolean getFingerprintVerificationEnabled() {
        // Fingerprint verification stays off until it is enabled.
        return getState(KEY_FINGERPRINT_ENABLED, false);
    }
}
