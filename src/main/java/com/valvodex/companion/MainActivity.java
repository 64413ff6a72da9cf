/*
 * Shows the OTP accounts stored on a connected security key as a searchable list, and lets the
 * user add accounts by QR scan or manual entry, copy codes, request fresh codes and delete
 * accounts. Key reads and token refreshes run through esFIDOKey inside executeAsyncTask. Their
 * results go into the shared AccountDataList, after which the adapter is notified. When the key is
 * not connected, a delete or token request is parked in a waiting field and replayed from
 * onConnected, which otherwise just rereads the accounts. Settings changes arrive through the
 * listener registered in onCreate and removed in onDestroy.
 */
package com.valvodex.companion;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.ESOTPAccount;
import com.mividex.authenticatorsdk.ESOTPData;
import com.mividex.authenticatorsdk.ESOTPType;
import com.mividex.authenticatorsdk.transport.TransportType;
import com.mividex.esqrscanner.QRScannerActivity;
import com.mividex.esqrscanner.TitleBarSetting;
import com.valvodex.companion.view.DensityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the adapter's item listener, the search box's query listener and the application's
 * settings listener, so all those callbacks land in this activity.
 */
public class MainActivity extends BaseActivity implements
        AccountAdapter.ItemEventListener, SearchView.OnQueryTextListener, MyApplication.SettingsChangeListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Distinct codes let onActivityResult and onRequestPermissionsResult tell apart which request
     * a result belongs to.
     */
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 1;
    private static final int REQUEST_CODE_QR_SCAN = 2;
    private static final int REQUEST_CODE_ADD_ACCOUNT = 3;
    private static final int REQUEST_CODE_SETTINGS = 4;

    private FloatingActionButton fab;

    private TextView tvTips;
    private LinearLayout llAddAccount;
    private RecyclerView recyclerView;
    private AccountDataList accountDataList;
    private AccountAdapter accountAdapter;
    /**
     * Set true in onResume and false in onPause; onConnected and onRefreshToken skip key work
     * while it is false.
     */
    private boolean isActivityVisible;
    private ClipboardManager clipboardManager;
    /**
     * Built once in initAboutDialog and reused every time the about menu item is picked.
     */
    private Dialog mAboutDialog;

    /**
     * Runs the delayed tasks that clear an account's HOTP refreshing mark; each task is posted
     * with its account as the token so that one account's pending clear can be removed on its own.
     */
    private Handler mHOTPFreshHandler = new Handler();

    /* Accounts waiting for an action once the key is connected. */
    private ESOTPAccount waitingRequireToken;
    /**
     * Checked before waitingRequireToken in onConnected; each waiting field is cleared when the
     * snackbar action is tapped or once its action has been replayed.
     */
    private ESOTPAccount waitingDeleteAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marks the window secure so the one-time codes in the list cannot be captured in
        // screenshots or shown in the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContent(R.layout.content_main);

        initView();

        // The NFC warning depends only on an application-wide flag read at creation.
        if (MyApplication.isNeedNFCWarn) {
            showNFCWarning();
        }

        // Removing the same listener in onDestroy keeps the application's listener list from
        // holding on to a destroyed activity.
        MyApplication.addSettingsChangeListener(this);

        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        MyApplication.removeSettingsChangeListener(this);
    }

    @Override
    public String getToolBarTitle() {
        return getResources().getString(R.string.label_accounts);
    }

    /**
     * Order matters: the recycler view must exist before hideSoftInput uses its window token, and
     * llAddAccount must be found before the FAB, since setAddAccountState touches both.
     */
    private void initView() {
        tvTips = (TextView) findViewById(R.id.tv_tips);

        initAddAccountView();
        initRecyclerView();
        initSearchView();
        initAboutDialog();

        addFloatingActionBtn();

        hideSoftInput();
    }

    private void initAboutDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_about, null);

        TextView tvAboutApp = (TextView) view.findViewById(R.id.tv_about_app);
        // The fixed version text is substituted into the text_app_info string resource.
        tvAboutApp.setText(String.format(getResources().getString(R.string.text_app_info),
                "1.0.0.2"));

        mAboutDialog = new AlertDialog.Builder(this)
                .setView(view)
                .create();
    }

    /**
     * Wires the add-account panel: scanning goes through the camera permission check, while manual
     * entry opens AddAccountActivity with null instead of scanned OTP data.
     */
    private void initAddAccountView() {
        llAddAccount = (LinearLayout) findViewById(R.id.ll_account_add_ways);

        LinearLayout llScan = (LinearLayout) findViewById(R.id.ll_scan);
        LinearLayout llManualEntry = (LinearLayout) findViewById(R.id.ll_manual_entry);

        llScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startQRScan();
            }
        });

        llManualEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddAccountActivity.startForResult(MainActivity.this, REQUEST_CODE_ADD_ACCOUNT, null);
            }
        });
    }

    /**
     * The inner search views are looked up by id and may be absent, so each tweak is guarded by a
     * null check.
     */
    private void initSearchView() {
        final SearchView searchView = (SearchView) findViewById(R.id.searchview);

        final TextView tvSearch = (TextView) searchView.findViewById(R.id.search_src_text);
        if (tvSearch != null) {
            tvSearch.setTextSize(14);
        }

        View plate = searchView.findViewById(R.id.search_plate);
        if (plate != null) {
            plate.setBackgroundColor(Color.TRANSPARENT);
        }

        View searchCloseBtn = searchView.findViewById(R.id.search_close_btn);
        if (searchCloseBtn != null) {
            searchCloseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the query fires onQueryTextChange with an empty string, which
                    // resets the adapter's filter.
                    searchView.setQuery("", true);
                }
            });
        }
        searchView.setOnQueryTextListener(this);
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.rv_accounts);
        recyclerView.setLayoutManager(
                new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.list_divider));
        recyclerView.addItemDecoration(itemDecoration);

        // The list starts empty and is shared with the adapter, so updating accountDataList and
        // then calling notifyDataSetChanged is how the screen redraws.
        accountDataList = new AccountDataList(new ArrayList<>());
        accountAdapter = new AccountAdapter(accountDataList);
        accountAdapter.setItemEventListener(this);
        recyclerView.setAdapter(accountAdapter);
    }

    /**
     * The FAB is created in code and added to rootLayout at the bottom end with 16dp margins;
     * tapping it leaves edit mode and opens the add panel.
     */
    private void addFloatingActionBtn() {
        fab = new FloatingActionButton(this);
        fab.setBackgroundTintList(getResources().getColorStateList(R.color.item_background));
        fab.setImageResource(R.drawable.ic_add_gray_40dp);

        CoordinatorLayout.LayoutParams params =
                new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        int margin = DensityUtils.dip2px(this, 16);
        params.setMargins(margin, margin, margin, margin);

        rootLayout.addView(fab, params);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountAdapter.cancelEditAccount();
                setAddAccountState(true);
            }
        });
    }

    /**
     * The add panel and the FAB are never shown together: showing the panel hides the FAB and
     * hiding it brings the FAB back.
     */
    private void setAddAccountState(boolean addAccountState) {
        llAddAccount.setVisibility(addAccountState ? View.VISIBLE : View.GONE);
        if (addAccountState) {
            fab.hide();
        } else {
            fab.show();
        }
    }

    /**
     * A finger lift above the top edge of the add panel closes it. For example, with the panel's
     * top at screen y 1500, a release at rawY 900 hides it, while one at 1600 leaves it open. The
     * event is still passed on so the touched view handles it too.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int[] location = new int[2];
            llAddAccount.getLocationOnScreen(location);
            if (event.getRawY() < location[1]) {
                setAddAccountState(false);
            }
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Without camera permission this only asks for it and returns; onRequestPermissionsResult
     * calls back here after a grant, so the scanner opens only once permission is held.
     */
    private void startQRScan() {
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CODE_CAMERA_PERMISSION);
            return;
        }

        TitleBarSetting setting = TitleBarSetting.newBuilder()
                .navigationIcon(R.drawable.ic_navigate_before_white_24dp)
                .backgroundColor(Color.TRANSPARENT)
                .build();
        QRScannerActivity.startForResult(this,
                REQUEST_CODE_QR_SCAN,
                getResources().getString(R.string.qr_title),
                getResources().getString(R.string.qr_tip),
                setting);
    }

    /**
     * Set tips to the TextView. And the TextView is invisible when the tips is empty string or null.
     */
    private void setTips(final String tips) {
        // Posted to the UI thread because readAccount and requireToken call this from their
        // background task.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(tips)) {
                    tvTips.setVisibility(View.GONE);
                } else {
                    tvTips.setText(tips);
                    tvTips.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Moving focus to the list takes it away from the search box once the keyboard is hidden.
     */
    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
        }

        recyclerView.requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The edit item is enabled only while there are accounts to edit.
        setEditEnable(!accountDataList.isEmpty());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_edit:
                accountAdapter.editAccount();
                break;
            // This item leaves edit mode; unknown items fall through to the base class.
            case R.id.action_menu:
                accountAdapter.cancelEditAccount();
                break;
            case R.id.action_about:
                mAboutDialog.show();
                break;
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        isActivityVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rereads the accounts when coming back to a key that is still connected, so the codes
        // shown are current.
        isActivityVisible = true;
        if (esFIDOKey.isConnected()) {
            readAccount();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the request, the code after this switch shows the waiting-for-connection tip on
        // an empty list, closes the add panel and hides the keyboard.
        switch(requestCode) {
            case REQUEST_CODE_ADD_ACCOUNT:
                if(resultCode == RESULT_OK) {
                    showToast(getString(R.string.tips_add_account_success), Toast.LENGTH_SHORT);
                    readAccount();
                }
                break;
            case REQUEST_CODE_QR_SCAN:
                // Only result code 1811 causes EXTRA_QR_DATA to be read; text that createFromUri
                // rejects is shown as a toast instead of opening the add screen.
                if (resultCode == 1811) {
                    String scanUri = data.getStringExtra("EXTRA_QR_DATA");
                    try {
                        ESOTPData otpData = ESOTPData.createFromUri(scanUri);
                        AddAccountActivity.startForResult(this, REQUEST_CODE_ADD_ACCOUNT, otpData);
                    } catch (IllegalArgumentException e) {
                        showToast(e.getMessage(), Toast.LENGTH_SHORT);
                    }
                }
                break;
            case REQUEST_CODE_SETTINGS:
                // An OK result from settings makes the application reload its settings.
                if (resultCode == RESULT_OK) {
                    ((MyApplication) this.getApplication()).updateSettings();
                }
                break;
        }

        if (accountDataList.isEmpty()) {
            setTips(this.getResources().getString(R.string.wait_for_connection));
        }
        setAddAccountState(false);
        hideSoftInput();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for the camera request retries the scan; a denial or an empty result does
        // nothing.
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startQRScan();
        }
    }

    @Override
    public void onDeleteAccount(final ESOTPAccount account) {
        new AlertDialog.Builder(this).setPositiveButton(R.string.delete_positive_btn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (esFIDOKey.isConnected()) {
                            deleteAccount(account);
                        } else {
                            showConnectionSnackBar(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    waitingDeleteAccount = null;
                                }
                            });
                            waitingDeleteAccount = account;
                        }
                    }
                }).setNegativeButton(R.string.delete_negative_btn, null).setMessage(R.string.delete_message)
                .setCancelable(false).show();
    }

    @Override
    public void onRefreshToken(int period) {
        if (isActivityVisible && esFIDOKey.isConnected()) {
            readAccount();
        }
    }

    @Override
    public void onRequireToken(final ESOTPAccount account) {
        if (esFIDOKey.isConnected()) {
            requireToken(account, false);
        } else {
            showConnectionSnackBar(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    waitingRequireToken = null;
                }
            });
            waitingRequireToken = account;
        }
    }

    @Override
    public void onClickItem(ESOTPAccount account, boolean canCopy) {
        // Copies only when the account has a token and the adapter allows copying; the keyboard is
        // hidden either way.
        String token = account.getToken();
        if (token != null && canCopy) {
            ClipData clipData = ClipData.newPlainText("Label", token);
            clipboardManager.setPrimaryClip(clipData);
            showToast(getString(R.string.tips_copied), Toast.LENGTH_SHORT);
        }

        hideSoftInput();
    }

    @Override
    public void onConnected(TransportType type) {
        // Nothing pending is cleared while invisible, so any parked request waits for a connection
        // made while the activity is shown.
        if (!isActivityVisible) {
            return;
        }

        // At most one action runs per connection: a pending delete first, else a pending token
        // request, else a reread. If both are waiting, the delete runs and the token request stays
        // parked until the next connection.
        if (waitingDeleteAccount != null) {
            deleteAccount(waitingDeleteAccount);
            waitingDeleteAccount = null;
        } else if (waitingRequireToken != null) {
            requireToken(waitingRequireToken, true);
            waitingRequireToken = null;
        } else {
            readAccount();
        }
    }

    @Override
    public void onDisconnected() {

    }

    /**
     * Reads every account in the background and shows tips_no_accounts when the key holds none.
     * Because updateAccountList takes a filter listener, the adapter is notified and the edit item
     * updated only once filtering completes.
     */
    private void readAccount() {
        executeAsyncTask(new Runnable() {
            @Override
            public void run() {
                try {
                    List<ESOTPAccount> otpAccounts = esFIDOKey.readOTPAccount();
                    setTips(otpAccounts.size() == 0 ? getString(R.string.tips_no_accounts) : null);
                    accountDataList.updateAccountList(otpAccounts, new Filter.FilterListener() {
                        @Override
                        public void onFilterComplete(int count) {
                            accountAdapter.notifyDataSetChanged();
                            setEditEnable(!accountDataList.isEmpty());
                        }
                    });
                } catch (ESException e) {
                    handleESException(e);
                }
            }
        });
    }

    /**
     * When isNewConnect is true, the accounts are reread first so the list matches the newly
     * connected key; if that read fails, the refresh is still attempted.
     */
    private void requireToken(final ESOTPAccount account, final boolean isNewConnect) {
        executeAsyncTask(new Runnable() {
            @Override
            public void run() {
                if (isNewConnect) {
                    try {
                        List<ESOTPAccount> otpAccounts = esFIDOKey.readOTPAccount();
                        accountDataList.updateAccountList(otpAccounts, null);
                        setTips(otpAccounts.size() == 0 ? getString(R.string.tips_no_accounts) : null);
                    } catch (ESException e) {
                        handleESException(e);
                    }
                }

                // HOTP accounts are marked as refreshing, and the mark is cleared 5000 ms of
                // uptime later. For example, with uptime 100000 the clear runs at 105000, unless a
                // failed refresh removes it earlier.
                if (account.getType() == ESOTPType.HOTP) {
                    accountDataList.markFreshTokenAccountId(account.getId());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            accountAdapter.notifyDataSetChanged();

                            // HOTP freshing status will not show more than 5 seconds.
                            mHOTPFreshHandler.postAtTime(new Runnable() {
                                @Override
                                public void run() {
                                    // The adapter is redrawn only when unmarkFreshTokenAccountId
                                    // returns true.
                                    boolean needNotify = accountDataList.unmarkFreshTokenAccountId(account.getId());
                                    if (needNotify) {
                                        accountAdapter.notifyDataSetChanged();
                                    }
                                }
                            }, account, SystemClock.uptimeMillis() + 5000);
                        }
                    });
                }

                try {
                    ESOTPAccount newAccount = esFIDOKey.refreshOTPToken(account.getIssuer(), account.getAccount(), MainActivity.this);
                    // The old account object is swapped for the one returned by the key, and the
                    // adapter is redrawn on the UI thread.
                    accountDataList.replaceAccount(account, newAccount);
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            accountAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (ESException e) {
                    if (account.getType() == ESOTPType.HOTP) {
                        // This drops only this account's pending 5-second clear, and unmarks it.
                        mHOTPFreshHandler.removeCallbacksAndMessages(account);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                boolean needNotify = accountDataList.unmarkFreshTokenAccountId(account.getId());
                                if (needNotify) {
                                    accountAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }

                    handleESException(e);
                }
                // The connection snackbar is dismissed whether the refresh succeeded or failed.
                dismissSnackBar();
            }
        });
    }

    /**
     * Deletes on the key first and removes the account from the list only if that call succeeds;
     * on ESException the list is left as it was. It runs on the calling thread rather than through
     * executeAsyncTask.
     */
    private void deleteAccount(final ESOTPAccount account) {
        try {
            esFIDOKey.deleteOTPAccount(account.getIssuer(), account.getAccount());
            accountDataList.removeAccountById(account.getId());
            accountAdapter.notifyDataSetChanged();
            setEditEnable(!accountDataList.isEmpty());
        } catch (ESException e) {
            handleESException(e);
        }
        dismissSnackBar();
    }

    private void setEditEnable(boolean isEnable) {
        // The item is looked up each time and may be missing before the menu is inflated, in which
        // case nothing changes.
        MenuItem item = toolbar.getMenu().findItem(R.id.action_edit);
        if (item != null) {
            item.setEnabled(isEnable);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke refilters the adapter.
        accountAdapter.filter(newText);
        return false;
    }

    @Override
    public void onSettingsChange() {
        // Applies the application-wide hide-codes setting to the list and redraws it.
        accountDataList.setHideToken(MyApplication.isHideCodes);
        accountAdapter.notifyDataSetChanged();
    }
}
