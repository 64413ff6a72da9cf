/*
 * Drives fingerprint management on a FIDO key through the SDK singleton: enrolling, listing,
 * renaming and deleting fingerprints, plus a verify step, with most key calls run on one
 * background thread and their results, errors and busy flags posted to LiveData for the UI. Each
 * action first checks the connection; when the key is absent and retry is requested, the arguments
 * are parked in waiting fields, waitingConnectState is raised, and doIfConnected replays one
 * parked action when the connect listener fires. With a null PIN, delete, rename and enroll
 * consult the cached authenticator info and may ask the UI for a PIN through a PIN-request flag
 * instead of calling the key. A successful enumeration marks the cache verified and remembers the
 * PIN, while any disconnect clears the cache and the shown list.
 */
package com.valvodex.companion.viewmodel;

import android.nfc.Tag;
import android.util.Log;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.ESFIDOKey;
import com.mividex.authenticatorsdk.ESFIDOKeyImpl;
import com.mividex.authenticatorsdk.ESFidoKeyListener;
import com.mividex.authenticatorsdk.NfcConfiguration;
import com.mividex.authenticatorsdk.ctap.InfoData;
import com.mividex.authenticatorsdk.fp.FingerPrintInfo;
import com.mividex.authenticatorsdk.transport.TransportType;
import com.mividex.authenticatorsdk.util.BytesUtil;
import com.mividex.authenticatorsdk.util.ESLog;
import com.valvodex.companion.MyApplication;
import com.valvodex.companion.utils.FidoKeyCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FingerPrintViewModel extends ViewModel {
    private final static String TAG = "FingerPrintViewModel";

    /**
     * Single worker thread, so key operations never overlap and run in submission order; an enumFp
     * started from inside a task is queued behind that task and starts only after it returns.
     */
    private final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    /**
     * Created on the first setHandleConnectEvent call and kept until onCleared, whatever
     * handleConnectEvent says.
     */
    private ESFidoKeyListener listenerForCache;

    ESFIDOKey fidoKey = ESFIDOKeyImpl.getInstance();
    /**
     * Holds the last authenticator info read from the key and whether a PIN has been accepted for
     * it; dropped by listenerForCache on every disconnect.
     */
    FidoKeyCache fidoKeyCache = new FidoKeyCache();
    public MutableLiveData<ESException> error = new MutableLiveData<>();
    public MutableLiveData<Boolean> loadingState = new MutableLiveData<>();
    public MutableLiveData<Boolean> waitingConnectState = new MutableLiveData<>();
    public MutableLiveData<String> success = new MutableLiveData<>();
    public MutableLiveData<List<FingerPrintInfo>> fingerPrintInfos = new MutableLiveData<>();

    public MutableLiveData<Boolean> requirePIN = new MutableLiveData<>();
    public MutableLiveData<Boolean> requireDeletePIN = new MutableLiveData<>();
    public MutableLiveData<Boolean> requireRenamePIN = new MutableLiveData<>();
    public MutableLiveData<Boolean> requireEnrollPIN = new MutableLiveData<>();

    /**
     * Pair of samples still needed and the total, fixed at 4 here: (4, 4) is posted when
     * enrollment starts and, for example, (1, 4) after three reported samples.
     */
    public MutableLiveData<Pair<Integer, Integer>> enrollRemaining = new MutableLiveData<>();

    /**
     * Arguments parked while the key is disconnected; doIfConnected replays them and then nulls
     * them, and a non-null PIN field is what marks its action as pending.
     */
    private FingerPrintInfo waitingFPInfo = null;
    private String waitingDelete = null;
    private String waitingRename = null;
    private FingerPrintInfo waitingRenameFPInfo = null;
    private String waitingRenameName = null;
    private String waitingEnumFp = null;
    private String waitingEnroll = null;
    private String waitingEnrollName = null;
    /**
     * A verify carries no PIN, so a flag marks it as pending instead.
     */
    private boolean waitingVerify = false;
    /**
     * PIN of the last successful enumeration, written on the worker thread.
     */
    String savedPin = null;

    public String getSavedPin() {
        return savedPin;
    }

    /**
     * Never returns null: before any list is posted, or if null was posted, an empty immutable
     * list comes back.
     */
    public List<FingerPrintInfo> getFingerInfos() {
        List<FingerPrintInfo> fingerPrintInfoList = fingerPrintInfos.getValue();
        return fingerPrintInfoList == null ? Collections.emptyList() : fingerPrintInfoList;
    }

    /**
     * True when the info options hold a bioEnroll entry with any non-null value, so an entry of
     * false also counts; false while no info is cached.
     */
    public boolean isFingerprintsSupported() {
        InfoData infoData = getInfoData();
        if (infoData == null) {
            return false;
        }
        return infoData.getOptions().get("bioEnroll") != null;
    }


    /**
     * Calls the key directly on the caller's thread rather than through singleExecutor, which may
     * still be busy inside enrollFingerPrint; failures go to error.
     */
    public void cancelEnroll() {
        try {
            fidoKey.cancelFingerPrintEnrollment();
        } catch (ESException e) {
            error.postValue(e);
        }
    }


    /**
     * The connection is checked before the PIN here, whereas deleteFP and renameFp check the PIN
     * first.
     */
    public void enroll(String pin, String name, boolean retryWhenFail, OnErrorListener onError) {
        if (!fidoKey.isConnected()) {
            if (retryWhenFail) {
                waitingConnectState.postValue(true);

                this.waitingEnroll = pin;
                this.waitingEnrollName = name;
            }
            return;
        }

        // Without a PIN: missing cached info triggers a read and stops; a key with clientPin set
        // asks the UI for the PIN; a key without one cannot enroll, so an error is posted.
        if (pin == null) {
            InfoData infoData = getInfoData();
            if (infoData == null) {
                readFidoData();
                return;
            }

            Boolean clientPin = (Boolean) infoData.getOptions().get("clientPin");
            if (clientPin != null && clientPin) {
                requireEnrollPIN.postValue(true);
                return;
            } else {
                error.postValue(new ESException(ESException.OPERATION_FAILED, "Please set a PIN in the Passkey tab before proceeding"));
                return;
            }

        }
        waitingConnectState.postValue(false);

        singleExecutor.execute(() -> {
            try {
                // Resets the shown progress before the blocking SDK call, which then reports each
                // sample through the callback below.
                enrollRemaining.postValue(new Pair<>(4, 4));

                ESFIDOKeyImpl.getInstance().enrollFingerPrint(pin, name, (fingerPrintId, sampleStatus, remaining) -> {
                    String enrollInfo = String.format(Locale.US,
                            "id:%s\nstatus:%s\nremaining:%d",
                            BytesUtil.bytesToHexString(fingerPrintId),
                            sampleStatus.name(),
                            remaining);
                    Log.i(TAG, "enrollInfo:" + enrollInfo);
                    enrollRemaining.postValue(new Pair<>(remaining, 4));

                    // Once the last sample is good the list is refreshed with the same PIN,
                    // without parking a retry; that enumFp task waits behind this enrollment task
                    // on the single worker.
                    if (remaining == 0 && sampleStatus == ESFIDOKey.FPCallback.SampleStatus.FpGood) {
                        enumFp(pin, false, () -> {
                        });
                    }
                });
            } catch (ESException e) {
                // The caller's listener hears the raw exception before error receives the possibly
                // rewritten one.
                onError.onError(e);
                // For error codes above PIN_INVALID, adjust the digit shown in the message
                if (e.getErrorCode() > ESException.PIN_INVALID) {
                    String message = e.getMessage();
                    assert message != null;
                    // Takes the first decimal digit of the code minus PIN_INVALID and, through
                    // String.replace(char, char), swaps every occurrence of that character in the
                    // message for the first decimal digit of the code minus 0x1005; the error code
                    // itself is kept.
                    message = message.replace(String.valueOf(e.getErrorCode() - ESException.PIN_INVALID).charAt(0),
                            String.valueOf(e.getErrorCode() - 0x1005).charAt(0));
                    error.postValue(new ESException(e.getErrorCode(), message));
                } else {
                    error.postValue(e);
                }
            }
        });
    }

    /**
     * A null PIN goes through only when cached info exists and its clientPin is unset or false;
     * the delete then runs with a null PIN.
     */
    public void deleteFP(String pin, FingerPrintInfo fingerPrintInfo, boolean retryWhenFail) {
        if (pin == null) {
            InfoData infoData = getInfoData();
            if (infoData == null) {
                readFidoData();
                return;
            }

            Boolean clientPin = (Boolean) infoData.getOptions().get("clientPin");
            if (clientPin != null && clientPin) {
                requireDeletePIN.postValue(true);
                return;
            }
        }

        // The PIN, possibly null, and the target are parked; doIfConnected replays them only when
        // waitingDelete is non-null.
        if (!fidoKey.isConnected()) {
            if (retryWhenFail) {
                waitingConnectState.postValue(true);

                this.waitingDelete = pin;
                this.waitingFPInfo = fingerPrintInfo;
            }
            return;
        }
        loadingState.postValue(true);
        waitingConnectState.postValue(false);
        singleExecutor.execute(() -> {
            try {
                fidoKey.deleteFingerPrint(pin, fingerPrintInfo);
                success.postValue("Delete Successfully");
                // Refreshes the list after the deletion; that task runs once this one has
                // finished, on the same worker.
                enumFp(pin, true, () -> {
                });
                requireDeletePIN.postValue(false);
            } catch (ESException e) {
                error.postValue(e);
            } finally {
                loadingState.postValue(false);
            }
        });
    }


    /**
     * Success doubles as PIN confirmation, so the cache is marked verified, requirePIN is cleared,
     * the listener runs and the PIN is saved, in that order; onCorrectPin must be non-null, since
     * it is called without a check.
     */
    public void enumFp(String pin, boolean retryWhenFail, OnCorrectPinListener onCorrectPin) {
        if (!fidoKey.isConnected()) {
            if (retryWhenFail) {
                waitingConnectState.postValue(true);
                this.waitingEnumFp = pin;
            }
            return;
        }
        loadingState.postValue(true);
        waitingConnectState.postValue(false);
        singleExecutor.execute(() -> {
            try {
                List<FingerPrintInfo> infos = fidoKey.enumFingerPrints(pin);
                fingerPrintInfos.postValue(infos);
                fidoKeyCache.setVerified(true);
                requirePIN.postValue(false);
                onCorrectPin.onCorrect();
                savedPin = pin;
            } catch (ESException e) {
                e.printStackTrace();
                error.postValue(e);
            } finally {
                loadingState.postValue(false);
            }

        });
    }

    /**
     * The cache listener is added once per ViewModel and is not removed here but in onCleared.
     * Only fidoKeyListener follows handleConnectEvent.
     */
    public void setHandleConnectEvent(boolean handleConnectEvent, FragmentActivity activity) {
        ESLog.i(TAG, "enter setHandleConnectEvent:" + handleConnectEvent);
        try {
            // From the app's start, listen for the key's own PIN cache becoming invalid
            if (listenerForCache == null) {
                listenerForCache = new ESFidoKeyListener() {
                    @Override
                    public void onConnected(TransportType transportType) {

                    }

                    @Override
                    public void onDisconnected() {
                        // Runs on every disconnect, whether or not handleConnectEvent is true,
                        // dropping the cached info and emptying the shown list.
                        fidoKeyCache.delete();
                        fingerPrintInfos.postValue(Collections.emptyList());
                    }

                    @Override
                    public void onFidoKeyInUSB() {

                    }

                    @Override
                    public void onFidoKeyInNFC(Tag tag) {

                    }
                };
                fidoKey.addFidoKeyListener(activity, listenerForCache, new NfcConfiguration(MyApplication.isDisableNFCSound));
            }
            // The flag toggles only the replay listener; the cache listener stays registered
            // either way.
            if (handleConnectEvent) {
                fidoKey.addFidoKeyListener(activity, fidoKeyListener, new NfcConfiguration(MyApplication.isDisableNFCSound));
            } else {
                fidoKey.removeFidoKeyListener(fidoKeyListener);
            }
        } catch (ESException e) {
            error.postValue(e);
        }
    }


    /**
     * Returns whatever the cache holds; callers treat null as not yet read and call readFidoData.
     */
    public InfoData getInfoData() {
        return fidoKeyCache.getInfoData();
    }

    @Override
    protected void onCleared() {
        // Detaches both listeners so the SDK singleton no longer calls back into this ViewModel.
        fidoKey.removeFidoKeyListener(listenerForCache);
        fidoKey.removeFidoKeyListener(fidoKeyListener);
    }


    /**
     * Registered only while handleConnectEvent is true; a connect replays one parked action or
     * reads the key info.
     */
    private final ESFidoKeyListener fidoKeyListener = new ESFidoKeyListener() {
        @Override
        public void onConnected(TransportType transportType) {
            doIfConnected();
        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onFidoKeyInUSB() {

        }

        @Override
        public void onFidoKeyInNFC(Tag tag) {
        }
    };


    /**
     * Replays at most one parked action per connect, checked in the order enumerate, delete,
     * rename, enroll, verify, clearing its fields after starting it; with nothing parked it reads
     * the key info instead. Replays pass retryWhenFail false, so a drop in between is not parked
     * again.
     */
    public void doIfConnected() {
        if (fidoKey.isConnected()) {
            if (waitingEnumFp != null) {
                enumFp(waitingEnumFp, false, () -> {
                });
                this.waitingEnumFp = null;
            } else if (waitingDelete != null) {
                deleteFP(waitingDelete, waitingFPInfo, false);
                this.waitingDelete = null;
                this.waitingFPInfo = null;
            } else if (waitingRename != null) {
                renameFp(waitingRename, waitingRenameFPInfo, waitingRenameName, false, renamed -> {
                });
                this.waitingRename = null;
                this.waitingRenameName = null;
                this.waitingRenameFPInfo = null;
            } else if (waitingEnroll != null) {
                enroll(waitingEnroll, waitingEnrollName, false, e -> {

                });
                this.waitingEnroll = null;
                this.waitingEnrollName = null;
            } else if (waitingVerify) {
                verifyFP(false);
                waitingVerify = false;
            } else {
                ESLog.i(TAG, "[doIfConnected] readFidoData");
                readFidoData();
            }
        }
    }

    /**
     * Pending rename, enroll and verify requests are left in place and still replay on the next
     * connect.
     */
    public void cancelWaitingOperation() {
        waitingDelete = null;
        waitingEnumFp = null;
        waitingConnectState.postValue(false);
    }


    /**
     * The cache is replaced only when it is empty or the new info does not match the cached key,
     * and only then does the UI get an empty list, if already verified, or a PIN request; a read
     * from the same key posts nothing but the loading flags.
     */
    private void readFidoData() {
        loadingState.postValue(true);
        singleExecutor.execute(() -> {
            try {
                InfoData infoData = fidoKey.readFidoInfo();
                if (!fidoKeyCache.hasCache() || !fidoKeyCache.isConsiderSameKey(infoData)) {
                    fidoKeyCache.update(infoData, true);
                    if (fidoKeyCache.isVerified()) {
                        fingerPrintInfos.postValue(new ArrayList<>());
                    } else {
                        requirePIN.postValue(true);
                    }
                }
            } catch (ESException e) {
                error.postValue(e);
            } finally {
                loadingState.postValue(false);
            }
        });
    }

    /**
     * A null pin is handled as in deleteFP.
     */
    public void renameFp(String pin, FingerPrintInfo fingerPrintInfo, String newName,
                         boolean retryWhenFail, OnRenameListener renameListener) {
        if (pin == null) {
            InfoData infoData = getInfoData();
            if (infoData == null) {
                readFidoData();
                return;
            }
            Boolean clientPin = (Boolean) infoData.getOptions().get("clientPin");
            if (clientPin != null && clientPin) {
                requireRenamePIN.postValue(true);
                return;
            }
        }

        if (!fidoKey.isConnected()) {
            if (retryWhenFail) {
                waitingConnectState.postValue(true);
                this.waitingRename = pin;
                this.waitingRenameName = newName;
                this.waitingRenameFPInfo = fingerPrintInfo;
            }
            return;
        }

        loadingState.postValue(true);
        waitingConnectState.postValue(false);
        singleExecutor.execute(() -> {
            try {
                fidoKey.renameFingerPrint(pin, fingerPrintInfo.getId(), newName);
                success.postValue("Rename Successfully");
                enumFp(pin, true, () -> {
                });
                requireRenamePIN.postValue(false);
                // The listener hears of success only after the follow-up enumeration has been
                // queued and the PIN request cleared.
                renameListener.onRename(true);
            } catch (ESException e) {
                // Same digit rewrite as in enroll for codes above PIN_INVALID;
                // Objects.requireNonNull throws if the exception carries no message.
                if (e.getErrorCode() > ESException.PIN_INVALID) {
                    String message = Objects.requireNonNull(e.getMessage()).replace(String.valueOf(e.getErrorCode() - ESException.PIN_INVALID).charAt(0),
                            String.valueOf(e.getErrorCode() - 0x1005).charAt(0));
                    error.postValue(new ESException(e.getErrorCode(), message));
                } else {
                    error.postValue(e);
                }
                renameListener.onRename(false);
            } finally {
                loadingState.postValue(false);
            }
        });
    }

    /**
     * Verification enumerates FIDO credentials with a null PIN. Only success or failure is used;
     * the result is dropped.
     */
    public void verifyFP(boolean retryWhenFail) {
        // A parked verify is the last one doIfConnected checks, after any parked PIN action.
        if (!fidoKey.isConnected()) {
            if (retryWhenFail) {
                waitingConnectState.postValue(true);
                waitingVerify = true;
            }
            return;
        }

        loadingState.postValue(true);
        waitingConnectState.postValue(false);
        singleExecutor.execute(() -> {
            try {
                fidoKey.enumFidoCredentials(null);
                success.postValue("Verify Successfully");
            } catch (ESException e) {
                error.postValue(e);
            } finally {
                loadingState.postValue(false);
            }
        });
    }


    /**
     * Called on the worker thread: true after a rename and its follow-up enumeration are
     * submitted, false after a failure.
     */
    public interface OnRenameListener {
        void onRename(boolean success);
    }

    /**
     * Called on the worker thread after a PIN has listed fingerprints successfully.
     */
    public interface OnCorrectPinListener {
        void onCorrect();
    }

    /**
     * Receives an enrollment failure on the worker thread, before it is posted to error.
     */
    public interface OnErrorListener {
        void onError(ESException error);
    }
}
