/*
 * Shows a bottom sheet with up to two action buttons and a close icon. A button calls its listener
 * method and then dismisses the sheet, while the close icon only dismisses it. Button texts
 * default to scanning or manual entry and can be replaced with setOptionTexts; a null text hides
 * that button. The listener comes from the constructor or from setOptionsListener and may be null,
 * in which case the buttons only close the sheet.
 */
package com.valvodex.companion.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.valvodex.companion.R;

public class OptionsBottomSheetDialog extends BottomSheetDialogFragment {

    /**
     * Null after restoration or when never set; each click checks for it.
     */
    private OptionClickListener clickListener;

    public void setOptionsListener(OptionClickListener listener) {
        this.clickListener = listener;
    }

    public interface OptionClickListener {
        void onOption1Selected();
        void onOption2Selected();
    }

    /**
     * Defaults used unless setOptionTexts replaces them; null hides the matching button.
     */
    private String option1Text = "Scan QR Code";
    private String option2Text = "Enter manually";

    /**
     * Used when the sheet is restored, e.g. after a rotation; it then has no listener.
     */
    public OptionsBottomSheetDialog() {
    }

    public OptionsBottomSheetDialog(OptionClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_o_t_p_options_bottom_sheet_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MaterialButton btnOption1 = view.findViewById(R.id.btn_option_1);
        MaterialButton btnOption2 = view.findViewById(R.id.btn_option_2);
        ImageView closeIcon = view.findViewById(R.id.btn_options_close);

        // Visibility is set in both branches, so the layout's default does not decide it.
        if (option1Text == null) {
            btnOption1.setVisibility(View.GONE);
        } else {
            btnOption1.setVisibility(View.VISIBLE);
            btnOption1.setText(option1Text);
        }

        if (option2Text == null) {
            btnOption2.setVisibility(View.GONE);
        } else {
            btnOption2.setVisibility(View.VISIBLE);
            btnOption2.setText(option2Text);
        }

        closeIcon.setOnClickListener(v -> {
            dismiss();
        });

        // The listener runs before dismissal, so its work starts while the sheet is still
        // attached.
        btnOption1.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onOption1Selected();
            }
            dismiss();
        });

        btnOption2.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onOption2Selected();
            }
            dismiss();
        });
    }

    /**
     * The texts are read only in onViewCreated, so this must be called before the sheet is shown
     * for the change to take effect.
     */
    public void setOptionTexts(String option1Text, String option2Text) {
        this.option1Text = option1Text;
        this.option2Text = option2Text;
    }

    @Override
    public int getTheme() {
        return R.style.AppBottomSheetDialogTheme;
    }
}
