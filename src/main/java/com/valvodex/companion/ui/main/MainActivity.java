/*
 * Main screen that hosts three tabs, OTP codes, passkeys and fingerprints, as fragments in one
 * container where only the current one is shown. Tab clicks and MainViewModel.showFragment both
 * end in replaceFragment, which moves curFragment, slides the tab indicator, bolds the active
 * label and reconfigures the shared add-options bottom sheet. clientPinState drives the Create or
 * Change PIN text, which hides while search is active. Search text goes to the current fragment
 * when it is ESSearchable, connections reach the PIN dialog, and disconnects post a clear event to
 * an app-wide SharedViewModel.
 */
package com.valvodex.companion.ui.main;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.mividex.authenticatorsdk.transport.TransportType;
import com.google.android.material.textfield.TextInputLayout;
import com.valvodex.companion.MyApplication;
import com.valvodex.companion.R;
import com.valvodex.companion.dialog.ChangePinDialogFragment;
import com.valvodex.companion.dialog.OptionsBottomSheetDialog;
import com.valvodex.companion.ui.BaseActivity;
import com.valvodex.companion.ui.SettingsActivity;
import com.valvodex.companion.ui.fingerprint.FingerPrintFragment;
import com.valvodex.companion.ui.otp.HomeFragment;
import com.valvodex.companion.ui.passkey.PassKeyFragment;
import com.valvodex.companion.utils.BackPressHandler;
import com.valvodex.companion.utils.ESSearchable;
import com.valvodex.companion.utils.EditTextUtils;
import com.valvodex.companion.utils.FragmentVisibilityListener;
import com.valvodex.companion.utils.Util;
import com.valvodex.companion.viewmodel.MainViewModel;
import com.valvodex.companion.viewmodel.SharedViewModel;

import java.util.Collection;

public class MainActivity extends BaseActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code for the settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_SETTINGS = 4;
    // PIN state
    private int clientPinState = -1;
    /**
     * Taken from the application's ViewModelStore, so it outlives this activity and is shared with
     * anything else using that store.
     */
    private SharedViewModel sharedViewModel;

    private View fragmentSwitch;
    private TextView otpText;
    private TextView passkeyText;
    private TextView fingerPrintText;
    /**
     * Tab indicator that slides under the active label.
     */
    private View select;
    private Typeface mediumTypeface;
    private Typeface boldTypeface;

    // Search
    private ConstraintLayout parentLayout;
    private TextInputLayout tilSearch;
    private TextView tvCancel;

    //Options Fragment
    private TextView tvChangePinCode;
    /**
     * Holds the latest change or create PIN dialog built, so onConnected can forward key
     * connections to it.
     */
    private ChangePinDialogFragment changePinDialogFragment;

    // Dialog
    private OptionsBottomSheetDialog dialog;

    // Fragment
    private Fragment curFragment;
    private HomeFragment homeFragment;
    private PassKeyFragment passKeyFragment;
    private FingerPrintFragment fingerPrintFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Fragments
        setContent(R.layout.content_main);
        // Init fragments
        initFragments();
        MyApplication myApp = (MyApplication) getApplication();
        // Init shared ViewModel state
        ViewModelProvider.AndroidViewModelFactory factory =
                new ViewModelProvider.AndroidViewModelFactory(myApp);
        this.sharedViewModel = new ViewModelProvider(myApp.getViewModelStore(), factory).get(SharedViewModel.class);

        // The tab labels are looked up inside the switch container; initView below relies on these
        // fields already being set.
        fragmentSwitch = findViewById(R.id.cl_switch);
        otpText = fragmentSwitch.findViewById(R.id.item2);
        passkeyText = fragmentSwitch.findViewById(R.id.item3);
        fingerPrintText = fragmentSwitch.findViewById(R.id.item4);
        select = fragmentSwitch.findViewById(R.id.select);
        parentLayout = findViewById(R.id.root_main);
        tvCancel = findViewById(R.id.tv_cancel);
        tvChangePinCode = findViewById(R.id.tv_change_pin);

        tilSearch = findViewById(R.id.til_search);

        mediumTypeface = ResourcesCompat.getFont(this, R.font.manrope_medium);
        boldTypeface = ResourcesCompat.getFont(this, R.font.manrope_bold);


        // Init views
        initView();

        // Show the NFC warning if it is turned on
        if (MyApplication.isNeedNFCWarn) {
            showNFCWarning();
        }

        // Bind the fragment switch
        final MainViewModel mainViewModel = new ViewModelProvider(this).get(MainViewModel.class);
        // The observer is registered after initView because replaceFragment uses dialog, which
        // initView creates. MainViewModel is scoped to this activity, unlike SharedViewModel.
        mainViewModel.showFragment.observe(this, this::replaceFragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards resume to the current tab so it can react to becoming visible; onPause forwards
        // the matching hidden event.
        if (curFragment != null && curFragment instanceof FragmentVisibilityListener) {
            ((FragmentVisibilityListener) curFragment).onVisible();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (curFragment != null && curFragment instanceof FragmentVisibilityListener) {
            ((FragmentVisibilityListener) curFragment).onHidden();
        }
    }

    /**
     * Removes every fragment the manager already holds, such as ones restored after recreation,
     * then adds fresh instances with only the home tab shown. The visibility callbacks are invoked
     * directly here, before the asynchronous commit takes effect.
     */
    private void initFragments() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        Collection<Fragment> fragments = fm.getFragments();
        for (Fragment fragment : fragments) {
            transaction.remove(fragment);
        }

        homeFragment = new HomeFragment();
        transaction.add(R.id.fragment_container, homeFragment);
        curFragment = homeFragment;
        homeFragment.onVisible();
        transaction.show(homeFragment);

        passKeyFragment = new PassKeyFragment();
        passKeyFragment.onHidden();
        transaction.add(R.id.fragment_container, passKeyFragment);
        transaction.hide(passKeyFragment);

        fingerPrintFragment = new FingerPrintFragment();
        fingerPrintFragment.onHidden();
        transaction.add(R.id.fragment_container, fingerPrintFragment);
        transaction.hide(fingerPrintFragment);

        transaction.commit();
    }

    private void replaceFragment(@NonNull Fragment fragment) {
        // Selecting the tab already shown does nothing, so repeated taps neither reanimate the
        // indicator nor rebuild the options.
        if (fragment == curFragment) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (curFragment != null) {
            transaction.hide(curFragment);
        }
        // Fragments from initFragments are already added and are just shown; add covers any
        // fragment not yet in the manager.
        if (!fragment.isAdded()) {
            transaction.add(R.id.fragment_container, fragment);
        } else {
            transaction.show(fragment);
        }

        // The new tab's onVisible runs before the old tab's onHidden, and both run before the
        // transaction commits.
        if (fragment instanceof FragmentVisibilityListener) {
            ((FragmentVisibilityListener) fragment).onVisible();
        }

        if (curFragment instanceof FragmentVisibilityListener) {
            ((FragmentVisibilityListener) curFragment).onHidden();
        }


        transaction.commit();
        // curFragment changes right after commit, so the option listeners below, which read
        // curFragment when clicked, act on the new tab.
        curFragment = fragment;

        if (fragment instanceof HomeFragment) {
            // The indicator's x is the sum of the widths of the labels left of the active one: 0
            // for OTP, otpText's width for passkeys, both widths for fingerprints, so widths 120
            // and 150 put it at 270.
            select.animate()
                    .x(0)
                    .setDuration(100);
            otpText.setTypeface(boldTypeface);
            passkeyText.setTypeface(mediumTypeface);
            fingerPrintText.setTypeface(mediumTypeface);
            dialog.setOptionTexts("Scan QR Code", "Enter manually");
            dialog.setOptionsListener(new OptionsBottomSheetDialog.OptionClickListener() {
                @Override
                public void onOption1Selected() {
                    ((HomeFragment)curFragment).startQRScan();
                }

                @Override
                public void onOption2Selected() {
                    ((HomeFragment)curFragment).startManualEntry();
                }
            });
        } else if (fragment instanceof PassKeyFragment) {
            // Posted so the label widths are read after layout, once they have been measured.
            passkeyText.post(() -> {
                select.animate()
                        .x(otpText.getWidth())
                        .setDuration(100);
                otpText.setTypeface(mediumTypeface);
                passkeyText.setTypeface(boldTypeface);
                fingerPrintText.setTypeface(mediumTypeface);
            });
            // The passkey tab gets no bottom-sheet options; showAddDialog takes a different branch
            // for it.
            dialog.setOptionTexts("", "");
            dialog.setOptionsListener(null);

        } else if (fragment instanceof FingerPrintFragment) {
            passkeyText.post(() -> {
                select.animate()
                        .x(otpText.getWidth() + passkeyText.getWidth())
                        .setDuration(100);
                otpText.setTypeface(mediumTypeface);
                passkeyText.setTypeface(mediumTypeface);
                fingerPrintText.setTypeface(boldTypeface);
            });
            // Only the second option gets text, and its handler starts enrollment; the first
            // handler does nothing.
            dialog.setOptionTexts(null, "Enroll");
            dialog.setOptionsListener(new OptionsBottomSheetDialog.OptionClickListener() {
                @Override
                public void onOption1Selected() {

                }

                @Override
                public void onOption2Selected() {
                    ((FingerPrintFragment)curFragment).startEnrollingFingerprint();
                }
            });
        }
    }

    private void initView() {
        initFragmentSwitch();

        initSearchView();

        setupChangePinDialog();

        // Settings opens with no animation, using the flag and overridePendingTransition(0, 0);
        // its result comes back in onActivityResult.
        ImageView ivSettings = findViewById(R.id.iv_settings);
        ivSettings.setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, REQUEST_CODE_SETTINGS);
            overridePendingTransition(0, 0);
        });
        // These first handlers match the home tab, which initFragments shows first;
        // replaceFragment swaps them on each tab change.
        dialog = new OptionsBottomSheetDialog(new OptionsBottomSheetDialog.OptionClickListener() {
            @Override
            public void onOption1Selected() {
                ((HomeFragment)curFragment).startQRScan();
            }

            @Override
            public void onOption2Selected() {
                ((HomeFragment)curFragment).startManualEntry();
            }
        });
        ImageView ivAdd = findViewById(R.id.iv_add);
        ivAdd.setOnClickListener(v -> {
            showAddDialog();
        });
    }

    /**
     * Home and fingerprint tabs open the shared bottom sheet under different tags. Any other tab
     * gets onVisible again when the key is connected; otherwise a toast asks the user to present
     * the key.
     */
    private void showAddDialog() {
        if (curFragment instanceof HomeFragment) {
            dialog.show(getSupportFragmentManager(), "OTPOptions");
        } else if (curFragment instanceof FingerPrintFragment) {
            dialog.show(getSupportFragmentManager(), "FingerPrintOptions");
        } else {
            // Other tabs, if the FIDO key is connected
            if (esFIDOKey.isConnected()) {
                ((FragmentVisibilityListener) curFragment).onVisible();
            } else {
                toast("Please tap or insert your FIDO Key");
            }
        }
    }

    private void initFragmentSwitch() {
        otpText.setOnClickListener(v -> {
            replaceFragment(homeFragment);
        });
        passkeyText.setOnClickListener(v -> {
            replaceFragment(passKeyFragment);
        });
        fingerPrintText.setOnClickListener(v -> replaceFragment(fingerPrintFragment));
    }

    private void setupChangePinDialog() {
        tvChangePinCode.setOnClickListener(v -> {
            // A new dialog is built on each tap and told whether a PIN already exists through
            // clientPinState == 1.
            changePinDialogFragment = new ChangePinDialogFragment(
                    esFIDOKey,
                    clientPinState == 1,
                    result -> runOnUiThread(()->{
                        clientPinState = 1;
                        tvChangePinCode.setText("Change PIN");
                        Util.createSuccessDialog(this).show();
                    }));
            changePinDialogFragment.show(getSupportFragmentManager(), "ChangePinDialog");
        });
    }

    /**
     * state uses -1 = hide the PIN text, 0 = no PIN yet, 1 = PIN set. The text fades in only if
     * neither it nor tvCancel is visible. State 0 also opens the create-PIN dialog on every call.
     * clientPinState is stored only when isUpdateState is true.
     */
    public void toggleChangePinTextShowing(int state, boolean isUpdateState) {
        switch (state) {
            case 0:
                tvChangePinCode.setText("Create PIN");
                if (!(tvChangePinCode.getVisibility() == View.VISIBLE || tvCancel.getVisibility() == View.VISIBLE)) {
                    fadeIn(tvChangePinCode, parentLayout);
                }
                // Opens by itself
                showCreatePinDialog();
                break;
            case 1:
                tvChangePinCode.setText("Change PIN");
                if (!(tvChangePinCode.getVisibility() == View.VISIBLE || tvCancel.getVisibility() == View.VISIBLE)) {
                    fadeIn(tvChangePinCode, parentLayout);
                }
                break;
            case -1:
                if (tvChangePinCode.getVisibility() != View.GONE) {
                    fadeOut(tvChangePinCode, parentLayout);
                }
                break;
        }

        // Search-related callers pass false, so hiding the text for a while keeps the stored state
        // for a later restore.
        if (isUpdateState) {
            this.clientPinState = state;
        }
    }

    /**
     * Opens the create-PIN dialog
     */
    private void showCreatePinDialog() {
        // Passes false because state 0 means no PIN exists yet; unlike the tap flow, success shows
        // no extra dialog.
        changePinDialogFragment = new ChangePinDialogFragment(
                esFIDOKey,
                false,
                result -> runOnUiThread(()->{
                    clientPinState = 1;
                    tvChangePinCode.setText("Change PIN");
                }));
        changePinDialogFragment.show(getSupportFragmentManager(), "ChangePinDialog");
    }


    private void initSearchView() {
        EditText searchText = findViewById(R.id.et_search);
        View clSwitch = findViewById(R.id.cl_switch);

        // Cancel leaves search mode: it restores the tab switch, clears the query and sends an
        // empty query so the fragment shows everything. clearFocus also fires the focus listener
        // below, which applies the same fades and PIN choice.
        tvCancel.setOnClickListener(v -> {
            fadeIn(clSwitch, parentLayout);
            fadeOut(tvCancel, parentLayout);

            // Hide the keyboard
            Util.hideSoftInput(this, v);

            // Clear the view
            searchText.clearFocus();
            searchText.getText().clear();

            // Restore the fragment's search
            if (curFragment != null && curFragment instanceof ESSearchable) {
                ((ESSearchable) curFragment).onQueryTextChange("");
            }
            // pinCode
            if (curFragment instanceof PassKeyFragment) {
                toggleChangePinTextShowing(clientPinState, false);
            } else {
                toggleChangePinTextShowing(-1, false);
            }
        });

        searchText.setOnFocusChangeListener((v, hasFocus) -> {
            // While the field has focus, the tab switch and PIN text give way to the cancel
            // button.
            if (hasFocus) {
                // Hidden while searching
                toggleChangePinTextShowing(-1, false);
                fadeOut(clSwitch, parentLayout);
                fadeIn(tvCancel, parentLayout);
            } else {
                fadeIn(clSwitch, parentLayout);
                fadeOut(tvCancel, parentLayout);

                // pinCode
                if (curFragment instanceof PassKeyFragment) {
                    toggleChangePinTextShowing(clientPinState, false);
                } else {
                    toggleChangePinTextShowing(-1, false);
                }
            }
        });


        //Listener when user hits 'Search' in keyboard
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Search
                if (curFragment != null && curFragment instanceof ESSearchable) {
                    ((ESSearchable) curFragment).onQueryTextChange(v.getText().toString());
                }
                // Hide the keyboard
                Util.hideSoftInput(this, v);
            }
            // Returning true consumes every editor action, not only Search.
            return true;
        });

        // Listener for debouncing text change
        EditTextUtils.onTextChangedWithDelay(searchText, 500L, text -> {
            // Search
            if (curFragment != null && curFragment instanceof ESSearchable) {
                ((ESSearchable) curFragment).onQueryTextChange(text);
            }
        });
    }

    @Override
    public void onConnected(@NonNull TransportType transportType) {
        // The field holds the latest PIN dialog built, which receives the connection so it can
        // continue its key operation.
        if (changePinDialogFragment != null) {
            changePinDialogFragment.onConnected();
        }
    }

    @Override
    public void onDisconnected() {
        // setValue must run on the main thread; observers of clear in the shared ViewModel receive
        // the string clear.
        sharedViewModel.clear.setValue("clear");
        // With NFC the PIN state is kept across disconnects; otherwise it resets to -1, which
        // hides the PIN text on its next use.
        if (!MyApplication.isNfc) {
            clientPinState = -1;
        }
    }

    @Override
    public void onBackPressed() {
        // The current tab handles back first; if it returns true, the activity skips its own
        // handling.
        if (curFragment != null && curFragment instanceof BackPressHandler) {
            if (((BackPressHandler) curFragment).onBackPressed())
                return;
        }
        super.onBackPressed();
    }

    /**
     * Applies the settings when the settings screen returns
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode The integer result code returned by the child activity
     *                   through its setResult().
     * @param data An Intent, which can return result data to the caller
     *               (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK reapplies settings. RESULT_CODE_ADD_KEY reapplies settings and then opens the
        // add dialog for the current tab.
        if (requestCode == REQUEST_CODE_SETTINGS) {
            // Settings updated
            if (resultCode == RESULT_OK) {
                MyApplication.updateSettings(this);
            }
            // Add
            if (resultCode == SettingsActivity.RESULT_CODE_ADD_KEY) {
                // Settings updated
                MyApplication.updateSettings(this);
                // showAddDialog reads curFragment, so the add dialog opens for whichever tab was
                // active before settings opened.
                showAddDialog();
            }
        }
    }

    /**
     * true restores the stored PIN state, false hides the PIN text. clientPinState is not changed
     * either way.
     */
    public void showSearch(boolean withPinText) {
        toggleChangePinTextShowing(withPinText ? clientPinState : -1, false);
        fadeIn(tilSearch, parentLayout);

    }

    public void hidePinText() {
        // Hide the change-PIN text
        toggleChangePinTextShowing(-1, false);
    }

    public void hideSearch() {
        // Hide the change-PIN text
        toggleChangePinTextShowing(-1, false);
        // Hide the search box
        fadeOut(tilSearch, parentLayout);
    }

    private void fadeIn(View v, ConstraintLayout parentLayout) {
        // beginDelayedTransition must come before the visibility change so the framework animates
        // that change across parentLayout with its default transition.
        TransitionManager.beginDelayedTransition(parentLayout);
        v.setVisibility(View.VISIBLE);
    }

    private void fadeOut(View v, ConstraintLayout parentLayout) {
        TransitionManager.beginDelayedTransition(parentLayout);
        // GONE rather than INVISIBLE, so the view stops taking space and its neighbours reflow
        // during the transition.
        v.setVisibility(View.GONE);
    }

}
