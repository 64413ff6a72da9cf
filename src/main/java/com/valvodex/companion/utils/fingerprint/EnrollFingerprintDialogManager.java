/*
 * Runs a four-step fingerprint enrollment UI with two Material dialogs: a progress dialog whose
 * image and step text follow the remaining sample count, and a follow-up dialog that offers
 * another enrollment. The calls share state through isEnrolling, isFinished and cachedPin.
 * startEnrolling opens a session, updateStatus(0) marks it finished and swaps the dialogs, and
 * resetAndDismiss clears all three. The bound OnEnrollListener gets onCancelEnroll when the
 * progress dialog closes during or after a session. It gets the cached PIN when another enrollment
 * is requested. initEnrollNextDialog must run first for the follow-up dialog to appear.
 */
package com.valvodex.companion.utils.fingerprint;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.valvodex.companion.R;
import com.valvodex.companion.utils.DensityUtils;
import com.valvodex.companion.utils.Util;

public class EnrollFingerprintDialogManager {

    private AlertDialog enrollingDialog;
    private AlertDialog enrollNextDialog;
    private OnEnrollListener onEnrollListener;
    private TextView tvEnrollSteps;
    private ImageView ivFingerprint;
    private ImageView ivEnrollDone;
    /**
     * PIN kept across a session and handed to onRequireNextEnroll; only resetAndDismiss sets it
     * back to null.
     */
    private String cachedPin;

    /**
     * True from startEnrolling until updateStatus(0), resetAndDismiss or a dismiss of the progress
     * dialog clears it.
     */
    private boolean isEnrolling = false;
    /**
     * Set by updateStatus(0) and cleared by the next dismiss or reset, so the dismiss that follows
     * a finished run still reports onCancelEnroll.
     */
    private boolean isFinished = false;

    public boolean isEnrolling() {
        return isEnrolling;
    }

    @SuppressLint("SetTextI18n")
    public void showEnrollDialogAndStartEnroll(Context context) {
        // A null root is passed because the dialog, not the inflater, gives the view its parent.
        @SuppressLint("InflateParams") View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_enrolling, null);

        // A new dialog is built on every call, and the field is replaced, so hideEnrollDialog and
        // updateStatus act on the most recent one.
        enrollingDialog =
                new MaterialAlertDialogBuilder(context).setView(rootView)
                        .setBackground(ContextCompat.getDrawable(context, R.drawable.shape_dialog))
                        .setBackgroundInsetStart(DensityUtils.dip2px(context, 16))
                        .setBackgroundInsetEnd(DensityUtils.dip2px(context, 16))
                        .create();

        ImageView ivCloseEnroll = rootView.findViewById(R.id.iv_close_enroll);
        ivFingerprint = rootView.findViewById(R.id.iv_fingerprint);
        ivEnrollDone = rootView.findViewById(R.id.iv_enroll_done);
        tvEnrollSteps = rootView.findViewById(R.id.tv_enroll_steps);
        // Closing goes through dismiss, so the listener below decides whether onCancelEnroll
        // fires.
        ivCloseEnroll.setOnClickListener(v -> enrollingDialog.dismiss());
        // Any dismiss, including the one updateStatus(0) posts after 1200 ms, clears both flags
        // and notifies the listener if a session was active or had just finished.
        enrollingDialog.setOnDismissListener(dialog -> {
            if (isEnrolling || isFinished) {
                isEnrolling = false;
                isFinished = false;
                if (onEnrollListener != null)
                    onEnrollListener.onCancelEnroll();
            }

            // Hides the check mark again at zero scale so the pop-in in updateStatus(0) starts
            // from nothing on the next run.
            ivEnrollDone.setAlpha(0f);
            ivEnrollDone.setScaleX(0f);
            ivEnrollDone.setScaleY(0f);
        });
        // Resetting clears the cached PIN, so startEnrolling(cachedPin) below receives null and the
        // session starts with none.
        if (isEnrolling || isFinished)
            resetAndDismiss();
        // Here isEnrolling is always false, so this call always opens a session; cachedPin
        // survives only when no reset ran just above.
        startEnrolling(cachedPin);
        // Shown only after the session flag is set, so a dismiss from the start counts as a
        // cancel.
        enrollingDialog.show();
    }

    /**
     * Dismissing runs the dismiss listener, so this can fire onCancelEnroll; with no dialog built
     * yet it does nothing.
     */
    public void hideEnrollDialog() {
        if (enrollingDialog != null)
            enrollingDialog.dismiss();
    }

    /**
     * Builds the follow-up dialog without showing it; updateStatus(0) shows it, and calling this
     * again replaces the earlier instance.
     */
    @SuppressLint("SetTextI18n")
    public void initEnrollNextDialog(Context context) {
        @SuppressLint("InflateParams") View rootView =
                LayoutInflater.from(context).inflate(R.layout.dialog_enroll_next, null);
        enrollNextDialog = new MaterialAlertDialogBuilder(context).
                setView(rootView)
                .setBackground(ContextCompat.getDrawable(context, R.drawable.shape_dialog))
                .setBackgroundInsetStart(DensityUtils.dip2px(context, 16))
                .setBackgroundInsetEnd(DensityUtils.dip2px(context, 16))
                .create();
        ImageView ivCloseTips = rootView.findViewById(R.id.iv_close_tips);
        Button btnEnrollMore = rootView.findViewById(R.id.btn_enroll_more);

        // Closing the follow-up dialog only dismisses it and tells the listener nothing.
        ivCloseTips.setOnClickListener(v -> enrollNextDialog.dismiss());
        // The next-dialog button hands listeners the PIN from the session that just finished.
        btnEnrollMore.setOnClickListener(v -> {
            enrollNextDialog.dismiss();
            if (onEnrollListener != null)
                onEnrollListener.onRequireNextEnroll(cachedPin);
        });
    }

    /**
     * Only the first call of a session sets the flag and takes the PIN. A null PIN keeps the
     * existing value.
     */
    public void startEnrolling(String pin) {
        if (!isEnrolling) {
            if (pin != null)
                cachedPin = pin;
            isEnrolling = true;
        }
    }

    /**
     * Fires onCancelEnroll only for an active session, not a finished one. It then clears the
     * flags so a later dismiss does not report again.
     */
    public void resetAndDismiss() {
        if (isEnrolling) {
            if (onEnrollListener != null)
                onEnrollListener.onCancelEnroll();
        }
        cachedPin = null;
        isEnrolling = false;
        isFinished = false;
    }

    /**
     * remaining is the number of samples still needed: 3 shows step 1 of 4, and 0 shows step 4 of 4
     * and finishes. Any other value, such as 4 or -1, shows the first image and hides the step
     * text.
     */
    @SuppressLint("SetTextI18n")
    public void updateStatus(int remaining) {
        // The flags change at once, while the UI runs on a timer through Util.uiHandler. At 200 ms
        // the check mark grows to full size over 500 ms. At 1200 ms the progress dialog is swapped
        // for the follow-up dialog.
        if (remaining == 0) {
            if (ivFingerprint != null)
                ivFingerprint.setImageResource(R.drawable.fingerprint_5);
            if (tvEnrollSteps != null) {
                tvEnrollSteps.setText("Step 4 of 4");
                tvEnrollSteps.setVisibility(View.VISIBLE);
            }

            // This null check guards only the animation; the dialog swap below is posted in any
            // case.
            if (ivEnrollDone != null)
                Util.uiHandler.postDelayed(() -> ivEnrollDone.animate()
                        .alpha(1f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(500), 200);
            Util.uiHandler.postDelayed(() -> {
                if (enrollingDialog != null)
                    enrollingDialog.dismiss();
                if (enrollNextDialog != null)
                    enrollNextDialog.show();
            }, 1200);
            // Setting isFinished makes the delayed dismiss at 1200 ms report onCancelEnroll and
            // clear both flags.
            isEnrolling = false;
            isFinished = true;
        } else if (remaining == 1) {
            if (ivFingerprint != null)
                ivFingerprint.setImageResource(R.drawable.fingerprint_4);
            if (tvEnrollSteps != null) {
                tvEnrollSteps.setText("Step 3 of 4");
                tvEnrollSteps.setVisibility(View.VISIBLE);
            }
        } else if (remaining == 2) {
            if (ivFingerprint != null)
                ivFingerprint.setImageResource(R.drawable.fingerprint_3);
            if (tvEnrollSteps != null) {
                tvEnrollSteps.setText("Step 2 of 4");
                tvEnrollSteps.setVisibility(View.VISIBLE);
            }
        } else if (remaining == 3) {
            if (ivFingerprint != null)
                ivFingerprint.setImageResource(R.drawable.fingerprint_2);
            if (tvEnrollSteps != null) {
                tvEnrollSteps.setText("Step 1 of 4");
                tvEnrollSteps.setVisibility(View.VISIBLE);
            }
        } else {
            if (ivFingerprint != null)
                ivFingerprint.setImageResource(R.drawable.fingerprint_1);
            if (tvEnrollSteps != null) {
                tvEnrollSteps.setText("");
                tvEnrollSteps.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces any earlier listener; null is allowed because every call site checks for it.
     */
    public void bindEnrollListener(OnEnrollListener listener) {
        onEnrollListener = listener;
    }

    /**
     * Null is ignored here; only resetAndDismiss clears the cached PIN.
     */
    public void setCachedPin(String pin) {
        if (pin != null)
            cachedPin = pin;
    }

    /**
     * onCancelEnroll comes from a dismiss or a reset; onRequireNextEnroll comes from the follow-up
     * button with the cached PIN, which may be null.
     */
    public interface OnEnrollListener {
        void onRequireEnroll();

        void onRequireNextEnroll(String pin);

        void onCancelEnroll();
    }

}
