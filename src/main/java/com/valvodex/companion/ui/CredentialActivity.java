/*
 * Shows one stored credential passed in the launching intent, lets each of its fields be copied by
 * long press, and deletes it from the key after a PIN is entered. A delete runs on a new thread
 * when the key is connected; otherwise the task is parked in waitingOperation and started by
 * onConnected on the next connection. On success the activity returns RESULT_OK with the list
 * position it was given and finishes.
 */
package com.valvodex.companion.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.ctap.CredentialData;
import com.mividex.authenticatorsdk.transport.TransportType;
import com.mividex.authenticatorsdk.util.BytesUtil;
import com.valvodex.companion.R;
import com.valvodex.companion.utils.Util;

public class CredentialActivity extends BaseActivity {
    private CredentialData credentialData;
    private AlertDialog pinDialog;
    /**
     * Stays -1 when the intent has no "position" extra, and is sent back unchanged in the result.
     */
    private int position = -1;
    /**
     * Delete task waiting for a connection; set by delete or by the task itself after a
     * power-cycle error, and cleared by onConnected or by the snackbar's action.
     */
    private Runnable waitingOperation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.activity_credential);
        position = getIntent().getIntExtra("position", -1);
        credentialData = (CredentialData) getIntent().getSerializableExtra("credential");
        if (credentialData != null) {
            TextView rp = findViewById(R.id.tv_rp_id);
            TextView display = findViewById(R.id.tv_d_name);
            TextView accountName = findViewById(R.id.tv_name);
            TextView userID = findViewById(R.id.tv_user_id);
            TextView credentialID = findViewById(R.id.tv_credential_id);

            rp.setText(credentialData.getRpId());
            display.setText((String) credentialData.getUser().get("displayName"));
            accountName.setText((String) credentialData.getUser().get("name"));
            // The user id and credential id are raw byte arrays, so they are shown as hex text.
            userID.setText(BytesUtil.bytesToHexString((byte[]) credentialData.getUser().get("id")));
            credentialID.setText(BytesUtil.bytesToHexString((byte[]) credentialData.getCredentialID().get("id")));

            // One listener serves all five fields and copies whatever text the pressed view shows;
            // returning true consumes the long press.
            View.OnLongClickListener clickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (v instanceof TextView) {
                        String content = ((TextView) v).getText().toString();
                        Util.copy2Clipboard(CredentialActivity.this, content);
                        Toast.makeText(CredentialActivity.this, getString(R.string.tips_copied), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            };

            rp.setOnLongClickListener(clickListener);
            display.setOnLongClickListener(clickListener);
            accountName.setOnLongClickListener(clickListener);
            userID.setOnLongClickListener(clickListener);
            credentialID.setOnLongClickListener(clickListener);
        }

        // The confirm callback gets the entered PIN and starts the delete before closing the
        // dialog; the cancel callback does nothing.
        pinDialog = Util.createPinEnterDialog(CredentialActivity.this, null, "", 0, result -> {
            delete(result);
            pinDialog.dismiss();
        }, () -> {
        });

        findViewById(R.id.iv_credential_back).setOnClickListener(v -> finish());
        findViewById(R.id.iv_credential_delete).setOnClickListener(v -> pinDialog.show());
    }

    @Override
    public void onConnected(TransportType transportType) {
        if (waitingOperation != null) {
            dismissSnackBar();
            // Kept in a local because the field is cleared on the next line.
            Runnable operation = waitingOperation;
            // Cleared before the task runs, so one connection runs it only once and a task that
            // fails again can store itself for the next connection.
            waitingOperation = null;
            new Thread(operation).start();
        }
    }

    @Override
    public void onDisconnected() {

    }

    private void delete(String pin) {
        Runnable deleteTask = new Runnable() {
            @Override
            public void run() {
                updateLoadingState(true);
                // A one-element array lets the dismiss listener built in the finally block read
                // the result set inside the try.
                final boolean[] isSuccess = {false};
                try {
                    esFIDOKey.deleteCredential(pin, credentialData);
                    isSuccess[0] = true;
                } catch (ESException e) {
                    // retry this operation once the key is reinserted
                    if (e.getErrorCode() == ESException.REQUIRE_POWER_CYCLE) {
                        // Re-queues this same task with the same PIN; the return skips
                        // handleESException, but the finally block still runs and ends the loading
                        // state without finishing, since isSuccess is still false.
                        waitingOperation = this;
                        showReinsertSnackBar(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping the snackbar action drops the parked retry.
                                waitingOperation = null;
                            }
                        });
                        return;
                    }
                    handleESException(e);
                } finally {
                    // Navigation waits for the loading state's dismiss callback; on failure the
                    // activity stays open so the user can try again.
                    updateLoadingState(false, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (isSuccess[0]) {
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("position", position);
                                setResult(RESULT_OK, resultIntent);
                                finish();
                            }
                        }
                    });
                }
            }
        };
        // When not connected, the task is not run now but parked until onConnected starts it.
        if (esFIDOKey.isConnected()) {
            new Thread(deleteTask).start();
        } else {
            waitingOperation = deleteTask;
            showConnectionSnackBar(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    waitingOperation = null;
                }
            });
        }

    }
}
