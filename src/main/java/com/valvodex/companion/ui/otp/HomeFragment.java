/*
 * Shows the OTP accounts read through HomeViewModel in a swipeable, searchable list, and drives
 * the dialogs, snackbar and tips that go with each step. onActivityCreated observes the view
 * model's streams (loading, accounts, waiting for connection or key press, deletions, errors,
 * refresh status and updated accounts) and mirrors each one into accountDataList, the adapter and
 * the views. New accounts come from manual entry or from a QR scan that is parsed and handed to
 * AddAccountActivity, and a successful result rereads the accounts. An application-scoped
 * SharedViewModel and a settings listener reset or redraw the list, and onVisible and onHidden
 * switch connect-event handling on and off.
 */
package com.valvodex.companion.ui.otp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.ESOTPAccount;
import com.mividex.authenticatorsdk.ESOTPData;
import com.mividex.esqrscanner.QRScannerActivity;
import com.mividex.esqrscanner.TitleBarSetting;
import com.google.android.material.snackbar.Snackbar;
import com.valvodex.companion.MyApplication;
import com.valvodex.companion.R;
import com.valvodex.companion.ui.AddAccountActivity;
import com.valvodex.companion.ui.main.MainActivity;
import com.valvodex.companion.ui.otp.adapter.AccountAdapter;
import com.valvodex.companion.ui.otp.adapter.AccountDataList;
import com.valvodex.companion.ui.otp.adapter.AccountSwipeCallback;
import com.valvodex.companion.utils.BackPressHandler;
import com.valvodex.companion.utils.ESSearchable;
import com.valvodex.companion.utils.FragmentVisibilityListener;
import com.valvodex.companion.utils.SharedPreferencesHelper;
import com.valvodex.companion.utils.Util;
import com.valvodex.companion.viewmodel.HomeViewModel;
import com.valvodex.companion.viewmodel.SharedViewModel;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class HomeFragment extends Fragment implements AccountAdapter.ItemEventListener, ESSearchable,
        BackPressHandler, FragmentVisibilityListener {
    /**
     * Request codes must stay distinct. CAMERA_PERMISSION is used for the permission request,
     * QR_SCAN and ADD_ACCOUNT for activity results.
     */
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 1;
    private static final int REQUEST_CODE_QR_SCAN = 2;
    private static final int REQUEST_CODE_ADD_ACCOUNT = 3;
    private RecyclerView recyclerView;
    /**
     * Backs the adapter and keeps both the full list and a filtered view, which is why the
     * WithoutFilter methods are used for counts and emptiness.
     */
    private AccountDataList accountDataList;
    private AccountAdapter accountAdapter;
    private ConstraintLayout clAccountInfo;
    private TextView tvTips;
    private TextView tvAccountUsed;
    private TextView tvAccountIgnored;
    private TextView tvNoResults;
    private View llNoResults;

    private Snackbar snackbar;
    private AlertDialog loadingDialog;
    private AlertDialog deleteDialog;
    private AlertDialog pressTipDialog;
    private HomeViewModel mViewModel;
    private SharedViewModel sharedViewModel;
    private MainActivity parentActivity;

    /**
     * Set when accounts load and cleared by clearData. onVisible reads it to decide whether to
     * restore the search box.
     */
    private boolean shouldShowSearch = false;
    /**
     * Prevents stacked error dialogs: it is set when one opens and cleared by that dialog's
     * confirm callback. The error observer, the NFC warnings and QR parse failures all share it.
     */
    private boolean dialogShowed = false;

    private SharedPreferencesHelper sharedPreferencesHelper;
    /**
     * Kept so that onDestroyView can unregister the same instance that onActivityCreated added.
     */
    private MyApplication.SettingsChangeListener settingsChangeListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to this fragment, so the view model outlives view recreation while the fragment
        // lives.
        mViewModel = new ViewModelProvider(this).get(HomeViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment, container, false);

        sharedPreferencesHelper = new SharedPreferencesHelper(inflater.getContext());

        tvTips = view.findViewById(R.id.tv_tips);
        clAccountInfo = view.findViewById(R.id.cl_account_info);
        tvAccountUsed = view.findViewById(R.id.tv_account_used);
        tvAccountIgnored = view.findViewById(R.id.tv_account_ignored);
        // The cast requires the host to be MainActivity. Its search controls are used by
        // clearData, onVisible and the accounts observer.
        parentActivity = (MainActivity) requireActivity();

        tvNoResults = view.findViewById(R.id.tv_no_results);
        llNoResults = view.findViewById(R.id.ll_no_results);

        // Must run after sharedPreferencesHelper is built, because the adapter receives it.
        initRecyclerView(view);

        MyApplication app = (MyApplication) requireActivity().getApplication();
        // Stored in the application's ViewModelStore, so every screen that asks this store gets
        // the same SharedViewModel.
        sharedViewModel = new ViewModelProvider(app.getViewModelStore(), new ViewModelProvider.AndroidViewModelFactory(app))
                .get(SharedViewModel.class);
        sharedViewModel.getSettingsAction().observe(getViewLifecycleOwner(), action -> {
            // The two observers split by mode: settings actions reset the list only in NFC mode,
            // and the clear stream resets it only outside NFC mode.
            if (!MyApplication.isNfc) return;
            clearData();
            if (accountAdapter != null) {
                accountAdapter.clearData();
            }
        });
        sharedViewModel.clear.observe(getViewLifecycleOwner(), clear -> {
            if (MyApplication.isNfc) return;
            clearData();
            if (accountAdapter != null) {
                accountAdapter.clearData();
            }
        });

        // The owner is the same fragment as in onCreate, so this returns the existing
        // HomeViewModel. The callback below is set again each time the view is created.
        mViewModel = new ViewModelProvider(this).get(HomeViewModel.class);

        // Resets this screen and publishes "clear" as a settings action. In NFC mode that action
        // reaches the observer above as well, which clears the list again.
        mViewModel.callback = new Runnable() {
            @Override
            public void run() {
                clearData();
                accountAdapter.clearData();
                sharedViewModel.setSettingsAction("clear");
            }
        };
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created before onActivityCreated registers the observers that show and dismiss it. Its
        // action asks the view model to cancel the pending operation.
        snackbar = Util.createSnackBar(requireActivity().findViewById(android.R.id.content), Snackbar.LENGTH_INDEFINITE, R.string.wait_for_connection, R.string.snackbar_action_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewModel.cancelWaitingOperation();
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadingDialog = Util.createLoadingDialog(getContext());
        // When a hide arrives while the dialog is not showing, one more dismiss is tried after 500
        // ms in case the dialog appears within that window.
        mViewModel.loadingState.observe(getViewLifecycleOwner(), show -> {
            if (show) {
                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            } else {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                } else {
                    Util.uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }
                    }, 500);
                }
            }
        });

        // For each new list: hide the snackbar, show the no-accounts tip only if the list is
        // empty, refilter into accountDataList and reload favourites once filtering completes,
        // then restart the clear-list timer and reveal search.
        mViewModel.accounts.observe(getViewLifecycleOwner(), list -> {
            dismissSnackBar();
            setTips(list.isEmpty() ? getString(R.string.tips_no_accounts) : null);
            accountDataList.updateAccountList(list, new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {
                    accountAdapter.loadFavourites();
                }
            });
            accountAdapter.initializeClearListTimer();
            shouldShowSearch = true;
            parentActivity.showSearch(false);

            clAccountInfo.setVisibility(View.VISIBLE);
            // The count is shown against a fixed 50. For example, 12 accounts gives "12/50 used".
            tvAccountUsed.setText(String.format(Locale.US, "%d/%d used", list.size(), 50));
        });
        // When waiting starts, NFC support is checked first if MyApplication.isNeedNFCWarn is set.
        // Any open delete dialog is then closed before the cancelable snackbar shows.
        mViewModel.waitingConnectState.observe(getViewLifecycleOwner(), show -> {
            if (show) {
                if (MyApplication.isNeedNFCWarn) {
                    showNFCWarning();
                }
                if (deleteDialog != null) {
                    deleteDialog.dismiss();
                }
                snackbar.show();
            } else {
                dismissSnackBar();
            }
        });
        // Removes the account locally instead of rereading. The used count comes from the
        // unfiltered size, so an active search does not change it.
        mViewModel.deletedAccountId.observe(getViewLifecycleOwner(), id -> {
            accountDataList.removeAccountById(id);
            accountAdapter.notifyDataSetChanged();
            dismissSnackBar();
            setTips(accountDataList.isEmptyWithoutFilter() ? getString(R.string.tips_no_accounts) : null);

            clAccountInfo.setVisibility(View.VISIBLE);
            tvAccountUsed.setText(String.format(Locale.US, "%d/%d used", accountDataList.sizeWithoutFilter(), 50));
        });
        mViewModel.error.observe(getViewLifecycleOwner(), e -> {
            dismissSnackBar();
            String msg = e.getMessage();
            // A communication error shows a short toast with the generic communication text. Other
            // errors show their own message in a dialog, unless one is already open.
            if (e.getErrorCode() == ESException.COMMUNICATION_ERROR) {
                msg = getString(R.string.tips_comm_error);
                Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
            } else if (!dialogShowed) {
                dialogShowed = true;
                Util.createErrorDialog(requireContext(), msg, action -> {
                    dialogShowed = false;
                }).show();
            }
        });
        // pair.first is an account id. When pair.second is true, that id's fresh-token mark is
        // removed and the list is redrawn only if a mark was there; otherwise the mark is set and
        // the list is always redrawn.
        mViewModel.hOtpRefreshStatus.observe(getViewLifecycleOwner(), pair -> {
            if (pair.second) {
                if (accountDataList.unmarkFreshTokenAccountId(pair.first)) {
                    accountAdapter.notifyDataSetChanged();
                }
            } else {
                accountDataList.markFreshTokenAccountId(pair.first);
                accountAdapter.notifyDataSetChanged();
            }
        });
        // Uses the same delayed second dismiss as the loading dialog.
        mViewModel.waitingPressState.observe(getViewLifecycleOwner(), show -> {
            if (show) {
                pressTipDialog.show();
            } else {
                if (pressTipDialog.isShowing()) {
                    pressTipDialog.dismiss();
                } else {
                    Util.uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (pressTipDialog.isShowing()) {
                                pressTipDialog.dismiss();
                            }
                        }
                    }, 500);
                }
            }
        });
        // Swaps a single account entry in place without rereading the whole list.
        mViewModel.updateAccount.observe(getViewLifecycleOwner(), pair -> {
            dismissSnackBar();
            accountDataList.replaceAccount(pair.first, pair.second);
            accountAdapter.notifyDataSetChanged();
        });
        // Not cancelable, so only the waitingPressState observer closes it.
        pressTipDialog = new AlertDialog.Builder(getContext()).setCancelable(false)
                .setMessage(getString(R.string.tips_press_key_btn)).create();

        // Reapplies the hide-codes setting to the list on every settings change, until the view
        // is destroyed.
        settingsChangeListener = () -> {
            accountDataList.setHideToken(MyApplication.isHideCodes);
            accountAdapter.notifyDataSetChanged();
        };
        MyApplication.addSettingsChangeListener(settingsChangeListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the add in onActivityCreated. Without it, the listener would keep reaching
        // this fragment's views after they are destroyed.
        MyApplication.removeSettingsChangeListener(settingsChangeListener);
    }

    private void dismissSnackBar() {
        // Observers call this whatever the snackbar's state, so it only dismisses a snackbar that
        // is actually shown.
        if (snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    protected void showNFCWarning() {
        // A null adapter means the device has no NFC, while a present but disabled adapter gets a
        // different message. Both warnings go through dialogShowed, so they never stack on other
        // error dialogs.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getContext());
        if (adapter == null) {
            if (!dialogShowed) {
                dialogShowed = true;
                Util.createErrorDialog(requireContext(), getString(R.string.warning_nfc_unsupported), action -> {
                    dialogShowed = false;
                }).show();
            }
            return;
        }
        if (!adapter.isEnabled()) {
            if (!dialogShowed) {
                dialogShowed = true;
                Util.createErrorDialog(requireContext(), getString(R.string.warning_nfc_disable), action -> {
                    dialogShowed = false;
                }).show();
            }
        }
    }

    public void startManualEntry() {
        // null means no prefilled account, unlike the parsed QR data passed after a scan.
        AddAccountActivity.startForResult(HomeFragment.this, REQUEST_CODE_ADD_ACCOUNT, null);
    }

    public void startQRScan() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Without camera permission it asks first. onRequestPermissionsResult calls this method
        // again once permission is granted, and the check then passes and opens the scanner.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA_PERMISSION);
        } else {
            startQRActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, or an empty result from an interrupted request, does nothing.
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startQRScan();
        }
    }

    /**
     * The scanner screen takes its title, tip text and toolbar style through these extras.
     */
    private void startQRActivity() {
        TitleBarSetting titleBarSetting = TitleBarSetting.newBuilder()
                .navigationIcon(R.drawable.ic_back)

                .backgroundColor(Color.TRANSPARENT)

                .build();
        Intent intent = new Intent(getContext(), QRScannerActivity.class);
        intent.putExtra("EXTRA_UI_TITLE", getResources().getString(R.string.qr_title));
        intent.putExtra("EXTRA_UI_TIP", getResources().getString(R.string.qr_tip));
        intent.putExtra("EXTRA_NEED_TOOL_BAR", titleBarSetting);
        startActivityForResult(intent, REQUEST_CODE_QR_SCAN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both add paths end here. A scan result is parsed and forwarded to AddAccountActivity,
        // and that activity's own RESULT_OK then rereads all accounts.
        if (requestCode == REQUEST_CODE_QR_SCAN) {
            // result code the QR scanner returns when a code was read
            if (resultCode == 1811) {
                String scanUri = data.getStringExtra("EXTRA_QR_DATA");
                if (scanUri != null) {
                    try {
                        // A malformed URI throws IllegalArgumentException, and its message is
                        // shown in a single guarded error dialog.
                        ESOTPData account = ESOTPData.createFromUri(scanUri);
                        AddAccountActivity.startForResult(HomeFragment.this, REQUEST_CODE_ADD_ACCOUNT, account);
                    } catch (IllegalArgumentException e) {
                        if (!dialogShowed) {
                            dialogShowed = true;
                            Util.createErrorDialog(requireContext(), e.getMessage(), new Util.ConfirmListener() {
                                @Override
                                public void onConfirm(String action) {
                                    dialogShowed = false;
                                }
                            }).show();
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_ADD_ACCOUNT) {
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(getContext(), getString(R.string.tips_add_account_success), Toast.LENGTH_SHORT).show();
                mViewModel.readAccounts();
            }
        }
        // Runs for every request code. If nothing is loaded, the screen falls back to the
        // waiting-for-connection tip and hides the account count.
        if (accountDataList.isEmptyWithoutFilter()) {
            setTips(getResources().getString(R.string.wait_for_connection));
            clAccountInfo.setVisibility(View.GONE);
        }
        Util.hideSoftInput(getContext(), recyclerView);
    }

    /**
     * Builds the list with dividers and an adapter over an empty AccountDataList. It adds a toast
     * for favourite toggles, passes clearData as the adapter's reset callback, and wires swipe
     * handling through AccountSwipeCallback.
     */
    private void initRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.rv_accounts);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,
                false);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        Drawable drawable = getResources().getDrawable(R.drawable.list_divider);
        divider.setDrawable(drawable);
        recyclerView.addItemDecoration(divider);
        accountDataList = new AccountDataList(new ArrayList<>());
        accountAdapter = new AccountAdapter(requireContext(), accountDataList,sharedPreferencesHelper, (issuer, isFavourite) -> {
            if (isFavourite) {
                Toast.makeText(requireContext(), issuer + " set as favorite", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(requireContext(), issuer + " removed from favorites", Toast.LENGTH_SHORT).show();
            }
        }, this::clearData);
        accountAdapter.setItemEventListener(this);
        recyclerView.setAdapter(accountAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new AccountSwipeCallback(accountAdapter, requireContext()));
        itemTouchHelper.attachToRecyclerView(recyclerView);

    }

    /**
     * Returns the screen to its waiting-for-connection state: search hidden, account count hidden,
     * no-results notice hidden and the waiting tip shown.
     */
    private void clearData() {
        shouldShowSearch = false;
        parentActivity.hideSearch();
        clAccountInfo.setVisibility(View.GONE);
        llNoResults.setVisibility(View.GONE);
        setTips(requireContext().getString(R.string.wait_for_connection));
    }

    @Override
    public void onDeleteAccount(ESOTPAccount account) {
        if (getActivity() == null) {
            return;
        }
        // Confirming deletes through the view model, which asks for a connection again. Any other
        // answer only redraws the list.
        deleteDialog = Util.createDeleteDialog(requireContext(), null, null, action -> {
            if (Objects.equals(action, "confirm")) {
                mViewModel.deleteAccount(account, true);
            } else {
                accountAdapter.notifyDataSetChanged();
            }
        });
        deleteDialog.show();
    }

    /**
     * The period is ignored. All accounts are reread, and only while this fragment is visible.
     */
    @Override
    public void onRefreshToken(int period) {
        if (isVisible()) {
            mViewModel.readAccounts();
        }
    }

    @Override
    public void onRequireToken(ESOTPAccount account) {
        mViewModel.requireToken(account, false, true);
    }

    @Override
    public void onClickItem(ESOTPAccount account, boolean shouldCopy) {
        // Copies only when the account already has a token and the caller asks for it. The
        // keyboard is hidden either way.
        if (account.getToken() != null && shouldCopy) {
            Util.copy2Clipboard(getContext(), account.getToken());
            Toast.makeText(getContext(), getString(R.string.tips_copied), Toast.LENGTH_SHORT).show();
        }
        Util.hideSoftInput(getContext(), recyclerView);
    }

    /**
     * null hides the tip view. Any other text replaces the tip and shows it.
     */
    private void setTips(String tips) {
        if (tips == null) {
            tvTips.setVisibility(View.GONE);
        } else {
            tvTips.setText(tips);
            tvTips.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the search view, since filtering already
        // happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        accountAdapter.filter(newText, new AccountAdapter.FilterCallback() {
            @Override
            public void onItemsIgnored(int count) {
                // For example, with 5 accounts and a query "abc" that matches none, count is 5, so
                // the no-results view shows the query in quotes. An empty query never shows it,
                // and with no accounts at all the tip replaces the no-results view.
                if (count == accountDataList.sizeWithoutFilter() && !newText.isEmpty()) {
                    tvNoResults.setText("\u201c" + newText + "\u201d");
                    llNoResults.setVisibility(View.VISIBLE);
                } else {
                    llNoResults.setVisibility(View.GONE);
                }
                if (accountDataList.isEmptyWithoutFilter()) {
                    tvTips.setVisibility(View.VISIBLE);
                    llNoResults.setVisibility(View.GONE);
                }
                tvAccountIgnored.setText(count + " ignored");
            }
        });
        return false;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    /**
     * Only the visible fragment handles connect events. On becoming visible it also acts at once
     * if a key is already connected, and the search box is restored from shouldShowSearch.
     */
    @Override
    public void onVisible() {
        // mViewModel is null until onCreate has run, so visibility calls that come earlier are
        // ignored.
        if (mViewModel != null) {
            if (shouldShowSearch) {
                parentActivity.showSearch(false);
            } else {
                parentActivity.hideSearch();
            }
            mViewModel.setHandleConnectEvent(true, getActivity());
            mViewModel.doIfConnected();
        }
    }

    @Override
    public void onHidden() {
        if (mViewModel != null) {
            mViewModel.setHandleConnectEvent(false, getActivity());
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves the back press unconsumed by this fragment.
        return false;
    }
}
