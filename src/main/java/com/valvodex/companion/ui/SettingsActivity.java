/*
 * Hosts the settings screen for a companion app to a hardware security key: local preferences,
 * theme, the reset-cache timer, and operations that act on the key itself (OTP reset, FIDO reset,
 * HID keyboard on/off, always-UV). Local toggles are saved through SharedPreferencesHelper and
 * mirrored into static MyApplication fields. Key operations run through executeAsyncTask and
 * report back through runOnUiThread. If no key is connected, the request is parked in a waiting
 * field, a connection snackbar is shown and the controls are disabled. onConnected later replays
 * each parked request, and the snackbar's action clears it again. On exit the result code tells
 * the caller whether the hide-codes setting changed or a key should be added.
 */
package com.valvodex.companion.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.NfcConfiguration;
import com.mividex.authenticatorsdk.transport.TransportType;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.valvodex.companion.MyApplication;
import com.valvodex.companion.R;
import com.valvodex.companion.dialog.ChangePinDialogFragment;
import com.valvodex.companion.dialog.ItemPickerBottomSheetDialog;
import com.valvodex.companion.utils.SharedPreferencesHelper;
import com.valvodex.companion.utils.Util;
import com.valvodex.companion.viewmodel.SharedViewModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Result code returned to the caller when the add icon is tapped; back(true) sets it last, so
     * it overrides RESULT_OK or RESULT_CANCELED.
     */
    public static final int RESULT_CODE_ADD_KEY = 17;

    private View vReset, vResetFido, vHidKeyboard, vAlwaysUv, vChangeTheme;
    private TextView tChangeTheme, tCachedTime;
    private ToggleButton tbFingerprintVerification, cbNFCWarn, cbHideCode, cbNFCSounds, cbEnforcedNumKeyboard, cbCheckNfc;
    private MaterialButton btnClearCache, btnMinusTime, btnAddTime;
    private final static String WEB_SITE_PRIVACY = "https://www.company.example/page/privacy";

    /**
     * Both start from MyApplication.isHideCodes; only currentHideCodeState follows the toggle, so
     * a difference on exit means the caller must refresh its code display.
     */
    private boolean originalHideCodeState, currentHideCodeState;
    /**
     * Pending key operations waiting for a connection; onConnected checks them and replays each
     * one.
     */
    private boolean waitingReset, waitingResetFido, waitingReadConfig;
    /**
     * Null means nothing is pending; a non-null value is the argument to replay once a key
     * connects.
     */
    private Boolean waitingDisableKB = null;
    private Boolean waitingToggleUv = null;
    private Boolean waitingAskPassword = null;
    /**
     * PIN kept alongside waitingToggleUv so the deferred toggleAlwaysUv call can use it;
     * onConnected clears it after the replay.
     */
    private String alwaysUvPin = null;
    private SharedPreferencesHelper spHelper;
    private SharedViewModel sharedViewModel;
    /**
     * Kept after the create-PIN dialog is shown so onConnected can forward later connections to
     * it.
     */
    private ChangePinDialogFragment changePinDialogFragment = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SharedViewModel comes from the application's ViewModelStore, not the activity's, so
        // it is the same instance other screens get from that store.
        MyApplication application = (MyApplication) getApplication();
        ViewModelProvider.Factory factory = new ViewModelProvider.AndroidViewModelFactory(application);

        ViewModelProvider provider = new ViewModelProvider(application.getViewModelStore(), factory);
        sharedViewModel = provider.get(SharedViewModel.class);

        // spHelper must exist before initSettingsView, which reads the saved time, theme and
        // toggle states from it.
        spHelper = new SharedPreferencesHelper(this);
        initSettingsView();

        findViewById(R.id.iv_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back(false);
            }
        });

        findViewById(R.id.iv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CODE_ADD_KEY);
                back(true);
            }
        });

        // Sets the HID row's state from the transport already in use when the screen opens;
        // onConnected and onDisconnected update it later.
        setupHidKeyboardView(esFIDOKey.getTransportType());

    }


    private void initSettingsView() {
        setContent(R.layout.content_settings);

        // An empty click listener makes the view clickable, so taps on it are consumed and do not
        // reach anything behind it.
        findViewById(R.id.viewk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        ((TextView)findViewById(R.id.about_text)).setText("Token2 Companion App 2.3.46");

        // The value at open is kept as the baseline that isHideCodeSettingsChanged compares
        // against.
        currentHideCodeState = originalHideCodeState = MyApplication.isHideCodes;
        btnClearCache = findViewById(R.id.btn_clear_now);
        btnMinusTime = findViewById(R.id.btn_minus_time);
        btnAddTime = findViewById(R.id.btn_add_time);
        tCachedTime = findViewById(R.id.tv_time);
        tCachedTime.setText(spHelper.getResetCachedTime() + " min");

        vChangeTheme = findViewById(R.id.ll_change_theme);
        tChangeTheme = findViewById(R.id.tv_change_theme);
        tChangeTheme.setText(getThemeModeString());

        vReset = findViewById(R.id.ll_reset_otp);
        vResetFido = findViewById(R.id.ll_reset_fido);
        tbFingerprintVerification = findViewById(R.id.tb_fp_verification);
        tbFingerprintVerification.setChecked(spHelper.getFingerprintVerificationEnabled());
        cbNFCWarn = findViewById(R.id.tb_nfc_warning);
        cbNFCSounds = findViewById(R.id.tb_nfc_silence);
        cbHideCode = findViewById(R.id.tb_hide_codes);
        cbEnforcedNumKeyboard = findViewById(R.id.tb_num_keyboard);
        cbCheckNfc = findViewById(R.id.tb_cjech_nfc);
        vHidKeyboard = findViewById(R.id.ll_hid_keyboard);
        vAlwaysUv = findViewById(R.id.ll_always_uv);
        
        // For these toggles the listener is attached before setChecked. If restoring the saved
        // state changes a button, onCheckedChanged fires and writes the same value back. The
        // NFC-sound toggle then also re-registers the key listener.
        cbNFCWarn.setOnCheckedChangeListener(this);
        cbNFCWarn.setChecked(MyApplication.isNeedNFCWarn);
        cbEnforcedNumKeyboard.setOnCheckedChangeListener(this);
        cbEnforcedNumKeyboard.setChecked(MyApplication.isNumKeyboardEnforced);
        cbHideCode.setOnCheckedChangeListener(this);
        cbHideCode.setChecked(originalHideCodeState);
        cbNFCSounds.setOnCheckedChangeListener(this);
        cbNFCSounds.setChecked(MyApplication.isDisableNFCSound);
        // This one is checked before its listener is attached, so restoring the state triggers no
        // callback.
        cbCheckNfc.setChecked(spHelper.getCheckNfc());
        cbCheckNfc.setOnCheckedChangeListener(this);

        btnClearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(SettingsActivity.this, "Cleared cache!", Toast.LENGTH_SHORT).show();
                // Only the action string is posted here; whatever observes the shared view model
                // does the actual clearing.
                sharedViewModel.setSettingsAction("clear_now");
            }
        });

        vReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickReset();
            }
        });
        vResetFido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFidoReset();
            }
        });
        // Uses a click listener, not the checked-change callback. onToggleFingerprintVerification
        // flips the stored value and then sets the button to match it.
        tbFingerprintVerification.setOnClickListener((v) -> {
            onToggleFingerprintVerification();
        });
        vHidKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickKeyboardSettings();
            }
        });
        vAlwaysUv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAlwaysUv();
            }
        });
        vChangeTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeThemeDialog(tChangeTheme);
            }
        });
        btnMinusTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps are always plus or minus one from the stored value. setNewTime rejects the
                // results 0 and 1000.
                int time = spHelper.getResetCachedTime();
                setNewTime(time - 1);
            }
        });
        btnAddTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int time = spHelper.getResetCachedTime();
                setNewTime(time + 1);
            }
        });
    }

    /**
     * Stored minutes stay within 1 to 999 if they start there. For example, 1 minus one gives 0,
     * which is ignored, and 999 plus one gives 1000, which is also ignored.
     */
    private void setNewTime(int time) {
        if (time != 0 && time != 1000) {
            spHelper.setResetCachedTime(time);
            tCachedTime.setText(time + " min");
        }
    }

    /**
     * Saved first so getThemeModeString shows the new mode next time, then applied app-wide
     * through AppCompatDelegate.
     */
    public void changeTheme(int theme) {
        spHelper.saveThemeMode(theme);
        AppCompatDelegate.setDefaultNightMode(theme);
    }

    /**
     * Any stored mode other than NO or YES, including follow-system, is shown as "System".
     */
    public String getThemeModeString() {
        int themeMode = spHelper.getThemeMode();
        switch (themeMode) {
            case AppCompatDelegate.MODE_NIGHT_NO: return "Light";
            case AppCompatDelegate.MODE_NIGHT_YES: return "Dark";
            default: return "System";
        }
    }

    /**
     * The picker starts on the label currently shown in btn. The picked label must match one of
     * the three strings below to change the theme.
     */
    private void showChangeThemeDialog(TextView btn) {
        new ItemPickerBottomSheetDialog(
                ItemPickerBottomSheetDialog.ItemPickerType.THEME,
                btn.getText().toString(),
                new ItemPickerBottomSheetDialog.ItemPickerClickListener() {

                    @Override
                    public void onItemPicked(String item) {
                        switch (item) {
                            case "Light":
                                // Always light
                                changeTheme(AppCompatDelegate.MODE_NIGHT_NO);
                                break;
                            case "Dark":
                                // Always dark
                                changeTheme(AppCompatDelegate.MODE_NIGHT_YES);
                                break;
                            case "System":
                                // Follow the system
                                changeTheme(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                                break;
                        }
                        // The label is set even when the item matches no case, in which case the
                        // theme is left as it was.
                        btn.setText(item);
                    }
                })
                .show(getSupportFragmentManager(), "ItemPickerBottomSheetDialog");
    }



    private boolean isHideCodeSettingsChanged() {
        return originalHideCodeState != currentHideCodeState;
    }

    /**
     * Posted to the UI thread because the async key tasks call it from a background thread. It
     * covers the reset rows, fingerprint, HID and the hide-code and NFC toggles.
     */
    private void setSettingsEnabled(boolean enabled) {
        runOnUiThread(() -> {
            vReset.setEnabled(enabled);
            vResetFido.setEnabled(enabled);
            tbFingerprintVerification.setEnabled(enabled);
            vHidKeyboard.setEnabled(enabled);
            cbHideCode.setEnabled(enabled);
            cbNFCWarn.setEnabled(enabled);
            cbNFCSounds.setEnabled(enabled);
        });
    }

    @Override
    public void onBackPressed() {
        back(false);
    }

    /**
     * RESULT_OK signals a hide-codes change and RESULT_CANCELED signals none. An add-key request
     * replaces either with RESULT_CODE_ADD_KEY.
     */
    private void back(boolean isAddKey) {
        if (isHideCodeSettingsChanged())
            setResult(RESULT_OK);
        else setResult(RESULT_CANCELED);

        if (isAddKey) {
            setResult(RESULT_CODE_ADD_KEY);
        }
        finish();
        // Passing 0, 0 turns off the exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onConnected(TransportType transportType) {
        setupHidKeyboardView(transportType);

        // A pending OTP reset is replayed only on a non-USB connection. waitingReset is not
        // cleared here; reset() clears it when its task ends.
        if (waitingReset && transportType != TransportType.USB) {
            reset();
        }
        // Each flag is cleared before its operation starts, so the same request is not replayed
        // again on a later connection.
        if (waitingResetFido) {
            waitingResetFido = false;
            resetFido();
        }
        if (waitingReadConfig) {
            waitingReadConfig = false;
            readKeyConfig();
        }
        if (waitingDisableKB != null) {
            boolean enable = waitingDisableKB;
            waitingDisableKB = null;
            disableAsKB(enable);
        }
        if (waitingToggleUv != null) {
            boolean enable = waitingToggleUv;
            waitingToggleUv = null;
            toggleAlwaysUv(enable, alwaysUvPin);
            alwaysUvPin = null;
        }
        // askUserPassword runs before the flag is cleared, so it receives the stored value.
        if (waitingAskPassword != null) {
            askUserPassword(waitingAskPassword);
            waitingAskPassword = null;
        }
        if (changePinDialogFragment != null) {
            changePinDialogFragment.onConnected();
        }
    }

    /**
     * HID keyboard settings are offered only over USB. Any other transport, or null after a
     * disconnect, greys the row out at half opacity.
     */
    private void setupHidKeyboardView(TransportType transportType) {
        if (transportType == TransportType.USB) {
            vHidKeyboard.setEnabled(true);
            vHidKeyboard.setAlpha(1.0f);
        } else {
            vHidKeyboard.setEnabled(false);
            vHidKeyboard.setAlpha(0.5f);
        }
    }

    @Override
    public void onDisconnected() {
        // Null is not USB, so the HID row is disabled; the view model's clear value tells
        // observers the key is gone.
        setupHidKeyboardView(null);
        sharedViewModel.clear.setValue("clear");
        MyApplication.isCon = false;
    }

    @Override
    public void onFidoKeyInUSB() {
        super.onFidoKeyInUSB();

        // Records a USB connection in the global flags: not NFC, and connected.
        MyApplication.isNfc = false;
        MyApplication.isCon = true;
    }

    private void onClickReset() {
        Util.createResetOtpDialog(this, new Util.ConfirmListener() {
            @Override
            public void onConfirm(String input) {
                // The dialog's typed text must be exactly "confirm". Anything else, including
                // null, closes the dialog without resetting.
                if (Objects.equals(input, "confirm")) {
                    if (esFIDOKey.isConnected()) {
                        reset();
                    } else {
                        // Without a key, the reset is parked and the controls are locked. The
                        // snackbar's action undoes both.
                        waitingReset = true;
                        showConnectionSnackBar(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                waitingReset = false;
                                setSettingsEnabled(true);
                            }
                        });
                        setSettingsEnabled(false);
                    }
                }
            }
        }).show();
    }

    /**
     * The OTP reset runs on a background task with the controls disabled. On success a dialog is
     * posted to the UI thread, and errors go to handleESException.
     */
    private void reset() {
       setSettingsEnabled(false);

        executeAsyncTask(new Runnable() {
            @Override
            public void run() {
                try {
                    esFIDOKey.resetOTP(SettingsActivity.this);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Util.createSuccessDialog(SettingsActivity.this).show();
                        }
                    });

                } catch (ESException e) {
                    handleESException(e);
                }
               // These run after both success and failure: controls come back, the snackbar goes,
               // and the pending flag is cleared.
               setSettingsEnabled(true);
                dismissSnackBar();
                waitingReset = false;
            }
        });
    }



    /**
     * Same flow as reset(), but the FIDO reset can also ask for the key to be power-cycled.
     */
    private void resetFido() {
        setSettingsEnabled(false);

        executeAsyncTask(new Runnable() {
            @Override
            public void run() {
                try {
                    esFIDOKey.resetFido();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Util.createSuccessDialog(SettingsActivity.this).show();
                        }
                    });

                } catch (ESException e) {
                    // the key must be re-inserted or tapped again before it accepts the reset
                    if (e.getErrorCode() == ESException.REQUIRE_POWER_CYCLE) {
                        // On a power-cycle error the reset is parked and the method returns early.
                        // Controls stay disabled until the key reconnects, where onConnected
                        // retries, or the snackbar is cancelled.
                        waitingResetFido = true;
                        showReinsertAndTapSnackBar(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                waitingResetFido = false;
                                setSettingsEnabled(true);
                            }
                        });
                        return;
                    }

                    handleESException(e);
                }

                dismissSnackBar();
                setSettingsEnabled(true);
            }
        });
    }

    /**
     * Opens the privacy page in whatever app handles ACTION_VIEW for that URI.
     */
    private void onCLickUserAgreement() {
        Uri uri = Uri.parse(WEB_SITE_PRIVACY);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Each case saves the preference and, where one exists, updates the matching MyApplication
        // field so other screens see the change at once.
        switch (compoundButton.getId()) {

            case R.id.tb_nfc_warning:
                spHelper.saveNFCWarnState(isChecked);
                MyApplication.isNeedNFCWarn = isChecked;
                break;

            case R.id.tb_hide_codes:
                spHelper.saveHideCodeState(isChecked);
                currentHideCodeState = isChecked;
                MyApplication.isHideCodes = isChecked;
                break;

            case R.id.tb_nfc_silence:
                spHelper.saveNFCDisableSoundState(isChecked);
                MyApplication.isDisableNFCSound = isChecked;
                try {
                    // Re-registers this activity as key listener with a new NfcConfiguration so
                    // the sound setting takes effect. A failure is shown in an error dialog with
                    // no follow-up action.
                    esFIDOKey.addFidoKeyListener(this, this, new NfcConfiguration(MyApplication.isDisableNFCSound));
                } catch (ESException e) {
                    Util.createErrorDialog(this, e.getMessage(), new Util.ConfirmListener() {
                        @Override
                        public void onConfirm(String input) {
                        }
                    }).show();
                }
                break;

            case R.id.tb_cjech_nfc:
                spHelper.setCheckNfc(isChecked);
                break;

            case R.id.tb_num_keyboard:
                spHelper.setEnforcedNumKeyboard(isChecked);
                MyApplication.isNumKeyboardEnforced = isChecked;
                break;
        }
    }

    /**
     * Back leads to back(false). The method returns true for every key code, so every key press is
     * reported as handled here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(false);
        }
        return true;
    }

    private void onClickFidoReset() {
        Util.createResetFidoDialog(SettingsActivity.this, new Util.ConfirmListener() {
            @Override
            public void onConfirm(String input) {
                // Typed text must equal "confirm" before the FIDO reset goes ahead or is parked
                // for a connection.
                if(input.equals("confirm")){
                    if (esFIDOKey.isConnected())
                        resetFido();
                    else {
                        waitingResetFido = true;
                        showConnectionSnackBar(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                waitingResetFido = false;
                                setSettingsEnabled(true);
                            }
                        });
                        setSettingsEnabled(false);
                    }
                }
            }
        }).show();
    }

    /**
     * The new state comes from the stored value, not from the button, and the button is then set
     * to it. Each tap flips the stored preference once.
     */
    private void onToggleFingerprintVerification() {
        boolean enabled = !spHelper.getFingerprintVerificationEnabled();
        spHelper.saveFingerprintVerificationEnabled(enabled);
        tbFingerprintVerification.setChecked(enabled);
    }

    /**
     * isDisable true turns the key's keyboard interface off. The config sent is the nested map
     * {PROTOCOL_DISABLE_SETTINGS: {KEYBOARD: isDisable}}.
     */
    private void disableAsKB(boolean isDisable) {
        executeAsyncTask(new Runnable() {
            @Override
            public void run() {
                Map<String, Boolean> disabledSettings = new HashMap<>();
                disabledSettings.put("KEYBOARD", isDisable);
                Map<String, Object> fidoConfig = new HashMap<>();
                fidoConfig.put("PROTOCOL_DISABLE_SETTINGS", disabledSettings);

                try {
                    esFIDOKey.setKeyConfig(fidoConfig);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toast("Success");
                        }
                    });

                } catch (ESException e) {
                   handleESException(e);
                }
                // Controls are re-enabled and the snackbar dismissed whether setKeyConfig
                // succeeded or not.
                setSettingsEnabled(true);
                dismissSnackBar();
            }
        });
    }

    /**
     * The key only offers a toggle, not a set, so the current alwaysUv option is read first to
     * reach the requested state.
     */
    private void toggleAlwaysUv(boolean enable, String clientPin) {
        executeAsyncTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing alwaysUv option yields null, which Boolean.TRUE.equals treats as
                    // off. For example, enable true with null on the key calls toggleAlwaysUv, and
                    // enable false with null does nothing.
                    Boolean keyAlwaysUvEnabled = (Boolean) esFIDOKey.readFidoInfo().getOptions().get("alwaysUv");

                    // only toggle when the key's current state differs from the requested one
                    if (enable != Boolean.TRUE.equals(keyAlwaysUvEnabled)) {
                        esFIDOKey.toggleAlwaysUv(clientPin);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Util.createSuccessDialog(SettingsActivity.this).show();
                        }
                    });

                } catch (ESException e) {
                    handleESException(e);
                }
                setSettingsEnabled(true);
                dismissSnackBar();
            }
        });
    }

    /**
     * Reads the key's disabled-protocol list and shows a dialog that offers the opposite of the
     * current HID state.
     */
    private void readKeyConfig() {
        updateLoadingState(true);

        executeAsyncTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // HID counts as disabled only when "KEYBOARD" is in the key's disabled list.
                    boolean isDisableHid = esFIDOKey.readKeyConfig().getDisabledList().contains("KEYBOARD");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new MaterialAlertDialogBuilder(SettingsActivity.this)
                                    .setPositiveButton(isDisableHid ? "Enable" : "Disable", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (esFIDOKey.isConnected()) {
                                                // If HID is disabled, the button reads "Enable" and
                                                // passes false, meaning do not disable. If the key
                                                // dropped in the meantime, the request is parked in
                                                // waitingDisableKB.
                                                disableAsKB(!isDisableHid);
                                            } else {
                                                waitingDisableKB = !isDisableHid;
                                                showConnectionSnackBar(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        waitingDisableKB = null;
                                                        setSettingsEnabled(true);
                                                    }
                                                });
                                                setSettingsEnabled(false);
                                            }
                                        }
                                    })
                                    .setBackground(ContextCompat.getDrawable(SettingsActivity.this, R.drawable.shape_dialog))
                                    .setNegativeButton(R.string.reset_negative_btn, null)
                                    .setMessage("HID(Keyboard) current status:" + (isDisableHid ? "Disabled" : "Enabled"))
                                    .setCancelable(false)
                                    .show();
                        }
                    });
                } catch (ESException e) {
                    e.printStackTrace();
                    handleESException(e);
                } finally {
                    // Runs after the dialog has been posted and on errors too, so the loading
                    // state never stays on.
                    updateLoadingState(false);
                    dismissSnackBar();
                }
            }
        });

    }

    private void onClickAlwaysUv() {
        Util.createAlwaysUvDialog(SettingsActivity.this, new Util.SwitchConfirmListener() {
            @Override
            public void onConfirm(Boolean check) {
                // A connected key goes straight to PIN handling; otherwise the inverted flag waits
                // in waitingAskPassword.
                if (esFIDOKey.isConnected()) {
                    // The flag is inverted twice before it is used. check == true gives
                    // disable == false, and tryToggleUv then calls toggleAlwaysUv(true, pin).
                    askUserPassword(!check);
                } else {
                    waitingAskPassword = !check;
                    showConnectionSnackBar(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            waitingAskPassword = null;
                            setSettingsEnabled(true);
                        }
                    });
                    setSettingsEnabled(false);
                }
            }
        }).show();
    }

    /**
     * Clears the connection snackbar and unlocks the controls first, since this can be the replay
     * of a parked request. It then asks for a PIN, which toggleAlwaysUv needs.
     */
    private void askUserPassword(boolean disable) {
        dismissSnackBar();
        setSettingsEnabled(true);
        try {
            // The clientPin option must be exactly Boolean.TRUE. A missing or false option leads
            // to the create-PIN path.
            boolean keyClientPinSet = Objects.equals(esFIDOKey.readFidoInfo().getOptions().get("clientPin"), Boolean.TRUE);

            if (keyClientPinSet) {
                // The entered PIN goes to tryToggleUv along with the flag; the cancel callback
                // does nothing.
                Util.createPinEnterDialog(SettingsActivity.this, "", "", 0, (String s) -> {
                    tryToggleUv(disable, s);
                }, () -> {
                }).show();
            } else {
                // no PIN on the key yet, so one has to be created first
                changePinDialogFragment = new ChangePinDialogFragment(esFIDOKey, false, (String s) -> {
                    tryToggleUv(disable, s);
                });
                changePinDialogFragment.show(getSupportFragmentManager(), "CreatePin");
            }
        } catch (ESException e) {
            handleESException(e);
        }
    }

    /**
     * Inverts disable back to enable, so onClickAlwaysUv with check true reaches
     * toggleAlwaysUv(true, pin). Without a connection, the pin and flag are parked for
     * onConnected.
     */
    private void tryToggleUv(boolean disable, String pin) {
        if (esFIDOKey.isConnected()) {
            toggleAlwaysUv(!disable, pin);
        } else {
            alwaysUvPin = pin;
            waitingToggleUv = !disable;
            showConnectionSnackBar(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    waitingToggleUv = null;
                    setSettingsEnabled(true);
                }
            });
            setSettingsEnabled(false);
        }
    }

    /**
     * The dialog reports the wanted enabled state. It is inverted because disableAsKB takes a
     * disable flag, so enabled true sends KEYBOARD false.
     */
    private void onClickKeyboardSettings() {
        Util.createHidKeyboardDialog(SettingsActivity.this, new Util.SwitchConfirmListener() {
            @Override
            public void onConfirm(Boolean enabled) {
                if (esFIDOKey.isConnected()) {
                    disableAsKB(!enabled);
                } else {
                    // Parked as a disable flag; onConnected passes it unchanged to disableAsKB.
                    waitingDisableKB = !enabled;
                    showConnectionSnackBar(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            waitingDisableKB = null;
                            setSettingsEnabled(true);
                        }
                    });
                    setSettingsEnabled(false);
                }
            }
        }).show();
    }
}
