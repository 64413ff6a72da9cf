/*
 * Runs the settings screen, which swaps between the settings layout and a PDF agreement viewer
 * inside one activity, using the toolbar title to tell which one is showing. The hide-codes and
 * NFC-warning checkboxes persist through SharedPreferencesHelper and also update the static flags
 * in MyApplication. Leaving the screen returns RESULT_OK only when the hide-codes value differs
 * from the one read at creation. An OTP reset is confirmed by dialog and then runs on a background
 * task. If no key is connected, the reset waits for a non-USB connection. Network time flows from
 * init to onInitFinish, then to requestTime and listenTimeChange, which feed the drift check in
 * onRequestTime and the clock text in onTimeChange.
 */
package com.valvodex.companion;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.transport.TransportType;
import com.github.barteksc.pdfviewer.PDFView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Implements both listener interfaces, so this one instance receives both the checkbox callbacks
 * and the NTP callbacks.
 */
public class SettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, NTPServer.NTPListener {
    private SharedPreferencesHelper spHelper;
    /**
     * Created with the activity. Its listener is attached in initInternetTime, and its time
     * listening is cancelled in onDestroy.
     */
    private NTPServer ntpServer = new NTPServer();
    private TextView tvNetTime;
    private TextView tvNetTimeTips;
    private View vReset;
    private View vTermsOfUse;
    private CheckBox cbNFCWarn;
    private CheckBox cbHideCode;
    private PDFView pdfView;

    /**
     * Follows the hide-codes checkbox, so leaving the screen can compare it against the value
     * captured at creation.
     */
    private boolean currentHideCodeState;
    private boolean originalHideCodeState;
    /**
     * Set when a reset was confirmed with no key connected. It is cleared by the snackbar action
     * or once reset finishes.
     */
    private boolean waitingReset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops screenshots of this window and hides its contents in the recent-apps
        // preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        spHelper = new SharedPreferencesHelper(this);
        // Taken once here: initSettingsView runs again on the way back from the agreement.
        originalHideCodeState = MyApplication.isHideCodes;
        currentHideCodeState = originalHideCodeState;
        // The view lookup must run before NTP setup, because the NTP callbacks write to tvNetTime
        // and tvNetTimeTips, which are found here.
        initSettingsView();
        initInternetTime();
    }

    private void initSettingsView() {
        // setContent replaces the whole content, so every view field and listener below is looked
        // up and attached again each time this runs.
        setContent(R.layout.content_settings);
        toolbar.setTitle(getResources().getString(R.string.label_settings));
        setNavigationIcon(R.drawable.ic_navigate_before_white_24dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        tvNetTime = (TextView) findViewById(R.id.tv_internet_time);
        tvNetTimeTips = (TextView) findViewById(R.id.tv_internet_time_tips);
        vReset = findViewById(R.id.ll_reset_btn);
        vTermsOfUse = findViewById(R.id.btn_agreement);
        cbNFCWarn = (CheckBox) findViewById(R.id.cb_nfc_warning);
        cbHideCode = (CheckBox) findViewById(R.id.cb_hide_codes);

        // The listener is attached before setChecked, so restoring a value that differs from the
        // inflated default fires onCheckedChanged, which re-saves that same value.
        cbNFCWarn.setOnCheckedChangeListener(this);
        cbNFCWarn.setChecked(MyApplication.isNeedNFCWarn);
        cbHideCode.setOnCheckedChangeListener(this);
        cbHideCode.setChecked(currentHideCodeState);
    }

    private void initPDFView() {
        setContent(R.layout.content_pdf);
        pdfView = (PDFView) findViewById(R.id.pdf_view);
        toolbar.setTitle(getResources().getString(R.string.text_support_agreement));
        setNavigationIcon(R.drawable.ic_navigate_before_white_24dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigating back from the PDF rebuilds the settings layout instead of finishing
                // the activity.
                initSettingsView();
            }
        });
    }

    /**
     * Compares only the end states. For example, toggling from false to true and back to false
     * counts as unchanged.
     */
    private boolean isHideCodeSettingsChanged() {
        return originalHideCodeState != currentHideCodeState;
    }

    private void setSettingsEnabled(final boolean enabled) {
        // Posted to the UI thread because it is also called from the background reset task.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vTermsOfUse.setEnabled(enabled);
                vReset.setEnabled(enabled);
                cbHideCode.setEnabled(enabled);
                cbNFCWarn.setEnabled(enabled);
            }
        });
    }

    private void back() {
        if(isHideCodeSettingsChanged()) {
            // RESULT_OK tells the caller that the hide-codes setting changed. Otherwise it gets
            // RESULT_CANCELED.
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void initInternetTime() {
        ntpServer.setNTPListener(this);
        ntpServer.init(getApplicationContext());
    }

    @Override
    public void onConnected(TransportType type) {
        // Only a non-USB connection triggers the pending reset. A USB connection leaves
        // waitingReset set.
        if(waitingReset && type != TransportType.USB) {
            reset();
        }
    }

    @Override
    public void onDisconnected() {

    }

    public void onClickReset(View v) {
        new AlertDialog
                .Builder(this)
                .setPositiveButton(R.string.reset_positive_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(esFIDOKey.isConnected()) {
                            // With a key already connected, the reset starts at once. Otherwise it
                            // waits for onConnected.
                            reset();
                        } else {
                            waitingReset = true;
                            showConnectionSnackBar(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The snackbar action abandons the pending reset and
                                    // re-enables the controls.
                                    waitingReset = false;
                                    setSettingsEnabled(true);
                                }
                            });
                            // The controls stay disabled while waiting, so neither a second reset
                            // nor a setting change can start meanwhile.
                            setSettingsEnabled(false);
                        }
                    }
                })
                .setNegativeButton(R.string.reset_negative_btn, null)
                .setMessage(R.string.reset_message)
                .setCancelable(false)
                .show();
    }

    private void reset() {
        // Disables the controls before the task starts. The lines after try/catch run on both
        // success and failure, so they re-enable the controls and clear the wait.
        setSettingsEnabled(false);
        executeAsyncTask(new Runnable() {
            @Override
            public void run() {
                try {
                    esFIDOKey.resetOTP(SettingsActivity.this);
                    showToast(getString(R.string.tips_reset_success), Toast.LENGTH_SHORT);
                } catch (ESException e) {
                    // On failure the exception goes to handleESException and no success toast is
                    // shown.
                    handleESException(e);
                }
                setSettingsEnabled(true);
                dismissSnackBar();
                waitingReset = false;
            }
        });
    }

    public void onCLickUserAgreement(View v) {
        initPDFView();
        // Loads the bundled PDF asset with swiping enabled, opening at page index 1.
        pdfView.fromAsset("User Service Agreement & Privacy Policy.pdf").defaultPage(1).enableSwipe(true).load();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Dispatches by view ID. Each branch saves to preferences first and then updates the
        // in-memory values.
        switch (buttonView.getId()) {
            case R.id.cb_hide_codes:
                spHelper.saveHideCodeState(isChecked);
                currentHideCodeState = isChecked;
                // The static flag makes the new value visible to the rest of the app right away,
                // without rereading preferences.
                MyApplication.isHideCodes = isChecked;

                break;
            case R.id.cb_nfc_warning:
                spHelper.saveNFCWarnState(isChecked);
                MyApplication.isNeedNFCWarn = isChecked;
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The toolbar title shows which layout is current. On the settings title, back()
            // finishes with a result. Otherwise the settings layout is restored.
            if (toolbar.getTitle().equals(getResources().getString(R.string.label_settings))) {
                back();
            } else {
                initSettingsView();
            }
            // Returning true consumes the back key, so the default finish does not also run.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the time-change listener so it no longer updates views after the activity is gone.
        ntpServer.cancelTimeChangeListening();
    }

    @Override
    public void onInitFinish(boolean success) {
        if(success) {
            // Only after a successful init does it fetch the network time and start time-change
            // updates.
            ntpServer.requestTime();
            ntpServer.listenTimeChange(1);
        } else {
            // On a failed init, the failure text replaces the time and the drift tip is hidden.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvNetTime.setText(getString(R.string.text_failed_internet_time));
                    tvNetTimeTips.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onRequestTime(Date date) {
        Date localTime = new Date();
        // Absolute difference in milliseconds. For example, local 10:00:45 against network
        // 10:00:00 gives 45000, which is above 30000, so the warning shows.
        final long offset = localTime.getTime() > date.getTime() ?
                localTime.getTime() - date.getTime() : date.getTime() - localTime.getTime();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Warn when the local clock is more than 30 seconds off the network time
                if(offset > 30 * 1000) {
                    tvNetTime.setTextColor(Color.RED);
                    tvNetTimeTips.setTextColor(Color.RED);
                    tvNetTimeTips.setVisibility(View.VISIBLE);

                } else {
                    // Within tolerance, the time text turns black and the tip is hidden. The tip's
                    // own color is left as it was.
                    tvNetTime.setTextColor(Color.BLACK);
                    tvNetTimeTips.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onTimeChange(final Date date) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Formats in 24-hour time with the default locale, for example 14:05:09.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                String timeStr = sdf.format(date);
                tvNetTime.setText(timeStr);
            }
        });
    }
}
