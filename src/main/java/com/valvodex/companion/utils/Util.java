/*
 * Static Android UI helpers: an MD5 digest, keyboard and clipboard helpers, a top-anchored
 * snackbar, and a set of Material dialog factories. Every dialog factory inflates a layout, wraps
 * it with MaterialAlertDialogBuilder and the shape_dialog background, wires its close and action
 * controls, and returns the dialog unshown so the caller decides when to call show(). Results flow
 * back through the small listener interfaces at the bottom of the class. Some factories dismiss
 * after the callback, while others pass the dialog so the listener closes it. The PIN dialogs all
 * reuse dialog_enter_pin and route its password field through addDynamicPasswordEndIcon, which
 * keeps one static visibility flag.
 */
package com.valvodex.companion.utils;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.valvodex.companion.MyApplication;
import com.valvodex.companion.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {

    /**
     * Handler bound to the main looper, so runnables posted to it run on the UI thread whichever
     * thread posts them; it is created when the class is first loaded.
     */
    public static Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns the 16-byte MD5 digest of input, or null if the platform has no MD5 implementation,
     * so callers must handle a null result.
     */
    public static byte[] MD5(byte[] input) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        return md5.digest(input);
    }

    /**
     * Hides the soft keyboard for the window holding view, then gives view focus; a null context
     * makes it a no-op, but view must be non-null because its window token is read.
     */
    public static void hideSoftInput(Context context, View view) {
        if (context == null) return;

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Focus is requested after hiding, so the field stays focused while the keyboard is
        // closed.
        view.requestFocus();
    }

    /**
     * One flag for every field passed to addDynamicPasswordEndIcon, not one per field; each call
     * resets it to hidden, and an end-icon tap on any wired field flips it.
     */
    private static boolean isPasswordVisible = false;

    /**
     * Puts the field in masked mode and makes the layout's end icon toggle between masked and
     * visible input. When MyApplication.isNumKeyboardEnforced is set both states use a numeric
     * keyboard, otherwise a text keyboard; the flag is read again on every tap, so a change to it
     * applies at the next toggle.
     */
    public static void addDynamicPasswordEndIcon(TextInputLayout til, TextInputEditText ed) {
        // Set initial input type
        ed.setInputType(MyApplication.isNumKeyboardEnforced ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        isPasswordVisible = false;

        // Set the end icon click listener
        til.setEndIconOnClickListener(view -> {
            // Flipping before the branch means the first tap after wiring always switches to
            // visible, since the flag was just reset to false.
            isPasswordVisible = !isPasswordVisible;

            if (isPasswordVisible) {
                // In the numeric case the visible state drops the password variation, leaving
                // plain TYPE_CLASS_NUMBER so digits show unmasked.
                ed.setInputType(MyApplication.isNumKeyboardEnforced ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                // The font is applied again after each input type change so masked and visible
                // text keep the same typeface.
                ed.setTypeface(ResourcesCompat.getFont(ed.getContext(), R.font.manrope_medium));
                til.setEndIconDrawable(R.drawable.ic_eye_shown);
            } else {
                ed.setInputType(MyApplication.isNumKeyboardEnforced ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                ed.setTypeface(ResourcesCompat.getFont(ed.getContext(), R.font.manrope_medium));
                til.setEndIconDrawable(R.drawable.ic_eye_hidden);
            }

            // Move cursor back to end
            ed.setSelection(ed.getText().length());
        });
    }

    /**
     * Builds, but does not show, a snackbar with the given string and action resources at the top
     * of its parent. The action dismisses the snackbar before calling actionListener, which may be
     * null; swiping is disabled, so it closes only through the action or when its duration ends.
     */
    public static Snackbar createSnackBar(View rootView, int duration, int stringId, int actionId, View.OnClickListener actionListener) {
        Snackbar snackbar = Snackbar.make(rootView, stringId, duration);
        snackbar.setAction(actionId, v -> {
            snackbar.dismiss();
            if (actionListener != null) {
                actionListener.onClick(v);
            }
        });
        snackbar.setBehavior(new BaseTransientBottomBar.Behavior() {
            @Override
            public boolean canSwipeDismissView(View child) {
                // Returning false makes the bar ignore swipe gestures.
                return false;
            }
        });
        View view = snackbar.getView();
        // The cast requires the snackbar view's layout params to be FrameLayout.LayoutParams; any
        // other type throws ClassCastException here.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // TOP gravity moves the bar from its default bottom position.
        params.gravity = Gravity.TOP;
        view.setLayoutParams(params);
        return snackbar;
    }

    /**
     * create loading dialog
     */
    public static AlertDialog createLoadingDialog(Context context) {
        View loadingDialog = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);

        // Non-cancelable, so back presses and outside taps leave it open; the caller must dismiss
        // it once loading ends.
        return new MaterialAlertDialogBuilder(context).setView(loadingDialog).setBackground(ContextCompat.getDrawable(context, R.drawable.shape_dialog)).setCancelable(false).create();
    }

    /**
     * Reuses the PIN layout as a one-field name prompt: the PIN field and its spacer are hidden
     * and the second field is shown instead. An empty name or one over 20 characters shows a toast
     * and leaves the dialog open; a valid name goes to c with the dialog, then the dialog is
     * dismissed. With a null c a valid name does nothing.
     */
    public static  AlertDialog createEnterDialog(Context context, String title, String buttonText, String pinHint, String extHint, ConfirmListenerWithDialog c) {
        AlertDialog mDialog;
        View createEnterView = LayoutInflater.from(context).inflate(R.layout.dialog_enter_pin, null);
        if (title != null) {
            createEnterView.findViewById(R.id.tv_title).setVisibility(View.VISIBLE);
            ((TextView) createEnterView.findViewById(R.id.tv_title)).setText(title);
        }
        EditText et = createEnterView.findViewById(R.id.et_enter_ext);
        mDialog = new MaterialAlertDialogBuilder(context).setView(createEnterView).setBackground(ContextCompat.getDrawable(context, R.drawable.shape_dialog)).setBackgroundInsetStart(DensityUtils.dip2px(context, 16)).setBackgroundInsetEnd(DensityUtils.dip2px(context, 16)).create();
        Button btn_enter_pin = createEnterView.findViewById(R.id.btn_enter_pin);
        TextInputLayout til = createEnterView.findViewById(R.id.pin_text_input_layout);
        TextInputEditText ed = createEnterView.findViewById(R.id.et_enter_pin);
        // The PIN field is still wired before being hidden, which also resets the shared
        // visibility flag.
        addDynamicPasswordEndIcon(til, ed);

        til.setVisibility(View.GONE);

        LinearLayout tilSpacer = createEnterView.findViewById(R.id.til_spacer);
        tilSpacer.setVisibility(View.GONE);

        // pinHint is set on the PIN field, which is hidden in this dialog, so the hint is not
        // seen.
        if (pinHint != null) {
            ed.setHint(pinHint);
        }

        TextInputLayout til2 = createEnterView.findViewById(R.id.til_2);
        til2.setVisibility(View.VISIBLE);
        if (extHint != null) {
            til2.setHint(extHint);
        }

        ImageView iv_close = createEnterView.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(view -> mDialog.dismiss());

        if (buttonText != null) {
            btn_enter_pin.setText(buttonText);
        }
        btn_enter_pin.setOnClickListener(view -> {
            hideSoftInput(context, et);
            if(et.getText().toString().isEmpty()) {
                Toast.makeText(context, "Name cannot be empty.", Toast.LENGTH_SHORT).show();
            } else if(et.getText().toString().length() > 20) {
                Toast.makeText(context, "Name must be 20 characters or less.", Toast.LENGTH_SHORT).show();
            } else {
                if (c != null) {
                    c.onConfirm(mDialog, et.getText().toString());
                    // Dismissal follows the callback, so the listener can still use the dialog
                    // while it is showing.
                    mDialog.dismiss();

                }
            }
        });

        return mDialog;
    }
    /**
     * PIN prompt with the iv_fingerprint_option icon. The icon and the button each hide the
     * keyboard and pass the current field text to c, with isFp true for the icon and false for the
     * button; the text is not checked and may be empty. Neither path dismisses, so the listener
     * owns closing the dialog it receives.
     */
    public static AlertDialog createPinEnterOrFpDialog(Context context, String title, String PIN, ConfirmListenerFp c){
        AlertDialog mDialog;
        View createEnterView = LayoutInflater.from(context).inflate(R.layout.dialog_enter_pin, null);
        if(title != null){
            ((TextView) createEnterView.findViewById(R.id.tv_title)).setText(title);
        }


        mDialog = new MaterialAlertDialogBuilder(context)
                .setView(createEnterView)
                .setBackground(ContextCompat.getDrawable(context, R.drawable.shape_dialog))
                .setBackgroundInsetStart(DensityUtils.dip2px(context, 16))
                .setBackgroundInsetEnd(DensityUtils.dip2px(context, 16))
                .create();
        Button btn_enter_pin = createEnterView.findViewById(R.id.btn_enter_pin);
        TextInputLayout til = createEnterView.findViewById(R.id.pin_text_input_layout);
        TextInputEditText ed = createEnterView.findViewById(R.id.et_enter_pin);
        addDynamicPasswordEndIcon(til, ed);

        // A non-null PIN pre-fills the field; whichever control is tapped, c receives the field's
        // text at that moment.
        if (PIN != null) {
            ed.setText(PIN);
        }

        ImageView iv_fp = createEnterView.findViewById(R.id.iv_fingerprint_option);
        // Only this factory makes the icon visible; the other PIN dialogs leave it in the layout's
        // default state.
        iv_fp.setVisibility(View.VISIBLE);
        iv_fp.setOnClickListener(view -> {
            hideSoftInput(context, ed);
            if(c != null){
                c.onConfirm(mDialog, true, ed.getText().toString());
            }
        });
        btn_enter_pin.setOnClickListener(view -> {
            hideSoftInput(context, ed);
            if(c != null){
                c.onConfirm(mDialog, false, ed.getText().toString());
            }
        });

        ImageView iv_close = createEnterView.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(view -> mDialog.dismiss());

        return mDialog;
    }

    /**
     * PIN prompt that opens the keyboard on show, rejects an empty PIN with a toast, and for a
     * non-empty PIN calls c and then dismisses. mode 1 reveals the top hint text and mode 2 the
     * bottom one; any other value shows neither. dl runs on every dismissal and must be non-null,
     * since it is invoked without a check.
     */
    public static AlertDialog createPinEnterDialog(Context context, String title, String PIN, int mode, ConfirmListener c, DismissListener dl) {
        AlertDialog mDialog;
        View createEnterView = LayoutInflater.from(context).inflate(R.layout.dialog_enter_pin, null);
        if (title != null) {
            ((TextView) createEnterView.findViewById(R.id.tv_title)).setText(title);
        }

        mDialog = new MaterialAlertDialogBuilder(context).setView(createEnterView).setBackground(ContextCompat.getDrawable(context, R.drawable.shape_dialog)).setBackgroundInsetStart(DensityUtils.dip2px(context, 16)).setBackgroundInsetEnd(DensityUtils.dip2px(context, 16)).create();
        Button btn_enter_pin = createEnterView.findViewById(R.id.btn_enter_pin);
        ImageView iv_close = createEnterView.findViewById(R.id.iv_close);
        TextInputLayout til = createEnterView.findViewById(R.id.pin_text_input_layout);
        TextInputEditText ed = createEnterView.findViewById(R.id.et_enter_pin);
        addDynamicPasswordEndIcon(til, ed);
        if (PIN != null) {
            ed.setText(PIN);
        }

        TextView tvHintTop = createEnterView.findViewById(R.id.tv_hint_top);
        TextView tvHintBot = createEnterView.findViewById(R.id.tv_hint_bot);
        if (mode == 1) {
            tvHintTop.setVisibility(View.VISIBLE);
        } else if (mode == 2) {
            tvHintBot.setVisibility(View.VISIBLE);
        }
        // Focus and keyboard are requested only once the dialog is showing; the 200 ms delay gives
        // its window time to take input focus before showSoftInput is called.
        mDialog.setOnShowListener(dialog -> {
            ed.requestFocus();
            ed.postDelayed(() -> {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(ed, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 200);
        });

        iv_close.setOnClickListener(view -> mDialog.dismiss());
        btn_enter_pin.setOnClickListener(view -> {
            hideSoftInput(context, ed);
            // On an empty PIN the toast shows and the dialog stays open; the keyboard has already
            // been hidden by then.
            if(ed.getText().toString().isEmpty()){
                Toast.makeText(context, "PIN cannot be empty.", Toast.LENGTH_SHORT).show();
            }else {
                if (c != null) {
                    c.onConfirm(ed.getText().toString());
                    // This dismissal also fires the dismiss listener, so a successful entry runs c
                    // and then dl.
                    mDialog.dismiss();
                }
            }
        });

        mDialog.setOnDismissListener(dialog -> dl.onDismiss());

        return mDialog;
    }

    /**
     * Two-field variant: the PIN field is always shown and the second field only when extHint is
     * non-null. A non-empty PIN goes to c with the dialog and the second field's text, or null in
     * its place when extHint is null. The dialog is not dismissed here, so the listener must close
     * it. mode works as in createPinEnterDialog.
     */
    public static AlertDialog createPinEnterDialogExt(Context context,
        String title, String buttonText, String extText, String pinHint, String extHint, int mode, ConfirmListenerExt c) {
            AlertDialog mDialog;
            View createEnterView = LayoutInflater.from(context).inflate(R.layout.dialog_enter_pin, null);
            if (title != null) {
                createEnterView.findViewById(R.id.tv_title).setVisibility(View.VISIBLE);
                ((TextView) createEnterView.findViewById(R.id.tv_title)).setText(title);
            }

            EditText et = createEnterView.findViewById(R.id.et_enter_ext);
            if(extHint != null) {
                TextInputLayout til2 = createEnterView.findViewById(R.id.til_2);
                til2.setVisibility(View.VISIBLE);
                til2.setHint(extHint);
            }

            mDialog = new MaterialAlertDialogBuilder(context)
                    .setView(createEnterView)
                    .setBackground(ContextCompat.getDrawable(context, R.drawable.shape_dialog))
                    .setBackgroundInsetStart(DensityUtils.dip2px(context, 16))
                    .setBackgroundInsetEnd(DensityUtils.dip2px(context, 16))
                    .create();
            Button btn_enter_pin = createEnterView.findViewById(R.id.btn_enter_pin);
            TextInputLayout til = createEnterView.findViewById(R.id.pin_text_input_layout);
            TextInputEditText ed = createEnterView.findViewById(R.id.et_enter_pin);
            addDynamicPasswordEndIcon(til, ed);

            if (pinHint != null) {
                ed.setHint(pinHint);
            }

            // extText is written to the second field even when that field stays hidden.
            if (extText != null) {
                et.setText(extText);
            }

            if (buttonText != null) {
                btn_enter_pin.setText(buttonText);
            }

            TextView tvHintTop = createEnterView.findViewById(R.id.tv_hint_top);
            TextView tvHintBot = createEnterView.findViewById(R.id.tv_hint_bot);
            if (mode == 1) {
                tvHintTop.setVisibility(View.VISIBLE);
            } else if (mode == 2) {
                tvHintBot.setVisibility(View.VISIBLE);
            }

            ImageView iv_close = createEnterView.findViewById(R.id.iv_close);

            iv_close.setOnClickListener(view -> mDialog.dismiss());

            btn_enter_pin.setOnClickListener(view -> {
                hideSoftInput(context, ed);
                if(ed.getText().toString().isEmpty()){
                    Toast.makeText(context, "PIN cannot be empty.", Toast.LENGTH_SHORT).show();
                }else {
                    if (c != null) {
                        // The extra value depends on extHint, the same test that decided the
                        // field's visibility; with extHint null and extText set, c gets (dialog,
                        // pin, null).
                        c.onConfirm(mDialog, ed.getText().toString(), (extHint != null) ? et.getText().toString() : null);
                    }
                }
            });

        return mDialog;
    }

    /**
     * Confirmation dialog with an optional title and description. The delete button sends
     * "confirm" to c and dismisses; the dismiss listener sends the empty string on every
     * dismissal. A confirm therefore reaches c as "confirm" followed by "", while a close tap or
     * back press sends "" alone, so callers tell the two apart by value.
     */
    public static AlertDialog createDeleteDialog(Context context, String title, String desc, ConfirmListener c) {
        AlertDialog mDialog;
        View createDeleteView = LayoutInflater.from(context).inflate(R.layout.dialog_delete, null);

        mDialog = new MaterialAlertDialogBuilder(context).setView(createDeleteView).setBackground(ContextCompat.getDrawable(context, R.drawable.shape_dialog)).setBackgroundInsetStart(DensityUtils.dip2px(context, 16)).setBackgroundInsetEnd(DensityUtils.dip2px(context, 16)).setOnDismissListener(dialog -> {
            c.onConfirm("");
        }).create();
        Button btn_delete = createDeleteView.findViewById(R.id.btn_delete);
        ImageView iv_close = createDeleteView.findViewById(R.id.iv_close);
        TextView tv_title = createDeleteView.findViewById(R.id.tv_title);
        TextView tv_desc = createDeleteView.findViewById(R.id.tv_desc);

        if (title != null) {
            tv_title.setText(title);
        }

        if (desc != null) {
            tv_desc.setText(desc);
        }

        iv_close.setOnClickListener(view -> mDialog.dismiss());
        btn_delete.setOnClickListener(view -> {
            if (c != null) {
                c.onConfirm("confirm");
                mDialog.dismiss();
            }
        });

        return mDialog;
    }

    /**
     * Same two-signal pattern as createDeleteDialog: reset sends "confirm" and then, through the
     * dismiss listener, "". The close icon calls c with "" itself before dismissing, so a close
     * tap delivers "" twice.
     */
    public static AlertDialog createResetOtpDialog(Context context,ConfirmListener c){
        AlertDialog mDialog;
        View resetOtpView = LayoutInflater.from(context).inflate(R.layout.dialog_reset_otp, null);


        mDialog = new MaterialAlertDialogBuilder(context).setView(resetOtpView).setBackground(ContextCompat.getDrawable(context, R.drawable.shape_dialog)).setBackgroundInsetStart(DensityUtils.dip2px(context, 16)).setBackgroundInsetEnd(DensityUtils.dip2px(context, 16)).setOnDismissListener(dialog -> {
            c.onConfirm("");
        }).create();
        Button btn_reset = resetOtpView.findViewById(R.id.btn_reset_otp);
        ImageView iv_close = resetOtpView.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(v -> {
            c.onConfirm("");
            mDialog.dismiss();
        });
        btn_reset.setOnClickListener(view -> {
            if(c != null){
                c.onConfirm("confirm");
                mDialog.dismiss();
            }
        });

        return mDialog;
    }

    /**
     * Same flow as createResetOtpDialog with the dialog_reset_fido layout and btn_reset_fido:
     * "confirm" then "" on reset, and "" twice on close.
     */
    public static AlertDialog createResetFidoDialog(Context context,ConfirmListener c){
        AlertDialog mDialog;
        View resetFidoView = LayoutInflater.from(context).inflate(R.layout.dialog_reset_fido, null);


        mDialog = new MaterialAlertDialogBuilder(context).setView(resetFidoView).setBackground(ContextCompat.getDrawable(context, R.drawable.shape_dialog)).setBackgroundInsetStart(DensityUtils.dip2px(context, 16)).setBackgroundInsetEnd(DensityUtils.dip2px(context, 16)).setOnDismissListener(dialog -> {
            c.onConfirm("");
        }).create();
        Button btn_reset = resetFidoView.findViewById(R.id.btn_reset_fido);
        ImageView iv_close = resetFidoView.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(v -> {
            c.onConfirm("");
            mDialog.dismiss();
        });
        btn_reset.setOnClickListener(view -> {
            if(c != null){
                c.onConfirm("confirm");
                mDialog.dismiss();
            }
        });

        return mDialog;
    }

    /**
     * Toggle dialog: Apply reads the ToggleButton state, passes it to c and dismisses. The toggle
     * starts in whatever state the layout sets, since nothing here sets it, and the close icon
     * dismisses without calling c.
     */
    public static AlertDialog createHidKeyboardDialog(Context context, SwitchConfirmListener c){
        AlertDialog mDialog;
        View toggleView = LayoutInflater.from(context).inflate(R.layout.dialog_toggle_hid, null);
        mDialog = new MaterialAlertDialogBuilder(context).setView(toggleView).setBackground(ContextCompat.getDrawable(context, R.drawable.shape_dialog)).setBackgroundInsetStart(DensityUtils.dip2px(context, 16)).setBackgroundInsetEnd(DensityUtils.dip2px(context, 16)).create();
        Button btn_apply = toggleView.findViewById(R.id.btn_apply);
        ImageView iv_close = toggleView.findViewById(R.id.iv_close);
        ToggleButton toggleButton = toggleView.findViewById(R.id.tb_toggle);

        iv_close.setOnClickListener(view -> mDialog.dismiss());
        btn_apply.setOnClickListener(view -> {
            if(c != null){
                // isChecked() is autoboxed to match SwitchConfirmListener, so the value passed is
                // never null.
                Boolean isToggleChecked = toggleButton.isChecked();
                c.onConfirm(isToggleChecked);
                mDialog.dismiss();
            }
        });

        return mDialog;
    }

    /**
     * Same flow as createHidKeyboardDialog with the dialog_toggle_always_uv layout, which must
     * also contain btn_apply, iv_close and tb_toggle.
     */
    public static AlertDialog createAlwaysUvDialog(Context context, SwitchConfirmListener c){
        AlertDialog mDialog;
        View uvToggleView = LayoutInflater.from(context).inflate(R.layout.dialog_toggle_always_uv, null);
        mDialog = new MaterialAlertDialogBuilder(context).setView(uvToggleView).setBackground(ContextCompat.getDrawable(context, R.drawable.shape_dialog)).setBackgroundInsetStart(DensityUtils.dip2px(context, 16)).setBackgroundInsetEnd(DensityUtils.dip2px(context, 16)).create();
        Button uvApply = uvToggleView.findViewById(R.id.btn_apply);
        ImageView iv_close = uvToggleView.findViewById(R.id.iv_close);
        ToggleButton uvToggleButton = uvToggleView.findViewById(R.id.tb_toggle);

        iv_close.setOnClickListener(view -> mDialog.dismiss());
        uvApply.setOnClickListener(view -> {
            if(c != null){
                Boolean isToggleChecked = uvToggleButton.isChecked();
                c.onConfirm(isToggleChecked);
                mDialog.dismiss();
            }
        });

        return mDialog;
    }

    /**
     * Places content on the system clipboard as plain text under the fixed label "Label",
     * replacing the current primary clip; a null context or a missing clipboard service makes it a
     * no-op.
     */
    public static void copy2Clipboard(Context context, String content) {
        if (context == null) return;

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("Label", content);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Shows msg in the error layout and reports closing to c with the empty string. The OK button
     * and close icon each dismiss, which runs the dismiss listener, then call c themselves, so a
     * tap delivers "" twice while a back press delivers it once. c is invoked unchecked and must
     * be non-null.
     */
    public static  AlertDialog createErrorDialog(Context context, String msg,ConfirmListener c){
        AlertDialog mDialog;
        View errorDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_error, null);

        mDialog = new MaterialAlertDialogBuilder(context).setView(errorDialogView).setBackground(ContextCompat.getDrawable(context, R.drawable.shape_dialog)).setBackgroundInsetStart(DensityUtils.dip2px(context, 16)).setBackgroundInsetEnd(DensityUtils.dip2px(context, 16)).setOnDismissListener(dialog -> {
            c.onConfirm("");
        }).create();
        Button btn_ok = errorDialogView.findViewById(R.id.btn_ok);
        ImageView iv_close = errorDialogView.findViewById(R.id.iv_close);
        TextView tv_msg = errorDialogView.findViewById(R.id.tv_message);
        tv_msg.setText(msg);
        iv_close.setOnClickListener(view -> {
            mDialog.dismiss();
            c.onConfirm("");
        });
        btn_ok.setOnClickListener(view -> {
            mDialog.dismiss();
            c.onConfirm("");
        });


        return mDialog;
    }


    /**
     * Reuses the error layout with the fixed title "Success" and message "Operation Done"; both
     * controls only dismiss, and no callback is involved.
     */
    public static AlertDialog createSuccessDialog(Context context){
        AlertDialog mDialog;
        View errorDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_error, null);

        mDialog = new MaterialAlertDialogBuilder(context).setView(errorDialogView).setBackground(ContextCompat.getDrawable(context, R.drawable.shape_dialog)).setBackgroundInsetStart(DensityUtils.dip2px(context, 16)).setBackgroundInsetEnd(DensityUtils.dip2px(context, 16)).create();
        Button btn_ok = errorDialogView.findViewById(R.id.btn_ok);
        ImageView iv_close = errorDialogView.findViewById(R.id.iv_close);
        TextView tv_msg = errorDialogView.findViewById(R.id.tv_message);
        ((TextView) errorDialogView.findViewById(R.id.tv_title)).setText("Success");
        tv_msg.setText("Operation Done");
        iv_close.setOnClickListener(view -> {
            mDialog.dismiss();
        });
        btn_ok.setOnClickListener(view -> {
            mDialog.dismiss();
        });
        return mDialog;
    }

    /**
     * The string is the entered PIN in createPinEnterDialog, and "confirm" or "" in the delete,
     * reset and error dialogs.
     */
    public interface ConfirmListener {
        void onConfirm(String pin);
    }

    /**
     * isFp is true when the iv_fingerprint_option icon was tapped and false for the button; the
     * dialog is passed so the listener can dismiss it.
     */
    public interface ConfirmListenerFp {
        void onConfirm(Dialog dialog, boolean isFp, String pin);
    }

    /**
     * Receives a name of 1 to 20 chars and the dialog; the factory dismisses the dialog after this
     * returns.
     */
    public interface ConfirmListenerWithDialog {
        void onConfirm(AlertDialog dialog, String name);
    }


    /**
     * extra is null whenever the dialog was built without extHint.
     */
    public interface ConfirmListenerExt {
        void onConfirm(AlertDialog dialog, String pin, String extra);
    }

    /**
     * Called by createPinEnterDialog each time its dialog is dismissed, whatever the cause.
     */
    public interface DismissListener {
        void onDismiss();
    }

    /**
     * Receives the ToggleButton state at the moment Apply was tapped.
     */
    public interface SwitchConfirmListener {
        void onConfirm(Boolean isToggleChecked);
    }


}
