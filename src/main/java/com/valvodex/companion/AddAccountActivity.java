/*
 * Collects one OTP account from a form and writes it to the connected security key, returning
 * RESULT_OK to the caller when the write succeeds. The caller can pass pre-filled data, which
 * onCreate copies into the inputs via initView then initData. On submit, onClickAddAccount
 * validates the inputs and builds esOTPData. If no key is connected, the inputs are locked and
 * waitingAddAccount is set so that onConnected finishes the write later. The OTP type spinner adds
 * or removes the period choices, because only TOTP uses a period.
 */
package com.valvodex.companion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.ESOTPData;
import com.mividex.authenticatorsdk.ESOTPType;
import com.mividex.authenticatorsdk.HashAlgorithm;
import com.mividex.authenticatorsdk.transport.TransportType;
import com.mividex.authenticatorsdk.util.Base32;

public class AddAccountActivity extends BaseActivity
        implements CompoundButton.OnCheckedChangeListener {


    /**
     * Key under which the optional ESOTPData is passed in and read back with getSerializableExtra.
     */
    public final static String EXTRA_OTP_DATA = "extra_otp_data";

    private Spinner otpTypeSpinner;
    private Spinner algSpinner;
    private Spinner periodSpinner;
    private Spinner digitsSpinner;
    private TextInputLayout tilIssuer;
    private TextInputLayout tilAccount;
    private TextInputLayout tilSecret;
    private CheckBox cbReqButton;
    private Button btnAddAccount;

    private SharedPreferencesHelper spHelper;
    /**
     * True only between a submit made while disconnected and the next addAccount or cancel;
     * onConnected checks it to decide whether to write.
     */
    private boolean waitingAddAccount;
    /**
     * Built by onClickAddAccount and read later by addAccount, which may run from onConnected
     * after the form was submitted.
     */
    private ESOTPData esOTPData;
    /**
     * Keeps the period spinner's original adapter so it can be restored after HOTP selection sets
     * the spinner's adapter to null.
     */
    private SpinnerAdapter mPeriodAdapter;

    /**
     * esOTPData may be null, in which case initData leaves the form at its layout defaults.
     */
    public static void startForResult(Activity activity, int requestCode, ESOTPData esOTPData) {
        Intent intent = new Intent(activity, AddAccountActivity.class);
        intent.putExtra(EXTRA_OTP_DATA, esOTPData);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContent(R.layout.content_add_account);
        setNavigationIcon(R.drawable.ic_navigate_before_white_24dp);
        initView();
        initData();
    }
    private void test(){
        String secret="KHSRGE1BOZG3WARH";
        String issuer="Issuer Name";
        String account="Account Name";
        HashAlgorithm alg=HashAlgorithm.SHA1;
        int period=30;
        int digits=6;
        ESOTPType type=ESOTPType.TOTP;
        ESOTPData esOTPData = new ESOTPData(secret, issuer,account, alg, period, digits, type);
        try {
           esFIDOKey.addOTPAccount(esOTPData, false);
        } catch (ESException e) {
            e.printStackTrace();
        }
    }

    /**
     * Spinner indices must match the item order in the layout: index 0 is SHA1, TOTP, 30 and 6,
     * and index 1 is SHA256, HOTP, 60 and 8. Any other algorithm, period or digits value leaves
     * that spinner at its default selection; a period of 45, for example, matches no case.
     */
    private void initData() {
        Intent intent = getIntent();
        ESOTPData data = (ESOTPData)
                intent.getSerializableExtra(EXTRA_OTP_DATA);
        if (data != null) {
            if (data.getAccount() != null) {
                tilAccount.getEditText().setText(data.getAccount());
            }
            if (data.getIssuer() != null) {
                tilIssuer.getEditText().setText(data.getIssuer());
            }
            if (data.getSecret() != null) {
                tilSecret.getEditText().setText(data.getSecret());
            }
            if (data.getAlgorithm() != null) {
                switch (data.getAlgorithm()) {
                    case SHA1:
                        algSpinner.setSelection(0);
                        break;
                    case SHA256:
                        algSpinner.setSelection(1);
                        break;
                }
            }

            final int period = data.getPeriod();
            switch (period) {
                case 30:
                    periodSpinner.setSelection(0);
                    break;
                case 60:
                    periodSpinner.setSelection(1);
                    break;
            }
            final int digits = data.getDigits();
            switch (digits) {
                case 6:
                    digitsSpinner.setSelection(0);
                    break;
                case 8:
                    digitsSpinner.setSelection(1);
                    break;
            }

            switch (data.getType()) {
                case TOTP:
                    otpTypeSpinner.setSelection(0);
                    break;
                case HOTP:
                    otpTypeSpinner.setSelection(1);
                    break;
            }
        }

        // spHelper must be assigned before setChecked, because initView already registered
        // onCheckedChanged, which fires when the state changes and writes through spHelper.
        spHelper = new SharedPreferencesHelper(this);
        cbReqButton.setChecked(spHelper.getRequirePressState());
    }

    private void initView() {
        otpTypeSpinner = (Spinner) findViewById(R.id.spinner_type);
        algSpinner = (Spinner) findViewById(R.id.spinner_alg);
        periodSpinner = (Spinner) findViewById(R.id.spinner_period);
        digitsSpinner = (Spinner) findViewById(R.id.spinner_digits);
        tilIssuer = (TextInputLayout) findViewById(R.id.til_issuer);
        tilAccount = (TextInputLayout) findViewById(R.id.til_account);
        tilSecret = (TextInputLayout) findViewById(R.id.til_secret);
        btnAddAccount = (Button) findViewById(R.id.btn_add_account);
        cbReqButton = (CheckBox) findViewById(R.id.cb_require_btn);
        cbReqButton.setOnCheckedChangeListener(this);
        // Captured here, before the type listener below can null out the adapter.
        mPeriodAdapter = periodSpinner.getAdapter();
        otpTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 is HOTP, per the mapping in initData, so the period spinner is
                // emptied and disabled; choosing TOTP again reattaches the saved adapter only if
                // it is currently missing.
                periodSpinner.setEnabled(position == 0);
                if (position == 1) {
                    periodSpinner.setAdapter(null);
                } else {
                    if (periodSpinner.getAdapter() == null) {
                        periodSpinner.setAdapter(mPeriodAdapter);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Checks run in order and stop at the first failure, showing the error on its field: the
     * account is checked, then the secret, then the secret's Base32 decoding. Errors from a
     * previous attempt are cleared first.
     */
    public void onClickAddAccount(View view) {
        tilAccount.setErrorEnabled(false);
        tilSecret.setErrorEnabled(false);
        final String account = tilAccount.getEditText().getText().toString();
        if (TextUtils.isEmpty(account)) {
            tilAccount.setError("must not be empty!");
            return;
        }

        final String secret = tilSecret.getEditText().getText().toString();
        if (TextUtils.isEmpty(secret)) {
            tilSecret.setError("must not be empty!");
            return;
        }

        try {
            // The limit applies to decoded bytes, not characters: each Base32 character carries 5
            // bits, so a 104-character secret decodes to 65 bytes and is rejected.
            final int secretLength = Base32.decode(secret).length;
            if (secretLength > 64) {
                tilSecret.setError("Security key is too long");
                return;
            }
        } catch (Base32.DecodingException e) {
            e.printStackTrace();
            tilSecret.setError("Invalid format (Require Base32)");
            return;
        }

        final String issuer = tilIssuer.getEditText().getText().toString();
        final ESOTPType type = getOTPType();
        if (TextUtils.isEmpty(issuer)) {
            // For HOTP the period spinner has no adapter, so getPeriod would have no selected item
            // to parse; the period is therefore read only for TOTP.
            if(type== ESOTPType.TOTP) {
                esOTPData = new ESOTPData(secret, account, getHashAlg(), getPeriod(), getDigits(), type);
            }else{
                esOTPData = new ESOTPData(secret, account, getHashAlg(), getDigits(), type);
            }
        } else {
            if(type== ESOTPType.TOTP) {
                esOTPData = new ESOTPData(secret, issuer, account, getHashAlg(), getPeriod(), getDigits(), type);
            }else {
                esOTPData = new ESOTPData(secret, issuer, account, getHashAlg(), getDigits(), type);
            }
        }
        // When disconnected, the write is deferred rather than refused: the inputs are frozen so
        // the stored esOTPData matches the screen, and onConnected resumes the write.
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


    /**
     * Called from the snackbar's cancel action; clearing the flag stops a later connection from
     * writing the account.
     */
    private void cancelAddAccount() {
        waitingAddAccount = false;
        enableInput(true);
    }

    private void enableInput(boolean enable) {
        otpTypeSpinner.setEnabled(enable);
        algSpinner.setEnabled(enable);
        // The period spinner stays disabled while it has no adapter, so re-enabling input keeps it
        // locked under HOTP.
        periodSpinner.setEnabled(enable && periodSpinner.getAdapter()!=null);
        digitsSpinner.setEnabled(enable);
        tilIssuer.setEnabled(enable);
        tilAccount.setEnabled(enable);
        tilSecret.setEnabled(enable);
        cbReqButton.setEnabled(enable);
        btnAddAccount.setEnabled(enable);
    }

    /**
     * The flag is cleared first so that a further onConnected callback cannot submit the same
     * account twice. On success the screen finishes with RESULT_OK; an ESException is reported
     * through handleESException and the user stays on the form. In both cases the snackbar is
     * dismissed and the inputs are re-enabled.
     */
    private void addAccount() {
        waitingAddAccount = false;
        if (esOTPData != null) {
            try {
                esFIDOKey.addOTPAccount(esOTPData, getReqPressBtn());
                setResult(Activity.RESULT_OK);
                finish();
            } catch (ESException e) {
                handleESException(e);
            }
            dismissSnackBar();
        }
        enableInput(true);
    }

    /**
     * Persists the choice so that initData restores it the next time the screen opens.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        spHelper.saveRequirePressState(isChecked);
    }

    private HashAlgorithm getHashAlg() {
        // The spinner's item strings must be exact HashAlgorithm constant names, or valueOf throws
        // IllegalArgumentException.
        return HashAlgorithm.valueOf((String) algSpinner.getSelectedItem());
    }

    private int getPeriod() {
        // Period items carry a seconds suffix, so "30s" becomes "30" and parses to 30.
        return Integer.parseInt(((String) periodSpinner.getSelectedItem())
                .replace("s", ""));
    }

    private ESOTPType getOTPType() {
        return ESOTPType.valueOf((String) otpTypeSpinner.getSelectedItem());
    }

    private int getDigits() {
        return Integer.parseInt((String) digitsSpinner.getSelectedItem());
    }

    private boolean getReqPressBtn() {
        return cbReqButton.isChecked();
    }

    @Override
    public void onConnected(TransportType type) {
        if (waitingAddAccount) {
            addAccount();
        }
    }

    @Override
    public void onDisconnected() {

    }
}
