/*
 * Shows a bottom sheet with two or three options for one setting, chosen by ItemPickerType, with a
 * check mark on the current choice. Tapping a row only updates pickedItem and the check marks. The
 * caller's listener receives whatever is picked when the sheet is dismissed or cancelled. The type
 * and the pick are kept across recreation through the saved-state bundle, while the listener is
 * not.
 */
package com.valvodex.companion.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.valvodex.companion.R;

public class ItemPickerBottomSheetDialog extends BottomSheetDialogFragment {

    private ItemPickerType type;
    /**
     * Holds the label text of the chosen option. It is matched to rows by exact string equality,
     * so a caller's defaultSelected must equal a label, e.g. "SHA256" for ALGORITHM.
     */
    private String pickedItem;

    /**
     * Null after restoration through the no-argument constructor, and then no pick is reported.
     */
    private final ItemPickerClickListener clickListener;

    /**
     * Only THEME uses the third row; the other types fill two.
     */
    public enum ItemPickerType {
        TYPE,
        ALGORITHM,
        DIGITS,
        PERIOD,
        THEME
    }

    /**
     * Used when the sheet is restored, e.g. after a rotation: type and pick come back from the
     * saved state, and the caller's listener does not.
     */
    public ItemPickerBottomSheetDialog() {
        this(null, null, null);
    }

    public ItemPickerBottomSheetDialog(ItemPickerType type, String defaultSelected, ItemPickerClickListener clickListener) {
        this.clickListener = clickListener;
        this.type = type;
        this.pickedItem = defaultSelected;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys match those written in onSaveInstanceState; a fresh sheet keeps the constructor
        // values.
        if (savedInstanceState != null) {
            type = (ItemPickerType) savedInstanceState.getSerializable("type");
            pickedItem = savedInstanceState.getString("pickedItem");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("type", type);
        outState.putString("pickedItem", pickedItem);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_item_picker_bottom_sheet_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tv_title = view.findViewById(R.id.tv_picker_title);
        TextView tv_option_1 = view.findViewById(R.id.tv_picker_option_1);
        TextView tv_option_2 = view.findViewById(R.id.tv_picker_option_2);
        TextView tv_option_3 = view.findViewById(R.id.tv_picker_option_3);
        ImageView iv_option_1 = view.findViewById(R.id.iv_picker_option_1);
        ImageView iv_option_2 = view.findViewById(R.id.iv_picker_option_2);
        ImageView iv_option_3 = view.findViewById(R.id.iv_picker_option_3);
        LinearLayout ll_option_1 = view.findViewById(R.id.ll_picker_option_1);
        LinearLayout ll_option_2 = view.findViewById(R.id.ll_picker_option_2);
        LinearLayout ll_option_3 = view.findViewById(R.id.ll_picker_option_3);

        // The third row is made visible here only for THEME; for the other types its visibility
        // comes from the layout.
        switch (type) {
            case TYPE: {
                tv_title.setText("Type");
                tv_option_1.setText("TOTP");
                tv_option_2.setText("HOTP");
                break;
            }
            case ALGORITHM: {
                tv_title.setText("Algorithm");
                tv_option_1.setText("SHA1");
                tv_option_2.setText("SHA256");
                break;
            }
            case DIGITS: {
                tv_title.setText("Digits");
                tv_option_1.setText("6");
                tv_option_2.setText("8");
                break;
            }
            case PERIOD: {
                tv_title.setText("Period");
                tv_option_1.setText("30s");
                tv_option_2.setText("60s");
                break;
            }
            case THEME: {
                tv_title.setText("Appearance");
                tv_option_1.setText("System");
                tv_option_2.setText("Light");
                tv_option_3.setText("Dark");
                ll_option_3.setVisibility(View.VISIBLE);
                break;
            }
        }

        // The first label equal to the pick gets the check; if none matches, no row is checked.
        // For example, DIGITS with pick "8" checks row 2.
        if (pickedItem.equals(tv_option_1.getText().toString())) {
            iv_option_1.setVisibility(View.VISIBLE);
        } else if (pickedItem.equals(tv_option_2.getText().toString())) {
            iv_option_2.setVisibility(View.VISIBLE);
        } else if (pickedItem.equals(tv_option_3.getText().toString())) {
            iv_option_3.setVisibility(View.VISIBLE);
        }


        // Each row stores its label and shows only its own check; the sheet stays open until
        // closed.
        ll_option_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickedItem = tv_option_1.getText().toString();
                iv_option_1.setVisibility(View.VISIBLE);
                iv_option_2.setVisibility(View.GONE);
                iv_option_3.setVisibility(View.GONE);
            }
        });
        ll_option_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                pickedItem = tv_option_2
                        .getText().toString();
                iv_option_1.setVisibility(View.GONE);
                iv_option_2.setVisibility(View.VISIBLE);
                iv_option_3.setVisibility(View.GONE);
            }
        });
        ll_option_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                pickedItem = tv_option_3.getText().toString();
                iv_option_1.setVisibility(View.GONE);
                iv_option_2.setVisibility(View.GONE);
                iv_option_3.setVisibility(View.VISIBLE);
            }
        });
        // Closing goes through onDismiss, so the current pick is still reported.
        view.findViewById(R.id.btn_picker_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }


    /**
     * Reports the pick on every close, including when the user never tapped a row, in which case
     * the caller's default is reported back.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        if (clickListener != null) {
            clickListener.onItemPicked(pickedItem);
        }
        super.onDismiss(dialog);
    }
    /**
     * Cancelling by swipe or outside tap also reports the current pick.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        if (clickListener != null) {
            clickListener.onItemPicked(pickedItem);
        }
        super.onCancel(dialog);
    }

    public int getTheme() {
        return R.style.AppBottomSheetDialogTheme;
    }

    public interface ItemPickerClickListener {
        void onItemPicked(String item);
    }
}
