/*
 * Shows the fingerprints enrolled on a connected authenticator and lets the user rename one by
 * tapping it, delete one by swiping it left, enroll new ones and filter the list through the
 * activity's search box. Each operation is first sent to FingerPrintViewModel without a PIN, and
 * the view model answers through LiveData that onActivityCreated observes, which shows or
 * dismisses the matching PIN, loading, error or progress dialog. The dialog fields are shared
 * between the list callbacks and those observers. The observers exist only after
 * onActivityCreated, so visibility callbacks check mViewModel for null first.
 */
package com.valvodex.companion.ui.fingerprint;

import android.content.Context;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.fp.FingerPrintInfo;
import com.google.android.material.snackbar.Snackbar;
import com.valvodex.companion.MyApplication;
import com.valvodex.companion.R;
import com.valvodex.companion.ui.fingerprint.adapter.FingerPrintAdapter;
import com.valvodex.companion.ui.main.MainActivity;
import com.valvodex.companion.utils.BackPressHandler;
import com.valvodex.companion.utils.ESSearchable;
import com.valvodex.companion.utils.FragmentVisibilityListener;
import com.valvodex.companion.utils.Util;
import com.valvodex.companion.utils.fingerprint.EnrollFingerprintDialogManager;
import com.valvodex.companion.viewmodel.FingerPrintViewModel;

import java.util.Locale;

public class FingerPrintFragment extends Fragment implements ESSearchable, FragmentVisibilityListener, BackPressHandler {
    private static final int SET_PIN_REQUEST_CODE = 13;
    private TextView tvTip;
    private RecyclerView rvFingerPrints;
    private FingerPrintViewModel mViewModel;
    private Snackbar snackbar;
    private AlertDialog loadingDialog;
    private AlertDialog pinDialog;
    private AlertDialog deletePinDialog;
    private AlertDialog renamePinDialog;
    private AlertDialog fingerPrintNameDialog;
    private FingerPrintAdapter fingerPrintAdapter;
    private Menu menu;
    private AlertDialog fingerprintNotSupportedDialog;
    /**
     * Created with the fragment and shared by the enroll path, the back-press handler and the
     * error observer, which all ask it whether an enrollment is in progress.
     */
    private EnrollFingerprintDialogManager enrollFingerprintDialogManager = new EnrollFingerprintDialogManager();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_fingerprint, container, false);
        tvTip = root.findViewById(R.id.tv_tips);
        rvFingerPrints = root.findViewById(R.id.rv_fp);

        fingerPrintAdapter = new FingerPrintAdapter();
        // A tap on a row starts a rename: the PIN-and-name dialog is only built here, and the
        // requireRenamePIN observer decides whether to show it.
        fingerPrintAdapter.setItemEventListener((position, info) -> {
            Context context = getContext();
            // Returning here keeps a second tap from replacing a rename dialog that is still open.
            if (renamePinDialog != null && renamePinDialog.isShowing()) return;
            String friendlyName = info.getFriendlyName();
            renamePinDialog = Util.createPinEnterDialogExt(context, "Edit Fingerprint", "Confirm", friendlyName, "FIDO PIN", "Enter Name",
                    2, (dialog, pin, newName) -> {
                // The PIN and new name typed into the dialog are sent together, and the row
                // refresh is posted through Util.uiHandler instead of running inside the view
                // model's callback.
                mViewModel.renameFp(pin, info, newName, true, success -> {
                    Util.uiHandler.post(() -> fingerPrintAdapter.notifyItemChanged(position));
                });
            });
            // Request without PIN first; the view model asks for the PIN dialog if needed
            mViewModel.renameFp(null, info, null, true, success -> {
            });
        });
        rvFingerPrints.setAdapter(fingerPrintAdapter);
        rvFingerPrints.setLayoutManager(new LinearLayoutManager(getContext()));

        // Tapping the tip text asks the view model to handle connection events again and to run
        // its pending work if a key is already connected.
        tvTip.setOnClickListener(v -> {
            mViewModel.setHandleConnectEvent(true, getActivity());
            mViewModel.doIfConnected();
        });

        ItemTouchHelper helper = getSwipeHelper(rvFingerPrints, fingerPrintAdapter);
        helper.attachToRecyclerView(rvFingerPrints);
        return root;
    }

    private ItemTouchHelper getSwipeHelper(RecyclerView rvFingerPrints, FingerPrintAdapter fingerPrintAdapter) {
        // Drag directions are 0 and swipe is LEFT only, so rows can be swiped toward the left but
        // never reordered.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallBack = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                if (deletePinDialog != null && deletePinDialog.isShowing()) return;
                // The layout position counts only the rows the current filter shows, so it is
                // mapped to an index in the full list before the item is read. With a filter that
                // hides earlier rows, visible position 1 can map to a larger full-list index.
                int position = viewHolder.getLayoutPosition();
                int unfilteredPosition = fingerPrintAdapter.getIndexInUnfilteredList(position);
                FingerPrintInfo info = fingerPrintAdapter.getInfos().get(unfilteredPosition);
                // The delete dialog is built in a posted task, and cancelling it calls clearView
                // so the swiped row slides back. The PIN-less delete request then lets the
                // requireDeletePIN observer decide whether that dialog appears.
                rvFingerPrints.post(() -> {
                    deletePinDialog = Util.createPinEnterDialog(getContext(), "Delete Fingerprint", "", 1, pin -> mViewModel.deleteFP(pin, info, true), () -> clearView(rvFingerPrints, viewHolder));
                    mViewModel.deleteFP(null, info, true);
                });
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // super.onChildDraw is not called, so only the row's foreground layout moves and
                // the delete layout underneath fades in. It reaches full opacity once the swipe
                // covers a quarter of the row width. With a 400 px row the limit is 100; dX of -50
                // gives alpha 0.5, and dX of -200 is capped at 1.
                float width = viewHolder.itemView.getWidth();
                float maxSwipeAmount = width / 4f;
                FingerPrintAdapter.ViewHolder customViewHolder = (FingerPrintAdapter.ViewHolder) viewHolder;
                View foregroundView = customViewHolder.itemLayout;
                View backgroundView = customViewHolder.deleteLayout;

                if (foregroundView != null)
                    foregroundView.setTranslationX(dX);

                if (backgroundView != null) {
                    float alpha = Math.min(1f, Math.abs(dX) / maxSwipeAmount);
                    backgroundView.setAlpha(alpha);
                }
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                FingerPrintAdapter.ViewHolder customViewHolder = (FingerPrintAdapter.ViewHolder) viewHolder;
                View foregroundView = customViewHolder.itemLayout;
                View backgroundView = customViewHolder.deleteLayout;

                if (foregroundView != null)
                    foregroundView.setTranslationX(0);

                if (backgroundView != null)
                    backgroundView.setAlpha(0f);

                rvFingerPrints.post(() -> fingerPrintAdapter.notifyItemChanged(viewHolder.getAbsoluteAdapterPosition()));
            }
        };
        return new ItemTouchHelper(itemTouchHelperCallBack);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The snackbar stays up with no timeout while the view model waits for a key, and its
        // action cancels that waiting operation.
        snackbar = Util.createSnackBar(view, Snackbar.LENGTH_INDEFINITE, R.string.wait_for_connection, R.string.snackbar_action_cancel, v -> {
            mViewModel.cancelWaitingOperation();
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to this fragment, so the view model and its LiveData last as long as the fragment
        // rather than the activity.
        mViewModel = new ViewModelProvider(this).get(FingerPrintViewModel.class);

        Context context = getContext();
        loadingDialog = Util.createLoadingDialog(context);

        // PIN dialog used to list fingerprints. After enumFp finishes, search is shown again on
        // the UI handler, and any exception is swallowed, such as the IllegalStateException
        // requireActivity throws once the fragment is detached.
        pinDialog = Util.createPinEnterDialog(context, null, "", 1, pin -> mViewModel.enumFp(pin, true, () -> {
            Util.uiHandler.post(() -> {
                try {
                    ((MainActivity) requireActivity()).showSearch(false);
                } catch (Exception ignore) {
                }
            });
        }), () -> {
        });

        mViewModel.requirePIN.observe(getViewLifecycleOwner(), needPin -> {
            // An unsupported device gets a single error dialog, and no PIN prompt follows.
            if (!mViewModel.isFingerprintsSupported()) {

                if (fingerprintNotSupportedDialog == null || !fingerprintNotSupportedDialog.isShowing()) {
                    fingerprintNotSupportedDialog = Util.createErrorDialog(requireContext(), "Fingerprint authentication is not supported on this device.\nOnly PIN-based authentication is available.", input -> {
                    });
                    fingerprintNotSupportedDialog.show();
                }
                return;
            }
            if (needPin) {
                if (!pinDialog.isShowing()) {
                    // The dialog is not shown while the activity is finishing, but search is
                    // hidden either way while a PIN is requested.
                    if (!requireActivity().isFinishing()) {
                        pinDialog.show();
                    }
                    ((MainActivity) requireActivity()).hideSearch();
                }
            } else {
                if (pinDialog.isShowing()) pinDialog.dismiss();
            }
        });

        mViewModel.requireDeletePIN.observe(getViewLifecycleOwner(), needPin -> {
            // The delete dialog exists only after a row has been swiped, so signals arriving
            // before that are ignored.
            if (deletePinDialog == null) return;
            if (needPin) {
                if (!deletePinDialog.isShowing()) deletePinDialog.show();
            } else {
                if (deletePinDialog.isShowing()) deletePinDialog.dismiss();
            }
        });

        mViewModel.requireRenamePIN.observe(getViewLifecycleOwner(), needPin -> {
            // Same rule for rename: the dialog exists only after a row has been tapped.
            if (renamePinDialog == null) return;
            if (needPin) {
                if (!renamePinDialog.isShowing()) renamePinDialog.show();
            } else {
                if (renamePinDialog.isShowing()) renamePinDialog.dismiss();
            }
        });

        mViewModel.waitingConnectState.observe(getViewLifecycleOwner(), waiting -> {
            if (waiting) {
                // The NFC warning, when the application flag asks for it, is shown before the
                // waiting snackbar.
                if (MyApplication.isNeedNFCWarn) {
                    showNFCWarning();
                }
                snackbar.show();
            } else {
                dismissSnackBar();
            }
        });

        mViewModel.loadingState.observe(getViewLifecycleOwner(), loading -> {
            if (loading) {
                if (!loadingDialog.isShowing())
                    loadingDialog.show();
            } else {
                // If loading ends before the dialog is visible, a second check 500 ms later
                // dismisses it, in case it became visible in between.
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                else {
                    Util.uiHandler.postDelayed(() -> {
                        if (loadingDialog.isShowing()) loadingDialog.dismiss();
                    }, 500);
                }
            }
        });

        mViewModel.success.observe(getViewLifecycleOwner(), msg -> {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            // A reported success also ends any row edit the adapter is showing.
            fingerPrintAdapter.cancelEdit();
        });

        mViewModel.error.observe(getViewLifecycleOwner(), e -> {
            e.printStackTrace();
            String errorMsg = e.getMessage();
            // Communication errors show a fixed string resource instead of the exception's own
            // message.
            if (e.getErrorCode() == ESException.COMMUNICATION_ERROR) {
                errorMsg = getString(R.string.tips_comm_error);
            }
            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
            // Any error while enrolling closes the enrollment dialog and resets its state.
            if (enrollFingerprintDialogManager.isEnrolling()) {
                enrollFingerprintDialogManager.resetAndDismiss();
            }
        });


        // The new list is handed to the adapter in a posted task, and an empty list swaps the list
        // view for the no-fingerprint tip.
        mViewModel.fingerPrintInfos.observe(getViewLifecycleOwner(), fingerPrintInfos -> Util.uiHandler.post(() -> {
            fingerPrintAdapter.addAll(fingerPrintInfos);
            updateFpsState(!fingerPrintInfos.isEmpty());
        }));

        mViewModel.requireEnrollPIN.observe(getViewLifecycleOwner(), needPin -> {
            // While the fingerprint name dialog is open, enroll-PIN signals are ignored.
            if (fingerPrintNameDialog != null && fingerPrintNameDialog.isShowing()) return;
            // Before any PIN was entered none is saved, so it is asked for; once the key has
            // listed its fingerprints with it, the enrollment starts with it.
            if (mViewModel.getSavedPin() == null) {
                // The PIN typed here is first used to list the fingerprints. Only in that callback
                // is enrollment started with the same PIN, so the fingerprint count used for the
                // name is current.
                Util.createPinEnterDialog(requireContext(), null, "", 1, pin -> mViewModel.enumFp(pin, true,
                        () -> Util.uiHandler.post(() -> enroll(pin))), () -> {
                }).show();
                return;
            }
            enroll(mViewModel.getSavedPin());
        });

        mViewModel.enrollRemaining.observe(getViewLifecycleOwner(), pair -> {
            // Only the first element of the pair is passed on as the enrollment status.
            enrollFingerprintDialogManager.updateStatus(pair.first);
        });
    }

    /**
     * Saves the PIN in the dialog manager, opens the enrollment dialog and asks the view model to
     * enroll. The default name comes from the current fingerprint count padded to two digits: 3
     * existing gives "FingerPrint03", and 12 gives "FingerPrint12". The completion callback hides
     * the dialog on the UI handler.
     */
    private void enroll(String pin) {
        enrollFingerprintDialogManager.setCachedPin(pin);
        enrollFingerprintDialogManager.showEnrollDialogAndStartEnroll(requireContext());
        int count = mViewModel.getFingerInfos().size();
        String name = "FingerPrint" + String.format(Locale.getDefault(), "%02d", count);
        mViewModel.enroll(pin, name, true, e -> Util.uiHandler.post(() -> enrollFingerprintDialogManager.hideEnrollDialog()));
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only during an enrollment, which it cancels. Otherwise the activity
        // handles it.
        if (enrollFingerprintDialogManager.isEnrolling()) {
            enrollFingerprintDialogManager.resetAndDismiss();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Entry point for adding a fingerprint. It prepares the dialog for enrolling another finger,
     * binds the listener, and sends a first request that carries no PIN or name.
     */
    public void startEnrollingFingerprint() {
        EnrollFingerprintDialogManager.OnEnrollListener listener = new EnrollFingerprintDialogManager.OnEnrollListener() {

            @Override
            public void onRequireEnroll() {
                // Any open row edit is closed before enrollment begins.
                fingerPrintAdapter.cancelEdit();
                mViewModel.enroll(null, null, true, e -> {
                });
            }

            @Override
            public void onRequireNextEnroll(String pin) {
                // A further enrollment reuses the PIN passed in by the manager and the same
                // count-based naming. It passes false where the first enrollment passes true.
                int count = mViewModel.getFingerInfos().size();
                String name = "FingerPrint" + String.format(Locale.getDefault(), "%02d", count);
                enrollFingerprintDialogManager.showEnrollDialogAndStartEnroll(requireContext());
                mViewModel.enroll(pin, name, false, e -> Util.uiHandler.post(() -> enrollFingerprintDialogManager.hideEnrollDialog()));
            }

            @Override
            public void onCancelEnroll() {
                mViewModel.cancelEnroll();
            }
        };

        enrollFingerprintDialogManager.initEnrollNextDialog(requireContext());
        enrollFingerprintDialogManager.bindEnrollListener(listener);
        // The listener is bound before the first request so dialog callbacks reach it; this
        // request carries no PIN or name, and the requireEnrollPIN observer then starts the real
        // enrollment with the saved PIN, or with one it asks for when none is saved.
        listener.onRequireEnroll();
    }

    private void updateFpsState(boolean fpsExists) {
        // With fingerprints present the tip becomes INVISIBLE and the list VISIBLE, and the
        // reverse when there are none. INVISIBLE keeps each view's layout space.
        tvTip.setText(fpsExists ? R.string.wait_for_connection : R.string.tips_no_fingerprint);
        tvTip.setVisibility(fpsExists ? View.INVISIBLE : View.VISIBLE);
        rvFingerPrints.setVisibility(fpsExists ? View.VISIBLE : View.INVISIBLE);
    }

    private void dismissSnackBar() {
        if (snackbar.isShown())
            snackbar.dismiss();
    }

    @Override
    public void onVisible() {
        // This callback can arrive before onActivityCreated has created the view model, so it does
        // nothing until then.
        if (mViewModel == null)
            return;

        ((MainActivity) requireActivity()).hidePinText();
        mViewModel.setHandleConnectEvent(true, getActivity());
        mViewModel.doIfConnected();
    }

    @Override
    public void onHidden() {
        if (mViewModel != null) {
            // While the fragment is hidden, connection events stop being handled for it.
            mViewModel.setHandleConnectEvent(false, getActivity());
        }
    }

    protected void showNFCWarning() {
        // A null adapter means the device has no NFC, which gets a different message than NFC that
        // is switched off.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getContext());
        if (adapter == null) {
            Toast.makeText(getContext(), getString(R.string.warning_nfc_unsupported), Toast.LENGTH_LONG).show();
        } else if (!adapter.isEnabled()) {
            Toast.makeText(getContext(), getString(R.string.warning_nfc_disable), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submitted queries to the search view's default handling, since
        // filtering already happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // The list is filtered on every keystroke, which is why swipe handling maps visible
        // positions back to full-list indexes.
        fingerPrintAdapter.filter(newText);
        return true;
    }

    @Override
    public boolean isSearchable() {

        return true;
    }
}
