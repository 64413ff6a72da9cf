/*
 * Collects an OTP account (issuer, account name, Base32 secret, type, hash algorithm, period,
 * digits) in a form and writes it to the connected key through the SDK, finishing with RESULT_OK
 * on success. The form can be prefilled from an ESOTPData passed in the launching Intent. Picker
 * buttons hold the chosen values as their label text, and the getters parse that text back into
 * enums and ints. On save, if no key is connected, the inputs are locked and waitingAddAccount is
 * set, so onConnected can resume the write later. Cancelling from the snackbar unlocks the form.
 * The write itself runs on the base class's single background executor.
 */
package com.valvodex.companion.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.ESOTPData;
import com.mividex.authenticatorsdk.ESOTPType;
import com.mividex.authenticatorsdk.HashAlgorithm;
import com.mividex.authenticatorsdk.transport.TransportType;
import com.mividex.authenticatorsdk.util.Base32;
import com.google.android.material.textfield.TextInputLayout;
import com.valvodex.companion.R;
import com.valvodex.companion.dialog.ItemPickerBottomSheetDialog;
import com.valvodex.companion.utils.SharedPreferencesHelper;

public class AddAccountActivity extends BaseActivity {

    /**
     * Intent extra key. Its value is a Serializable ESOTPData, read back in initData.
     */
    public static final String EXTRA_OTP_DATA = "extra_otp_data";

    private Button btnType;
    private Button btnAlgorithm;
    private Button btnPeriod;
    private Button btnDigits;
    private TextInputLayout tilIssuer;
    private TextInputLayout tilAccount;
    private TextInputLayout tilSecret;
    private TextView tvSave;
    private ImageView ivBack;
    private ToggleButton tbRequirePress;
    private TextView tvPeriod;


    /**
     * True from a save attempted with no key connected until the background write starts or the
     * user cancels. It is written from both the UI thread and the executor thread.
     */
    private boolean waitingAddAccount;
    /**
     * Built in onClickAddAccount and read by the background addAccount task. Keeping it in a field
     * lets a deferred write after connection use the data captured at click time.
     */
    private ESOTPData esOTPData;
    private SharedPreferencesHelper spHelper;

    /**
     * otpData may be null, which opens an empty form with the layout's default labels.
     */
    public static void startForResult(Activity activity, int requestCode, ESOTPData otpData) {
        Intent intent = new Intent(activity, AddAccountActivity.class);
        intent.putExtra(EXTRA_OTP_DATA, otpData);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The result is delivered to the fragment rather than to its host activity.
     */
    public static void startForResult(Fragment fragment, int requestCode, ESOTPData otpData) {
        Intent intent = new Intent(fragment.getContext(), AddAccountActivity.class);
        intent.putExtra(EXTRA_OTP_DATA, otpData);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated into the base frame before initView, because findViewById
        // only finds views that already exist.
        setContent(R.layout.content_add_account);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.gray_background));
        initView();
        initData();
    }

    private void initData() {
        // Only non-null fields overwrite the form. For algorithm, period, digits and type, a value
        // outside the listed cases leaves the layout's default label; for example, a period of 45
        // keeps whatever text btn_period starts with.
        ESOTPData otpData = (ESOTPData) getIntent().getSerializableExtra(EXTRA_OTP_DATA);
        if (otpData != null) {
            if (otpData.getAccount() != null) {
                tilAccount.getEditText().setText(otpData.getAccount());
            }
            if (otpData.getIssuer() != null) {
                tilIssuer.getEditText().setText(otpData.getIssuer());
            }
            if (otpData.getSecret() != null) {
                tilSecret.getEditText().setText(otpData.getSecret());
            }
            if (otpData.getAlgorithm() != null) {
                switch (otpData.getAlgorithm()) {
                    case SHA1:
                        btnAlgorithm.setText("SHA1");
                        break;
                    case SHA256:
                        btnAlgorithm.setText("SHA256");
                        break;
                }
            }
            switch (otpData.getPeriod()) {
                case 30:
                    btnPeriod.setText("30s");
                    break;
                case 60:
                    btnPeriod.setText("60s");
                    break;
            }
            switch (otpData.getDigits()) {
                case 6:
                    btnDigits.setText("6");
                    break;
                case 8:
                    btnDigits.setText("8");
                    break;
            }
            switch (otpData.getType()) {
                case TOTP:
                    btnType.setText("TOTP");
                    break;
                case HOTP:
                    btnType.setText("HOTP");
                    break;
            }
        }

        initPickerButton(btnType, ItemPickerBottomSheetDialog.ItemPickerType.TYPE);
        initPickerButton(btnAlgorithm, ItemPickerBottomSheetDialog.ItemPickerType.ALGORITHM);
        initPickerButton(btnPeriod, ItemPickerBottomSheetDialog.ItemPickerType.PERIOD);
        initPickerButton(btnDigits, ItemPickerBottomSheetDialog.ItemPickerType.DIGITS);

        // spHelper must be assigned before setChecked, because a state change fires the listener
        // registered in initView, which dereferences spHelper.
        spHelper = new SharedPreferencesHelper(this);
        tbRequirePress.setChecked(spHelper.getRequirePressState());
        // HOTP has no period, so the period selector is hidden
        if ("HOTP".contentEquals(btnType.getText())) {
            tvPeriod.setVisibility(View.GONE);
            btnPeriod.setVisibility(View.GONE);
        } else {
            tvPeriod.setVisibility(View.VISIBLE);
            btnPeriod.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        btnType = findViewById(R.id.btn_type);
        btnAlgorithm = findViewById(R.id.btn_algorithm);
        btnPeriod = findViewById(R.id.btn_period);
        btnDigits = findViewById(R.id.btn_digits);
        tilIssuer = findViewById(R.id.til_issuer);
        tilAccount = findViewById(R.id.til_account);
        tilSecret = findViewById(R.id.til_secret);
        tvSave = findViewById(R.id.tv_save);
        ivBack = findViewById(R.id.iv_back);
        tbRequirePress = findViewById(R.id.tb_require_touch);
        tvPeriod = findViewById(R.id.tv_period);

        // Each toggle is persisted immediately, so the require-press choice carries over to the
        // next time this screen opens.
        tbRequirePress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                spHelper.saveRequirePressState(isChecked);
            }
        });

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAddAccount();
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Each click opens a bottom sheet preselected with the button's current label. The picked item
     * becomes the new label. Visibility of the period row is then recomputed from btnType after
     * any pick, using the same rule as initData.
     */
    private void initPickerButton(final Button btn, ItemPickerBottomSheetDialog.ItemPickerType pickerType) {
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ItemPickerBottomSheetDialog(pickerType, btn.getText().toString(), new ItemPickerBottomSheetDialog.ItemPickerClickListener() {
                    @Override
                    public void onItemPicked(String item) {
                        btn.setText(item);
                        if ("HOTP".contentEquals(btnType.getText())) {
                            tvPeriod.setVisibility(View.GONE);
                            btnPeriod.setVisibility(View.GONE);
                        } else {
                            tvPeriod.setVisibility(View.VISIBLE);
                            btnPeriod.setVisibility(View.VISIBLE);
                        }
                    }
                }).show(getSupportFragmentManager(), "ItemPickerBottomSheetDialog");
            }
        });
    }

    /**
     * Checks run in order: account not empty, secret not empty, secret decodes as Base32 to at
     * most 64 bytes. The first failure shows an error and returns. Errors are disabled first so a
     * message from an earlier attempt does not linger after the input is fixed.
     */
    private void onClickAddAccount() {
        tilAccount.setErrorEnabled(false);
        tilSecret.setErrorEnabled(false);
        String account = tilAccount.getEditText().getText().toString();
        if (TextUtils.isEmpty(account)) {
            tilAccount.setError("Must not be empty!");
            return;
        }

        String secret = tilSecret.getEditText().getText().toString();
        if (TextUtils.isEmpty(secret)) {
            tilSecret.setError("Must not be empty!");
            return;
        }
        try {
            // Under standard Base32, 8 characters carry 5 bytes. So a 102-character secret yields
            // 63 bytes and passes, while 104 characters yield 65 bytes and are rejected.
            byte[] secretBytes = Base32.decode(secret);
            if (secretBytes.length > 64) {
                tilSecret.setError("Security key is too long");
                return;
            }
        } catch (Base32.DecodingException e) {
            e.printStackTrace();
            tilSecret.setError("Invalid format (Require Base32)");
            return;
        }

        String issuer = tilIssuer.getEditText().getText().toString();

        // There are four constructor shapes. Issuer is left out when blank, and period is passed
        // only for TOTP, so the period label is never parsed for HOTP even though it still holds
        // text.
        ESOTPType type = getOTPType();
        if (TextUtils.isEmpty(issuer)) {
            if (type == ESOTPType.TOTP) {
                esOTPData = new ESOTPData(secret, account, getHashAlg(), getPeriod(), getDigits(), type);
            } else {
                esOTPData = new ESOTPData(secret, account, getHashAlg(), getDigits(), type);
            }
        } else {
            if (type == ESOTPType.TOTP) {
                esOTPData = new ESOTPData(secret, issuer, account, getHashAlg(), getPeriod(), getDigits(), type);
            } else {
                esOTPData = new ESOTPData(secret, issuer, account, getHashAlg(), getDigits(), type);
            }
        }

        // With no key connected, inputs are locked so the captured esOTPData matches what the user
        // sees. The snackbar's Cancel calls cancelAddAccount. A later connection reaches
        // onConnected, which sees waitingAddAccount and calls addAccount.
        if (!esFIDOKey.isConnected()) {
            showConnectionSnackBar(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelAddAccount();
                }
            });
            enableInput(false);
            waitingAddAccount = true;
        } else {
            addAccount();
        }
    }

    private void cancelAddAccount() {
        waitingAddAccount = false;
        enableInput(true);
    }

    private void enableInput(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnType.setEnabled(enable);
                btnAlgorithm.setEnabled(enable);
                btnPeriod.setEnabled(enable);
                btnDigits.setEnabled(enable);
                tilIssuer.setEnabled(enable);
                tilAccount.setEnabled(enable);
                tilSecret.setEnabled(enable);
                tbRequirePress.setEnabled(enable);
                tvSave.setEnabled(enable);
            }
        });
    }

    /**
     * The SDK call runs on the base class's single-thread executor, off the UI thread and ordered
     * with USB connects. The waiting flag is cleared when the task runs, so a connection event
     * after that point does not start another write.
     */
    private void addAccount() {
        executeAsyncTask(new Runnable() {
            @Override
            public void run() {
                waitingAddAccount = false;
                if (esOTPData != null) {
                    try {
                        esFIDOKey.addOTPAccount(esOTPData, getReqPressBtn());
                        // On success the activity finishes with RESULT_OK. On ESException,
                        // handleESException shows a toast or an error dialog and the screen stays
                        // open. In both cases the snackbar is dismissed and the inputs are
                        // re-enabled.
                        setResult(RESULT_OK);
                        finish();
                    } catch (ESException e) {
                        handleESException(e);
                    }
                    dismissSnackBar();
                }
                enableInput(true);
            }
        });
    }

    private void test() {
        HashAlgorithm alg = HashAlgorithm.SHA1;
        ESOTPType type = ESOTPType.TOTP;
        ESOTPData otpData = new ESOTPData("KHKAII2AELT5BSTA", "Issuer Name", "Account Name", alg, 30, 6, type);
        try {
            esFIDOKey.addOTPAccount(otpData, false);
        } catch (ESException e) {
            e.printStackTrace();
        }
    }

    /**
     * valueOf needs the label to equal an enum constant name exactly, such as "SHA1" or "SHA256";
     * any other text throws IllegalArgumentException.
     */
    private HashAlgorithm getHashAlg() {
        return HashAlgorithm.valueOf((String) btnAlgorithm.getText());
    }

    /**
     * Strips the unit suffix: "30s" becomes 30 and "60s" becomes 60.
     */
    private int getPeriod() {
        return Integer.parseInt(((String) btnPeriod.getText()).replace("s", ""));
    }

    /**
     * The label must be exactly "TOTP" or "HOTP" for valueOf to succeed.
     */
    private ESOTPType getOTPType() {
        return ESOTPType.valueOf((String) btnType.getText());
    }

    /**
     * The label is a bare number, so "6" parses to 6 and "8" to 8.
     */
    private int getDigits() {
        return Integer.parseInt((String) btnDigits.getText());
    }

    /**
     * Passed to addOTPAccount as the require-press flag for the new account.
     */
    private boolean getReqPressBtn() {
        return tbRequirePress.isChecked();
    }

    @Override
    public void onConnected(TransportType transportType) {
        // Only a save left pending by onClickAddAccount is resumed. A connection at any other time
        // does nothing on this screen.
        if (waitingAddAccount) {
            addAccount();
        }
    }

    @Override
    public void onDisconnected() {

    }
}
