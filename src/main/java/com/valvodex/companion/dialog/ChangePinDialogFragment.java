/*
 * Collects a PIN for a FIDO key and writes it to the key: either creating one (new and confirm
 * fields) or changing one (current, new and confirm fields), depending on changePin. Save
 * validates the input locally, then wraps the key call in a Runnable. The Runnable runs on a new
 * thread if the key is connected; otherwise it is parked in waitingOperation behind a wait
 * snackbar until the host calls onConnected. On success the listener gets the new PIN and the
 * dialog closes. The eye icon on each field toggles masking through a static array shared with
 * addDynamicPasswordEndIcon.
 */
package com.valvodex.companion.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.ESFIDOKey;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.valvodex.companion.MyApplication;
import com.valvodex.companion.R;
import com.valvodex.companion.ui.BaseActivity;
import com.valvodex.companion.utils.PINUtils;
import com.valvodex.companion.utils.Util;

public class ChangePinDialogFragment extends DialogFragment {


    /**
     * Receives the PIN just written to the key; it is invoked on the worker thread that ran the
     * key call, before the dialog is dismissed.
     */
    public interface OnPasswordChangedListener {
        void onPasswordChanged(String newPassword);
    }

    /**
     * Both setPIN and changePIN reject shorter PINs, so a 4-character PIN is accepted. It is also
     * passed as the second argument to PINUtils.isPartiallyEquals.
     */
    private final int minLength = 4;
    private final ESFIDOKey esFIDOKey;
    /**
     * True shows the current-PIN field and sends Save to changePIN; false hides that field and
     * sends Save to setPIN.
     */
    private final boolean changePin;

    /**
     * Static, so every instance of this dialog shares it; slot 0 is the current-PIN field, 1 the
     * new and 2 the confirm field, matching the indexes passed in onViewCreated.
     */
    private static boolean[] isPasswordVisible = {false, false, false};
    private Snackbar snackbar;
    private OnPasswordChangedListener onPasswordChangedListener;

    /**
     * The key operation waiting for a connection; at most one is held, and a later Save replaces
     * it. It is cleared by the snackbar cancel actions or by onConnected once started.
     */
    private Runnable waitingOperation = null;

    public ChangePinDialogFragment(ESFIDOKey esFIDOKey, boolean changePin, OnPasswordChangedListener listener) {
        this.esFIDOKey = esFIDOKey;
        this.changePin = changePin;
        onPasswordChangedListener
                = listener;


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_change_pin_dialog, container, false);
    }

    /**
     * The host calls this when the key connects. The pending operation starts on a new thread and
     * the field is cleared, so a repeated call does nothing. With nothing pending, the snackbar is
     * left as it is.
     */
    public void onConnected() {
        if (waitingOperation != null) {
            snackbar.dismiss();
            new Thread(waitingOperation).start();
            waitingOperation = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvTitle = view.findViewById(R.id.tv_pin_title);

        TextInputLayout tilCurrentPin = view.findViewById(R.id.textInputLayout2);
        TextInputLayout tilNewPin = view.findViewById(R.id.textInputLayout);
        TextInputLayout tilConfirmPin = view.findViewById(R.id.textInputLayout1);
        TextInputEditText tieCurrentPin = view.findViewById(R.id.et_current_pin);
        TextInputEditText tieNewPin = view.findViewById(R.id.et_enter_pin);
        TextInputEditText tieConfirmPin = view.findViewById(R.id.et_confirm_pin);
        Button btSave = view.findViewById(R.id.btn_save_pin);
        ImageView ivClose = view.findViewById(R.id.iv_close);

        // Both variants mask the input; the numeric one only changes the keyboard when
        // MyApplication.isNumKeyboardEnforced is set.
        int inputType = MyApplication.isNumKeyboardEnforced
                ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        tieCurrentPin.setInputType(inputType);
        tieNewPin.setInputType(inputType);
        tieConfirmPin.setInputType(inputType);

        ivClose.setOnClickListener(v -> this.dismiss());

        // Shown indefinitely while an operation waits for the key; its cancel action drops the
        // pending operation, so a later onConnected starts nothing.
        snackbar = Util.createSnackBar(view, BaseTransientBottomBar.LENGTH_INDEFINITE, R.string.wait_for_connection,
                R.string.snackbar_action_cancel, v -> {
                    waitingOperation = null;
                });

        if (changePin) {
            tvTitle.setText("Change PIN");
            tilCurrentPin.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setText("Create PIN");
            tilCurrentPin.setVisibility(View.GONE);
        }

        // Each call also resets its slot in isPasswordVisible, so a reopened dialog starts with
        // all three fields masked.
        addDynamicPasswordEndIcon(0, tilCurrentPin, tieCurrentPin);
        addDynamicPasswordEndIcon(1, tilNewPin, tieNewPin);
        addDynamicPasswordEndIcon(2, tilConfirmPin, tieConfirmPin);

        // The keyboard is hidden before validation so the toasts and snackbar are not covered.
        btSave.setOnClickListener(v -> {
            Util.hideSoftInput(v.getContext(), v);
            if (!changePin) {
                setPIN(tieNewPin.getText().toString(), tieConfirmPin.getText().toString());
            } else {
                changePIN(tieCurrentPin.getText().toString(), tieNewPin.getText().toString(), tieConfirmPin.getText().toString());
            }
        });
    }

    /**
     * Sets the field to the masked type and makes the end icon switch between masked and visible
     * types, keeping the flag, the input type and the eye drawable in step. The font is set again
     * on every switch so both states look the same, and the caret is moved to the end of the
     * existing text.
     */
    public static void addDynamicPasswordEndIcon(int index, TextInputLayout textInputLayout, TextInputEditText textInputEditText) {
        int textElementHiddenType = MyApplication.isNumKeyboardEnforced
                ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

        textInputEditText.setInputType(textElementHiddenType);
        // The field starts hidden, so the shared flag must match
        isPasswordVisible[index] = false;
        textInputLayout.setEndIconOnClickListener(v -> {
            // Toggle password visibility
            isPasswordVisible[index] = !isPasswordVisible[index];
            if (isPasswordVisible[index]) {
                textInputEditText.setInputType(MyApplication.isNumKeyboardEnforced
                        ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL
                        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                textInputEditText.setTypeface(ResourcesCompat.getFont(textInputEditText.getContext(), R.font.manrope_medium));
                textInputLayout.setEndIconDrawable(R.drawable.ic_eye_shown);
            } else {
                textInputEditText.setInputType(textElementHiddenType);
                textInputEditText.setTypeface(ResourcesCompat.getFont(textInputEditText.getContext(), R.font.manrope_medium));
                textInputLayout.setEndIconDrawable(R.drawable.ic_eye_hidden);
            }
            textInputEditText.setSelection(textInputEditText.getText().length());
        });
    }


    /**
     * Checks run in order and the first failure toasts and returns: match, then length, then
     * strength. For example, "abc"/"abc" passes the match check but fails on length, since 3 < 4.
     */
    private void setPIN(String PIN, String confirmPIN) {

        if (!PIN.equals(confirmPIN)) {
            ((BaseActivity) requireActivity()).toast("PIN does not match");
            return;
        }
        if (PIN.length() < minLength) {
            ((BaseActivity) requireActivity()).toast("The new PIN length must be greater than " + minLength);
            return;
        }
        if (!checkComplexPINStrength(PIN, PINUtils.isAllDigits(PIN))) {
            ((BaseActivity) requireActivity()).toast("Does not meet strength rule requirements");
            return;
        }
        // Runs off the main thread. On ESException the activity handles the error and the dialog
        // is still dismissed, unlike the change path, which stays open.
        Runnable runnable = () -> {
            try {
                ((BaseActivity) requireActivity()).updateLoadingState(true);
                esFIDOKey.setFidoPIN(PIN);
                ((BaseActivity) requireActivity()).updateLoadingState(false);

                onPasswordChangedListener.onPasswordChanged(PIN);
                dismiss();
            } catch (ESException e) {
                ((BaseActivity) requireActivity()).handleESException(e);
                ((BaseActivity) requireActivity()).updateLoadingState(false);
                dismiss();
            }
        };
        // A disconnected key parks the operation and shows the wait snackbar instead of failing.
        if (esFIDOKey.isConnected()) {
            new Thread(runnable).start();
        } else {
            snackbar.show();
            waitingOperation = runnable;
        }
    }

    /**
     * Same checks as setPIN, preceded by a check that the old and new PIN differ. For example, old
     * "5921" with new "5921" stops there, even if the confirm field differs.
     */
    private void changePIN(String oldPIN, String newPIN, String confirmPIN) {
        if (oldPIN.equals(newPIN)) {
            ((BaseActivity) requireActivity()).toast("The old and new PIN should be different");
            return;
        }
        if (!newPIN.equals(confirmPIN)) {
            ((BaseActivity) requireActivity()).toast("PIN does not match");
            return;
        }
        if (newPIN.length() < minLength) {
            ((BaseActivity) requireActivity()).toast("The new PIN length must be greater than " + minLength);
            return;
        }
        if (!checkComplexPINStrength(newPIN, PINUtils.isAllDigits(newPIN))) {
            ((BaseActivity) requireActivity()).toast("Not meet strength rule requirements");
            return;
        }
        // An anonymous class rather than a lambda, so that `this` is the runnable itself and can
        // be queued again on REQUIRE_POWER_CYCLE.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    ((BaseActivity) requireActivity()).dismissSnackBar();
                    ((BaseActivity) requireActivity()).updateLoadingState(true);
                    // The loading indicator turned on above is switched off after the try/catch
                    // for both outcomes.
                    esFIDOKey.changeFidoPIN(oldPIN, newPIN);
                    onPasswordChangedListener.onPasswordChanged(newPIN);
                    dismiss();
                } catch (ESException e) {
                    // REQUIRE_POWER_CYCLE queues this same runnable for the next onConnected and
                    // shows the reinsert snackbar, whose action drops it. Other codes go to the
                    // activity's handler. In both cases the dialog stays open.
                    switch (e.getErrorCode()) {
                        case ESException.REQUIRE_POWER_CYCLE:
                            waitingOperation = this;
                            ((BaseActivity) requireActivity()).showReinsertSnackBar(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    waitingOperation = null;
                                }
                            });
                            break;
                        default:
                            ((BaseActivity) requireActivity()).handleESException(e);
                    }
                }
                ((BaseActivity) requireActivity()).updateLoadingState(false);
            }
        };
        if (esFIDOKey.isConnected()) {
            new Thread(runnable).start();
        } else {
            snackbar.show();
            waitingOperation = runnable;
        }
    }

    /**
     * Digits-only PINs fail if any of the four PINUtils pattern checks is true. Other PINs score
     * one point per character-class check that is true and need at least 2. For example, a PIN
     * where only containsDigits and containsLowerCase are true scores 2 and passes, while one with
     * a single true check scores 1 and fails.
     */
    private boolean checkComplexPINStrength(String PIN, boolean isDigitPIN) {
        if (isDigitPIN) {
            // The rising and falling checks get the full PIN length, the repeat check gets
            // minLength.
            if (PINUtils.isPartiallyIncreasing(PIN, PIN.length())
                    || PINUtils.isPartiallyDecreasing(PIN, PIN.length())
                    || PINUtils.isPartiallyEquals(PIN, minLength)
                    || PINUtils.isPalindrome(PIN)) {
                return false;
            } else {
                return true;
            }
        } else {
            int classCount = 0;
            if (PINUtils.containsDigits(PIN)) {
                classCount += 1;
            }
            if (PINUtils.containsLowerCase(PIN)) {
                classCount += 1;
            }
            if (PINUtils.containsUpperCase(PIN)) {
                classCount += 1;
            }
            if (PINUtils.containsSpecialCharacters(PIN)) {
                classCount += 1;
            }
            return classCount >= 2;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Full-width dialog with a transparent background
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

}
