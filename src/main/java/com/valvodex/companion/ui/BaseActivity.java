/*
 * Base for screens that talk to a FIDO/OTP key through the shared SDK singleton. Subclass layouts
 * are inflated into a common frame, which supplies a top-anchored, non-swipeable snackbar for
 * connection prompts, a loading dialog, a press-the-button tip, toasts, and error dialogs limited
 * to one at a time by dialogShowed. The activity registers as key listener in onStart and
 * unregisters in onStop, so key events arrive only while the screen is visible. USB connects and
 * subclass work run one at a time on a single background thread via executeAsyncTask, which closes
 * the press tip after each task.
 */
package com.valvodex.companion.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.ESFIDOKey;
import com.mividex.authenticatorsdk.ESFIDOKeyImpl;
import com.mividex.authenticatorsdk.ESFidoKeyListener;
import com.mividex.authenticatorsdk.ESProcessListener;
import com.mividex.authenticatorsdk.NfcConfiguration;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.valvodex.companion.MyApplication;
import com.valvodex.companion.R;
import com.valvodex.companion.utils.SharedPreferencesHelper;
import com.valvodex.companion.utils.Util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseActivity extends AppCompatActivity implements ESFidoKeyListener, ESProcessListener {

    private static final String TAG = "BaseActivity";
    protected ConstraintLayout rootLayout;
    protected ConstraintLayout contentView;
    /**
     * A process-wide SDK instance, so every screen shares one connection state.
     */
    protected ESFIDOKey esFIDOKey = ESFIDOKeyImpl.getInstance();

    private Snackbar snackbar;
    private AlertDialog loadingDialog;
    private Dialog pressTipDialog;
    /**
     * With one thread, submitted tasks run one at a time in submission order, so a write cannot
     * overlap a USB connect.
     */
    private final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set while an error dialog is up so at most one is shown at a time. The NFC warning and
     * handleESException dialogs clear it on confirm.
     */
    private boolean dialogShowed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // FLAG_SECURE blocks screenshots and capture of this window on non-secure displays, for
        // every subclass.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        initView();
    }

    private void initView() {
        rootLayout = findViewById(R.id.cdl_base);
        contentView = findViewById(R.id.base_content);

        // A single snackbar instance is reused. showSnackBar rewrites its text, duration and
        // action on each call.
        snackbar = Snackbar.make(contentView, "", Snackbar.LENGTH_INDEFINITE);

        //The following setting makes the SnackBar non-swipe
        snackbar.setBehavior(new BaseTransientBottomBar.Behavior(){
            @Override
            public boolean canSwipeDismissView(View child) {
                return false;
            }
        });

        pressTipDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(getString(R.string.tips_press_key_btn))
                .create();

        // Changing the gravity of the snackbar's own layout params moves it from the bottom to the
        // top of the frame.
        View snackBarView = snackbar.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackBarView.getLayoutParams();
        params.gravity = Gravity.TOP;
        snackBarView.setLayoutParams(params);

        loadingDialog = Util.createLoadingDialog(this);
    }

    /**
     * Replaces whatever was in the content frame. Inflating with a null parent drops the root's
     * layout params, so MATCH_PARENT in both directions is applied instead.
     */
    protected void setContent(int id) {
        contentView.removeAllViews();
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View v = getLayoutInflater().inflate(id, null);
        contentView.addView(v, params);
    }

    /**
     * Safe to call from any thread because the work is posted to the UI thread. If a hide arrives
     * while the dialog is not yet showing, it checks again after 1000 ms and dismisses then,
     * catching a show that lands just after the hide.
     */
    public void updateLoadingState(final boolean showState) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (showState) {
                    if (!loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }
                } else {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    } else {
                        Util.uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                            }
                        }, 1000);
                    }
                }
            }
        });
    }

    /**
     * The listener stays set on the shared dialog, so it also fires for later dismissals.
     */
    protected void updateLoadingState(final boolean showState, DialogInterface.OnDismissListener onDismissListener) {
        loadingDialog.setOnDismissListener(onDismissListener);
        updateLoadingState(showState);
    }


    public void toast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // The NFC sound setting is read from the application-wide flag on every start. A
            // failure shows an error dialog only if no other error dialog is up.
            esFIDOKey.addFidoKeyListener(this, this, new NfcConfiguration(MyApplication.isDisableNFCSound));
        } catch (ESException e) {
            if (!dialogShowed) {
                dialogShowed = true;
                Util.createErrorDialog(BaseActivity.this, e.getMessage(), new Util.ConfirmListener() {
                    @Override
                    public void onConfirm(String text) {
                    }
                }).show();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the registration in onStart, so a stopped activity gets no key callbacks.
        esFIDOKey.removeFidoKeyListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs only when the check-NFC preference is on. A null adapter means the device has no NFC,
     * while a disabled adapter gets a different warning. Nothing is shown when NFC is on.
     */
    protected void showNFCWarning() {
        SharedPreferencesHelper sp = new SharedPreferencesHelper(this);
        boolean isCheckNfc = sp.getCheckNfc();
        if (!isCheckNfc) return;

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            if (!dialogShowed) {
                dialogShowed = true;
                Util.createErrorDialog(BaseActivity.this, getString(R.string.warning_nfc_unsupported), new Util.ConfirmListener() {
                    @Override
                    public void onConfirm(String text) {
                        dialogShowed = false;
                    }
                }).show();
            }
        } else if (!nfcAdapter.isEnabled()) {
            if (!dialogShowed) {
                dialogShowed = true;
                Util.createErrorDialog(BaseActivity.this, getString(R.string.warning_nfc_disable), new Util.ConfirmListener() {

                    @Override
                    public void onConfirm(String text) {
                        dialogShowed = false;
                    }

                }).show();
            }
        }
    }

    @Override
    public void onDisconnected() {
        MyApplication.isCon = false;
    }

    @Override
    public void onFidoKeyInUSB() {
        // The USB connect runs on the background executor. A failure message is toasted, and
        // showToast drops null messages.
        executeAsyncTask(new Runnable() {
            @Override
            public void run() {
                try {
                    esFIDOKey.connectUSB(getApplicationContext());
                    MyApplication.isNfc = false;
                } catch (Exception e) {
                    showToast(e.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Override
    public void onFidoKeyInNFC(Tag tag) {
        // Unlike USB, the NFC connect runs on the thread that delivers the callback.
        try {
            esFIDOKey.connectNFC(tag);
            MyApplication.isNfc = true;
        } catch (ESException e) {
            showToast(e.getMessage(), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onWaitingPress() {
        pressTipDialog.show();
    }

    @Override
    public void onOperationTimeout() {
        showToast("Operation timeout", Toast.LENGTH_SHORT);
    }

    /**
     * The wrapped task runs first, then dismissal of the press tip is posted. A tip shown by
     * onWaitingPress during an SDK call therefore closes once the task returns.
     */
    protected void executeAsyncTask(final Runnable runnable) {
        singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runnable.run();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pressTipDialog.isShowing()) {
                            pressTipDialog.dismiss();
                        }
                    }
                });
            }
        });
    }

    protected void showToast(final String msg, final int duration) {
        // Exception messages can be null, and such calls are logged and ignored instead of shown.
        if (msg == null) {
            Log.w(TAG, "showToast with null msg");
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, msg, duration).show();
            }
        });
    }

    /**
     * The NFC warning is shown only when the application-wide flag asks for it. The snackbar is
     * shown in every case.
     */
    public void showConnectionSnackBar(View.OnClickListener listener) {
        if (MyApplication.isNeedNFCWarn) {
            showNFCWarning();
        }
        showSnackBar(R.string.wait_for_connection, R.string.snackbar_action_cancel, listener);
    }

    public void showReinsertSnackBar(View.OnClickListener listener) {
        showSnackBar(R.string.wait_for_reinsert, R.string.snackbar_action_cancel, listener);
    }

    public void showReinsertAndTapSnackBar(View.OnClickListener listener) {
        showSnackBar(R.string.wait_for_reinsert_and_tap, R.string.snackbar_action_cancel, listener);
    }

    /**
     * The action always dismisses the snackbar first, then calls actionListener if one was given.
     * A null listener just dismisses it.
     */
    protected void showSnackBar(final int msgId, final int actionId, final View.OnClickListener actionListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                snackbar.setText(msgId)
                        .setDuration(Snackbar.LENGTH_INDEFINITE)
                        .setAction(actionId, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackbar.dismiss();
                                if (actionListener != null) {
                                    actionListener.onClick(v);
                                }
                            }
                        });
                snackbar.show();
            }
        });
    }

    public void dismissSnackBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (snackbar.isShown()) {
                    snackbar.dismiss();
                }
            }
        });
    }

    public void handleESException(ESException e) {
        final String message = e.getMessage();
        // Communication errors become a short toast. Any other code opens an error dialog on the
        // UI thread, but only if no other error dialog is already up.
        if (e.getErrorCode() == ESException.COMMUNICATION_ERROR) {
            // device communication error: toast instead of an error dialog
            toast(getString(R.string.tips_comm_error));
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!dialogShowed) {
                        dialogShowed = true;
                        Util.createErrorDialog(BaseActivity.this, message, new Util.ConfirmListener() {

                            @Override
                            public void onConfirm(String text) {
                                dialogShowed = false;
                            }

                        }).show();
                    }
                }
            });
        }
    }
}
