/*
 * Base screen shared by the app's key-facing activities: it wraps each subclass layout in a common
 * frame with a toolbar, a reusable snackbar and a press-prompt dialog. It registers itself with
 * the shared key singleton for USB and NFC arrival and press events. When a key arrives, it opens
 * the matching connection. Subclasses must call super.onCreate before setContent, since the
 * content container is found during that call. Background work runs on one thread through
 * executeAsyncTask, which shuts down with the activity.
 */
package com.valvodex.companion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.ESFIDOKey;
import com.mividex.authenticatorsdk.ESFIDOKeyImpl;
import com.mividex.authenticatorsdk.ESFidoKeyListener;
import com.mividex.authenticatorsdk.ESProcessListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseActivity extends AppCompatActivity implements
        ESFidoKeyListener, ESProcessListener {
    private static final String TAG = BaseActivity.class.getSimpleName();

    protected CoordinatorLayout rootLayout;
    protected ConstraintLayout contentView;
    protected Toolbar toolbar;

    private Snackbar snackbar;
    private Dialog pressTipDialog;
    /**
     * A process-wide singleton, so each activity adds itself as a listener in onCreate and removes
     * itself in onDestroy.
     */
    protected ESFIDOKey esFIDOKey = ESFIDOKeyImpl.getInstance();

    /**
     * A single thread, so tasks passed to executeAsyncTask run one at a time in submission order.
     */
    private ExecutorService singleExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        Log.d(TAG, "onCreate + " + this);
        setContentView(R.layout.activity_base);
        // initView runs inside super.onCreate, so an overridden getToolBarTitle is called before
        // any subclass field is initialized.
        initView();
        try {
            esFIDOKey.addFidoKeyListener(this, this);
        } catch (ESException e) {
            e.printStackTrace();
            showToast(e.getMessage(), Toast.LENGTH_SHORT);
        }
    }

    private void initView() {
        rootLayout = (CoordinatorLayout) findViewById(R.id.cdl_base);
        contentView = (ConstraintLayout) findViewById(R.id.base_content);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (getToolBarTitle() != null) {
            toolbar.setTitle(getToolBarTitle());
        }
        setSupportActionBar(toolbar);
        // Created once with empty text and reused; showSnackBar replaces its text and action on
        // every call.
        snackbar = Snackbar.make(contentView, "", Snackbar.LENGTH_INDEFINITE);
        // Not cancelable, so the prompt stays up until executeAsyncTask dismisses it after its
        // task finishes.
        pressTipDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(getString(R.string.tips_press_key_btn))
                .create();
    }

    /**
     * Replaces any earlier content. The layout is inflated with no parent, so its root layout
     * params are ignored and match_parent params are applied instead.
     */
    protected void setContent(int layoutId) {
        contentView.removeAllViews();
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout
                .LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT);

        contentView.addView(getLayoutInflater().inflate(layoutId, null), params);
    }

    /**
     * The default back action closes the screen with RESULT_CANCELED.
     */
    protected void setNavigationIcon(int resId) {
        setNavigationIcon(resId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    protected void setNavigationIcon(int resId, View.OnClickListener listener) {
        toolbar.setNavigationIcon(resId);
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setNavigationOnClickListener(listener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy + " + this);
        esFIDOKey.removeFidoKeyListener(this);
        // After shutdown the executor rejects new tasks, so executeAsyncTask must not be used once
        // the activity is destroyed.
        singleExecutor.shutdown();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart " + this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop " + this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause " + this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume " + this);
    }

    @Override
    public void onFidoKeyInUSB() {
        Log.d(TAG, "onFidoKeyInUSB " + this);
        try {
            // Uses the application context, so the connection does not hold a reference to this
            // activity.
            esFIDOKey.connectUSB(getApplicationContext());
        } catch (Exception e) {
            showToast(e.getMessage(), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onFidoKeyInNFC(Tag tag) {
        try {
            esFIDOKey.connectNFC(tag);
        } catch (ESException e) {
            e.printStackTrace();
            showToast(e.getMessage(), Toast.LENGTH_SHORT);
        }
    }

    /**
     * A null adapter means the device has no NFC hardware; if NFC is present and enabled, no toast
     * is shown.
     */
    protected void showNFCWarning() {
        final NfcAdapter nfcAdapter =
                NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            showToast(getString(R.string.warning_nfc_unsupported),
                    Toast.LENGTH_LONG);
        } else if (!nfcAdapter.isEnabled()) {
            showToast(getString(R.string.warning_nfc_disable),
                    Toast.LENGTH_LONG);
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
     * Suited to key operations that may wait for a button press: the press prompt opened by
     * onWaitingPress is closed on the UI thread once the task returns.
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

    /**
     * Posts to the UI thread, so it can be called from executor tasks and SDK callbacks.
     */
    protected void showToast(final String text, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, text, duration).show();
            }
        });
    }

    /**
     * Shows the NFC warning first only when the app-wide MyApplication.isNeedNFCWarn flag is set.
     */
    protected void showConnectionSnackBar(View.OnClickListener listener) {
        if (MyApplication.isNeedNFCWarn) {
            showNFCWarning();
        }
        showSnackBar(R.string.wait_for_connection,
                R.string.snackbar_action_cancel, listener);
    }

    protected void showSnackBar(int resId, int actionResId,
                                final View.OnClickListener actionListener) {
        // The action always dismisses the snackbar before calling the listener; with a null
        // listener, pressing the action only dismisses it.
        snackbar.setText(resId).setDuration(Snackbar.LENGTH_INDEFINITE)
                .setAction(actionResId, new View.OnClickListener() {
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

    protected void dismissSnackBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (snackbar.isShown()) {
                    snackbar.dismiss();
                }
            }
        });
    }

    /**
     * A communication error is shown with a localized message; any other error code shows the
     * exception's own message.
     */
    protected void handleESException(ESException e) {
        e.printStackTrace();
        String tips = e.getMessage();
        if (e.getErrorCode() == ESException.COMMUNICATION_ERROR) {
            tips = getString(R.string.tips_comm_error);

        }
        showToast(tips, Toast.LENGTH_SHORT);
    }

    /**
     * Returning null keeps the toolbar's existing title.
     */
    public String getToolBarTitle() {
        return null;
    }
}
