/*
 * Password field whose keyboard follows the global MyApplication.isNumKeyboardEnforced flag:
 * numeric when set, text otherwise. It starts masked; showPassword and hidePassword switch between
 * visible and masked types, and isShowingPassword records which one is current.
 */
package com.valvodex.companion.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.valvodex.companion.MyApplication;

/*
 * Custom input field
 */
public class CustomEditText extends TextInputEditText {
    /**
     * Updated only by showPassword and hidePassword, so it starts false to match the masked type
     * set at construction.
     */
    public boolean isShowingPassword = false;
    public CustomEditText(@NonNull Context context) {
        super(context);
        initInputType();
    }

    public CustomEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initInputType();

    }

    public CustomEditText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initInputType();
    }

    /**
     * The second setInputType overrides the first, so the field always starts masked.
     */
    private void initInputType() {
        setInputType(MyApplication.isNumKeyboardEnforced ? InputType.TYPE_CLASS_NUMBER
                : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
        setInputType(MyApplication.isNumKeyboardEnforced ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
    }

    /**
     * The flag is read on each call, so changing it takes effect on the next toggle. When numeric,
     * the visible type is plain TYPE_CLASS_NUMBER.
     */
    public void showPassword() {
        isShowingPassword = true;
        setInputType(MyApplication.isNumKeyboardEnforced ? InputType.TYPE_CLASS_NUMBER
                : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
    }

    /**
     * Applies the masked type.
     */
    public void hidePassword() {
        isShowingPassword = false;
        setInputType(MyApplication.isNumKeyboardEnforced ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
    }
}
