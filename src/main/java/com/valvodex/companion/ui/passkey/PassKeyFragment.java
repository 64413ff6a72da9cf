/*
 * Shows the passkey credentials read from an authenticator and drives the PIN, fingerprint and
 * connection prompts needed to read them. onViewCreated observes LiveData states in
 * PassKeyViewModel: waiting for connection, loading, PIN required, fingerprint verification,
 * errors, the credential list and quantity info. It maps each state onto a dialog, a snackbar or
 * the visibility of the list, tip and info panel. The host MainActivity drives search through
 * onQueryTextChange, and the visibility callbacks switch the view model's connect-event handling
 * on and off. clearData returns the screen to a waiting state and is reached from the adapter,
 * from the view model callback and from two SharedViewModel signals split by MyApplication.isNfc.
 */
package com.valvodex.companion.ui.passkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mividex.authenticatorsdk.ESException;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.valvodex.companion.MyApplication;
import com.valvodex.companion.R;
import com.valvodex.companion.ui.CredentialActivity;
import com.valvodex.companion.ui.main.MainActivity;
import com.valvodex.companion.ui.otp.adapter.AccountAdapter;
import com.valvodex.companion.utils.DensityUtils;
import com.valvodex.companion.utils.ESSearchable;
import com.valvodex.companion.utils.FragmentVisibilityListener;
import com.valvodex.companion.utils.SharedPreferencesHelper;
import com.valvodex.companion.utils.Util;
import com.valvodex.companion.viewmodel.MainViewModel;
import com.valvodex.companion.viewmodel.PassKeyViewModel;
import com.valvodex.companion.viewmodel.SharedViewModel;

import java.util.Locale;

/**
 * Views, dialogs and the adapter are created in onCreateView and onViewCreated, so the search and
 * visibility callbacks assume both have run.
 */
public class PassKeyFragment extends Fragment
        implements ESSearchable, FragmentVisibilityListener {
    private TextView tvPasskeyUsed;
    private TextView tvPasskeyIgnored;
    private RecyclerView rvCredentials;
    private View llNoResults;
    private TextView tvNoResults;
    private TextView tvTip;
    private PassKeyViewModel mViewModel;
    private SharedPreferencesHelper spHelper;
    private AlertDialog loadingDialog;
    private ConstraintLayout clPasskeyInfo;

    private CredentialAdapter credentialAdapter;

    private AlertDialog pinDialog;
    private AlertDialog verifyFingerprintDialog;
    private AlertDialog alwaysUvPinDialog;
    private View verifyFingerprintLayout;
    private ViewGroup parentLayout;
    private MainActivity parentActivity;
    private SharedViewModel sharedViewModel;
    private Snackbar snackbar;
    /**
     * Matches the result of CredentialActivity in onActivityResult to the launch made from the
     * item listener.
     */
    private static final int CREDENTIAL_REQUEST_CODE = 12;
    /**
     * Set to true when quantity info arrives and to false on clear or when a PIN is required.
     * onVisible reads it to decide whether the host shows or hides search.
     */
    private boolean shouldShowSearch = false;

    /**
     * Guard shared by the error observer and showNFCWarning, so at most one of their dialogs is
     * open at a time. Each dialog's confirm listener sets it back to false.
     */
    private boolean dialogShowed = false;

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // The filter reports how many items it ignored. If every credential is ignored and the
        // query is not empty, the quoted query is shown as "no results". For example, 3
        // credentials and query "abc" matching none gives count 3 == size 3. An empty list
        // overrides this: the tip is shown and the no-results view is hidden again.
        credentialAdapter.filter(query,new AccountAdapter.FilterCallback(){
            @Override
            public void onItemsIgnored(int count) {
                if (count == credentialAdapter.getCredentials().size()&&!query.isEmpty()) {
                    tvNoResults.setText("“" + query+"”");
                    llNoResults.setVisibility(View.VISIBLE);
                } else {
                    llNoResults.setVisibility(View.GONE);
                }
                if (credentialAdapter.getCredentials().isEmpty()) {
                    tvTip.setVisibility(View.VISIBLE);
                    llNoResults.setVisibility(View.GONE);
                }
                tvPasskeyIgnored.setText(count + " ignored");
            }
        });
        // Returning true tells the search view the change was handled here.
        return true;
    }
    public PassKeyFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pass_key_fragment, container, false);
        tvPasskeyUsed = v.findViewById(R.id.tv_passkey_used);
        tvPasskeyIgnored = v.findViewById(R.id.tv_passkey_used_ignored);
        tvTip = v.findViewById(R.id.tv_tips);
        clPasskeyInfo = v.findViewById(R.id.cl_passkey_info);
        rvCredentials = v.findViewById(R.id.rv_credentials);
        tvNoResults = v.findViewById(R.id.tv_no_results);
        llNoResults = v.findViewById(R.id.ll_no_results);
        parentLayout = v.findViewById(R.id.passkey_fragment);
        // clearData is handed to the adapter as its callback, so the adapter can reset this screen
        // as well as its own list.
        credentialAdapter = new CredentialAdapter(new SharedPreferencesHelper(inflater.getContext()), this::clearData);
        rvCredentials.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        rvCredentials.setAdapter(credentialAdapter);
        // Assumes the host is MainActivity; any other host fails this cast.
        parentActivity = (MainActivity) requireActivity();
        final View activityRootView = requireActivity().findViewById(android.R.id.content);
        // Tapping the tip turns connect handling back on and asks the view model to act at once if
        // a key is already connected.
        tvTip.setOnClickListener(view -> {
            mViewModel.setHandleConnectEvent(true, getActivity());
            mViewModel.doIfConnected();
        });
        // The position travels to CredentialActivity and comes back in its result, so
        // onActivityResult can remove that row.
        credentialAdapter.setItemEventListener((position, credential) -> {
            Intent intent = new Intent(getContext(), CredentialActivity.class);
            intent.putExtra("credential", credential);
            intent.putExtra("position", position);
            startActivityForResult(intent, CREDENTIAL_REQUEST_CODE);
        });

        // The indefinite snackbar is shown while waitingConnectState is true; its cancel action
        // stops the pending operations in the view model.
        snackbar = Util.createSnackBar(activityRootView, Snackbar.LENGTH_INDEFINITE,
                R.string.wait_for_connection, R.string.snackbar_action_cancel, view -> {
                    mViewModel.cancelWaitingOperations();
                });
        return v;
    }

    /**
     * Hides the list and info panel, restarts the adapter's clear timer, shows the waiting tip,
     * hides search and hides the change-PIN option with -1. It leaves the adapter's items alone;
     * callers call credentialAdapter.clearData themselves.
     */
    private void clearData() {
        shouldShowSearch = false;
        clPasskeyInfo.setVisibility(View.INVISIBLE);
        rvCredentials.setVisibility(View.INVISIBLE);
        credentialAdapter.initializeClearListTimer();
        this.tvTip.setVisibility(View.VISIBLE);
        tvTip.setText(R.string.wait_for_connection);
        llNoResults.setVisibility(View.GONE);
        parentActivity.hideSearch();
        // getActivity is null once the fragment is detached, so the change-PIN toggle is skipped
        // in that case.
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.toggleChangePinTextShowing(-1, true);
        }
    }

    /**
     * With passkeys, the tip is hidden and the panel and list are shown. Without them, the tip
     * shows the no-passkeys text and both are hidden. INVISIBLE keeps their layout space.
     */
    private void updatePasskeysState(boolean hasPasskeys) {
        this.tvTip.setText(hasPasskeys ? R.string.wait_for_connection : R.string.tips_no_passkeys);
        this.tvTip.setVisibility(hasPasskeys ? View.INVISIBLE : View.VISIBLE);
        clPasskeyInfo.setVisibility(hasPasskeys ? View.VISIBLE : View.INVISIBLE);
        rvCredentials.setVisibility(hasPasskeys ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = this.getContext();

        // Read by the requirePIN observer to find out whether fingerprint verification is enabled
        // in settings.
        spHelper = new SharedPreferencesHelper(requireContext());

        // One loading dialog is reused by every loadingState change.
        loadingDialog = Util.createLoadingDialog(context);

        initVerifyFingerprintDialog();

        // SharedViewModel comes from the application's ViewModelStore rather than the activity's,
        // so its state outlives this activity and is shared with any screen using that store.
        MyApplication app = (MyApplication) requireActivity().getApplication();
        ViewModelProvider.AndroidViewModelFactory viewModelFactory = new ViewModelProvider.AndroidViewModelFactory(app);
        ViewModelProvider provider = new ViewModelProvider(app.getViewModelStore(),viewModelFactory);
        sharedViewModel = provider.get(SharedViewModel.class);
        // Settings actions reset the screen only in NFC mode; the clear observer below handles the
        // other mode, so only one of the two acts for a given value of isNfc.
        sharedViewModel.getSettingsAction().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String action) {
                if (!MyApplication.isNfc) return;
                clearData();
                if (credentialAdapter!=null){
                    credentialAdapter.clearData();
                }
            }
        });
        sharedViewModel.clear.observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String action) {
                if (MyApplication.isNfc) return;
                clearData();
                if (credentialAdapter!=null){
                    credentialAdapter.clearData();
                }
            }
        });
        // Scoped to this fragment, so a new fragment instance gets a new PassKeyViewModel.
        mViewModel = new ViewModelProvider(this).get(PassKeyViewModel.class);
        // The callback clears the screen and the adapter, then publishes "clear" as a settings
        // action for other SharedViewModel observers.
        mViewModel.callback = new Runnable() {
            @Override
            public void run() {
                clearData();
                credentialAdapter.clearData();
                sharedViewModel.setSettingsAction("clear");
            }
        };
        MainViewModel mainViewModel = new ViewModelProvider(getActivity()).get(MainViewModel.class);
        // When waiting starts, the NFC warning is shown first if MyApplication.isNeedNFCWarn is
        // set, then the snackbar; when waiting ends, the snackbar is dismissed.
        mViewModel.waitingConnectState.observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean waiting) {
                if (waiting) {
                    if (MyApplication.isNeedNFCWarn)
                        showNFCWarning();
                    snackbar.show();
                } else {
                    dismissSnackBar();
                }
            }
        });
        // A false value dismisses the dialog at once if it is showing. Otherwise it checks again
        // after 500 ms, so a dialog that becomes visible shortly after is still closed.
        mViewModel.loadingState.observe(getViewLifecycleOwner(), it -> {
            if (it) {
                if (!loadingDialog.isShowing())
                    loadingDialog.show();
            } else {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                } else {
                    Runnable r = () -> {
                        if (loadingDialog.isShowing())
                            loadingDialog.dismiss();
                    };
                    Util.uiHandler.postDelayed(r, 500);
                }
            }
        });
        // On true, the image goes back to the first fingerprint frame, the done mark is hidden,
        // and the dialog is shown. On false, it shows the last frame, fades in the done mark after
        // 200 ms over 500 ms, and dismisses the dialog at 1200 ms if it is still open. Any
        // exception from that dismiss is ignored.
        mViewModel.verifyingFingerprint.observe(getViewLifecycleOwner(), it -> {
            if (it) {
                if (verifyFingerprintLayout != null) {
                    ImageView ivFingerprint = verifyFingerprintLayout.findViewById(R.id.iv_fingerprint);
                    ImageView ivEnrollDone = verifyFingerprintLayout.findViewById(R.id.iv_enroll_done);
                    if (ivFingerprint != null) {
                        ivFingerprint.setImageResource(R.drawable.fingerprint_1);
                    }
                    if (ivEnrollDone != null) {
                        ivEnrollDone.setAlpha(0);
                        ivEnrollDone.setScaleX(0);
                        ivEnrollDone.setScaleY(0);
                    }
                }

                if (verifyFingerprintDialog != null)
                    verifyFingerprintDialog.show();

            } else {
                if (verifyFingerprintLayout != null) {
                    ImageView ivFingerprint = verifyFingerprintLayout.findViewById(R.id.iv_fingerprint);
                    ImageView ivEnrollDone = verifyFingerprintLayout.findViewById(R.id.iv_enroll_done);
                    if (ivFingerprint != null) {
                        ivFingerprint.setImageResource(R.drawable.fingerprint_5);
                    }
                    if (ivEnrollDone != null) {
                        Util.uiHandler.postDelayed(() -> {
                            ivEnrollDone.animate().alpha(1).scaleX(1).scaleY(1).setDuration(500);
                        }, 200);
                    }
                    if (verifyFingerprintDialog != null)
                        Util.uiHandler.postDelayed(() -> {
                            if (verifyFingerprintDialog.isShowing()) {
                                try {
                                    verifyFingerprintDialog.dismiss();
                                } catch (Exception e) {

                                }
                            }
                        }, 1200);
                }

            }
        });
        mViewModel.requirePIN.observe(getViewLifecycleOwner(), it -> {
            // The fingerprint setting is pushed to the view model before support is queried, so
            // isFingerprintsSupported sees the current preference.
            boolean usingFP = spHelper.getFingerprintVerificationEnabled();
            mViewModel.setIsFingerprintEnabled(usingFP);
            final boolean isFPSupported = mViewModel.isFingerprintsSupported();
            if (it) {
                // hide the panel
                credentialAdapter.reset();
                shouldShowSearch = false;
                parentActivity.hideSearch();
                tvTip.setVisibility(View.VISIBLE);
                clPasskeyInfo.setVisibility(View.GONE);
                // hide the 'change pin' option
                ((MainActivity) requireActivity()).toggleChangePinTextShowing(-1, true);
                // An open PIN dialog means a prompt is already pending, so no second one is
                // created.
                if (pinDialog != null && pinDialog.isShowing()) {
                    return;
                } else {
                    // alwaysUvPinDialog is only created here, so the requireAlwaysUvPIN observer
                    // depends on this branch having run before it receives true.
                    alwaysUvPinDialog = Util.createPinEnterDialog(getContext(), "Toggle AlwaysUv", "", 0, pin -> {
                        mViewModel.toggleAlwaysUv(pin, true);
                    }, () -> {
                    });
                    // With fingerprint enabled and supported, credentials are enumerated with a
                    // null PIN. Otherwise the PIN the user enters is passed to enumCredentials.
                    if (usingFP && isFPSupported) {
                        mViewModel.enumCredentials(null, true);
                    } else {
                        if (pinDialog != null && pinDialog.isShowing())
                            return;
                        this.pinDialog = Util.createPinEnterDialog(context, null, "", 0, pin -> {
                            mViewModel.enumCredentials(pin, true);
                        }, () -> {
                        });
                        pinDialog.show();
                    }
                }

            } else {
                // A false value only closes an open PIN dialog; the panel stays hidden until new
                // credentials arrive.
                if (pinDialog != null && pinDialog.isShowing()) pinDialog.dismiss();
            }
        });

        // Same panel reset as for requirePIN, except the adapter is not reset; the entered PIN is
        // passed to toggleAlwaysUv.
        mViewModel.requireAlwaysUvPIN.observe(getViewLifecycleOwner(), it -> {
            if (it) {
                // hide the panel
                shouldShowSearch = false;
                parentActivity.hideSearch();
                tvTip.setVisibility(View.VISIBLE);
                clPasskeyInfo.setVisibility(View.GONE);
                // hide the 'change pin' option
                ((MainActivity) requireActivity()).toggleChangePinTextShowing(-1, true);
                if (alwaysUvPinDialog.isShowing()) {
                    return;
                } else {
                    alwaysUvPinDialog.show();
                }

            } else {
                if (alwaysUvPinDialog.isShowing()) alwaysUvPinDialog.dismiss();
            }
        });
        mViewModel.success.observe(getViewLifecycleOwner(), it -> {
        });
        mViewModel.error.observe(getViewLifecycleOwner(), error -> {
            String msg = error.getMessage();

            // A communication error gets a short toast. Any other error gets a dialog, but only when
            // no error dialog is already open. dialogShowed is reset when that dialog is confirmed.
            if (error.getErrorCode() == ESException.COMMUNICATION_ERROR) {
                String text = getString(R.string.tips_comm_error);
                Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show();
            } else {
                if (!dialogShowed) {
                    dialogShowed = true;
                    Util.createErrorDialog(requireContext(), msg,
                            it -> dialogShowed = false
                    ).show();
                }
            }
        });
        // Each new list replaces the adapter's items and sets visibility by emptiness. It then
        // refreshes the change-PIN option after a delay and restarts the clear timer.
        mViewModel.credentials.observe(getViewLifecycleOwner(), list -> {
            credentialAdapter.updateCredentials(list);
            updatePasskeysState(!list.isEmpty());
            updateChangePinText();
            credentialAdapter.initializeClearListTimer();
        });

        // Used count is total minus remain: total 25 and remain 22 gives "3/25 used". Locale.US
        // keeps the digits ASCII. Search is shown here only while the info panel is not yet
        // visible.
        mViewModel.credentialQuantityInfo.observe(getViewLifecycleOwner(), info -> {
            shouldShowSearch = true;
            if (clPasskeyInfo.getVisibility() != View.VISIBLE) {
                parentActivity.showSearch(true);
            }

            tvPasskeyUsed.setText(String.format(Locale.US, "%d/%d used", info.total - info.remain, info.total));
        });
    }


    /**
     * The dialog cannot be cancelled and its close icon is hidden, so only the
     * verifyingFingerprint observer closes it. Dismissal resets the done mark, so the next show
     * starts with it hidden.
     */
    private void initVerifyFingerprintDialog() {
        verifyFingerprintLayout = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_enrolling, null);
        verifyFingerprintDialog = new MaterialAlertDialogBuilder(requireContext())
                .setView(verifyFingerprintLayout)
                .setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.shape_dialog))
                .setBackgroundInsetStart(DensityUtils.dip2px(requireContext(), 16))
                .setBackgroundInsetEnd(DensityUtils.dip2px(requireContext(), 16))
                .setCancelable(false)
                .create();

        TextView tvTitle = verifyFingerprintLayout.findViewById(R.id.tv_enroll_title);
        tvTitle.setText("Verify Fingerprint");

        TextView tvSteps = verifyFingerprintLayout.findViewById(R.id.tv_enroll_steps);
        tvSteps.setText("If fingerprint verification fails, disable it in Settings to fall back to PIN authentication");
        tvSteps.setVisibility(View.VISIBLE);

        ImageView ivClose = verifyFingerprintLayout.findViewById(R.id.iv_close_enroll);
        ImageView ivEnrollDone = verifyFingerprintLayout.findViewById(R.id.iv_enroll_done);

        ivClose.setVisibility(View.GONE);
        verifyFingerprintDialog.setOnDismissListener(dialog -> {
            ivEnrollDone.setAlpha(0);
            ivEnrollDone.setScaleX(0);
            ivEnrollDone.setScaleY(0);
        });
    }


    /**
     * A null adapter means the device has no NFC, and a disabled adapter gets its own warning; an
     * enabled adapter shows nothing. Both dialogs respect the dialogShowed guard.
     */
    protected void showNFCWarning() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this.getContext());
        if (adapter == null) {
            if (!dialogShowed) {
                dialogShowed = true;
                Util.createErrorDialog(requireContext(), getString(R.string.warning_nfc_unsupported),
                        new Util.ConfirmListener() {
                            @Override
                            public void onConfirm(String value) {
                                dialogShowed = false;
                            }
                        }
                ).show();
            }
        } else if (!adapter.isEnabled()) {
            if (!dialogShowed) {
                dialogShowed = true;
                Util.createErrorDialog(requireContext(), getString(R.string.warning_nfc_disable),
                        new Util.ConfirmListener() {
                            @Override
                            public void onConfirm(String value) {
                                dialogShowed = false;
                            }
                        }
                ).show();
            }
        }
    }

    private void dismissSnackBar() {
        // Dismisses only a visible snackbar, so a false state that arrives while nothing is shown
        // has no effect.
        if (snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    /**
     * Only an OK result from the credential request with a position of 0 or more removes a row. A
     * missing extra yields -1 and changes nothing. After removal, the panel state follows the
     * remaining count and the view model's cache is updated.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CREDENTIAL_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            int position = data.getIntExtra("position", -1);
            if (position >= 0) {
                credentialAdapter.remove(position);
                updatePasskeysState(!credentialAdapter.getCredentials().isEmpty());
                mViewModel.updateCacheAfterDelete();
            }
        }
    }

    /**
     * After 500 ms, unless the PIN dialog is open, the host shows the change-PIN option with 1
     * when a PIN is set and 0 when none is set.
     */
    public void updateChangePinText() {

        Util.uiHandler.postDelayed(() -> {
            if (pinDialog != null && pinDialog.isShowing()) return;
            if (mViewModel.hasPinCodeSet()) {
                ((MainActivity) requireActivity()).toggleChangePinTextShowing(1, true);
            } else {
                ((MainActivity) requireActivity()).toggleChangePinTextShowing(0, true);
            }

        }, 500);
    }

    /**
     * Does nothing until onViewCreated has created the view model. It then restores search from
     * shouldShowSearch and re-enables connect handling. Outside NFC mode with a connection
     * present, it also resets the view model for a new key.
     */
    @Override
    public void onVisible() {
        if (mViewModel != null) {
            if (shouldShowSearch) {
                parentActivity.showSearch(true);
            } else {
                parentActivity.hideSearch();
            }
            mViewModel.setHandleConnectEvent(true, getActivity());
            mViewModel.doIfConnected();
            if (!MyApplication.isNfc && MyApplication.isCon) {
                mViewModel.resetForNewKey();
            }
        }
    }

    /**
     * Turns off the connect handling that onVisible turned on; the view model check covers a
     * fragment hidden before its view was created.
     */
    @Override
    public void onHidden() {
        if (mViewModel != null) {
            mViewModel.setHandleConnectEvent(false, getActivity());
        }
    }
}
