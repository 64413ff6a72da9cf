/*
 * Copies the user's saved settings into static flags when the process starts, and applies the
 * saved night mode there too. updateSettings later re-reads those flags and calls every registered
 * SettingsChangeListener. The flags and the listener list are shared statics, so any component can
 * read them or register a listener.
 */
package com.valvodex.companion;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.ViewModelStore;

import com.valvodex.companion.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
    public static boolean isNeedNFCWarn;
    public static boolean isHideCodes;
    public static boolean isDisableNFCSound;
    public static boolean isNfc;
    public static boolean isCon;

    public static boolean isNumKeyboardEnforced;
    private final ViewModelStore viewModelStore = new ViewModelStore();
    /**
     * This list is static, so it holds each listener until removeSettingsChangeListener is called.
     * The add method skips null and duplicate entries, so a listener is called at most once per
     * update.
     */
    private static final List<SettingsChangeListener> settingsChangeListeners = new ArrayList<>();

    public interface SettingsChangeListener {
        void onSettingsChange();
    }



    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    /**
     * Runs once per process, from onCreate. It is the only place where the night mode is applied.
     */
    private void init(){
        SharedPreferencesHelper helper=new SharedPreferencesHelper(this);
        isNeedNFCWarn=helper.getNFCWarnState();
        isHideCodes=helper.getHideCodeState();
        isDisableNFCSound=helper.getNFCDisableSoundState();
        isNumKeyboardEnforced=helper.getEnforcedNumKeyboard();
        // The appearance picked in Settings; nothing saved (-1) is MODE_NIGHT_FOLLOW_SYSTEM.
        AppCompatDelegate.setDefaultNightMode(helper.getThemeMode());
    }

    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }

    public static void addSettingsChangeListener(SettingsChangeListener listener) {
        if (listener != null && !settingsChangeListeners.contains(listener)) {
            settingsChangeListeners.add(listener);
        }
    }

    public static void removeSettingsChangeListener(SettingsChangeListener listener) {
        settingsChangeListeners.remove(listener);
    }

    /**
     * Reads the same four flags as init, then calls each listener in the order it was added. It
     * does not apply the night mode again.
     */
    public static void updateSettings(Context context) {
        // update settings... (hide/show codes or set/reset nfc)
        SharedPreferencesHelper helper=new SharedPreferencesHelper(context);
        isNeedNFCWarn=helper.getNFCWarnState();
        isHideCodes=helper.getHideCodeState();
        isDisableNFCSound=helper.getNFCDisableSoundState();
        isNumKeyboardEnforced=helper.getEnforcedNumKeyboard();
        // If a listener adds or removes listeners inside onSettingsChange, this ArrayList loop
        // throws ConcurrentModificationException.
        for (SettingsChangeListener listener : settingsChangeListeners) {
            if (listener != null) {
                listener.onSettingsChange();
            }
        }
    }
}
