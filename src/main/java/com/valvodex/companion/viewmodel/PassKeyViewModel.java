/*
 * Exposes a FIDO security key's info and stored credentials to the UI through LiveData, driven by
 * connection events from the SDK listener registered in setHandleConnectEvent. Every key operation
 * runs on one background thread and reports back by posting results, errors, PIN requests and
 * progress flags. A request made while no key is connected can be parked in the waiting fields;
 * once the key connects, doIfConnected replays it or otherwise reads the key info. Key info is
 * held in a FidoKeyCache that is replaced whenever a new key is detected or a USB key disconnects,
 * so getInfoData and the option checks depend on an earlier read.
 */
package com.valvodex.companion.viewmodel;

import android.app.Activity;
import android.nfc.Tag;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.ESFIDOKey;
import com.mividex.authenticatorsdk.ESFIDOKeyImpl;
import com.mividex.authenticatorsdk.ESFidoKeyListener;
import com.mividex.authenticatorsdk.NfcConfiguration;
import com.mividex.authenticatorsdk.ctap.CredentialData;
import com.mividex.authenticatorsdk.ctap.CredentialsMetadata;
import com.mividex.authenticatorsdk.ctap.InfoData;
import com.mividex.authenticatorsdk.transport.TransportType;
import com.mividex.authenticatorsdk.util.ESLog;
import com.valvodex.companion.MyApplication;
import com.valvodex.companion.utils.FidoKeyCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PassKeyViewModel extends ViewModel {
    private static final String TAG = "PassKeyViewModel";
    /**
     * One thread runs all key operations, so they reach the key one at a time in the order they
     * were submitted, and a queued task sees the effects of earlier ones.
     */
    private final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    public ESFIDOKey fidoKey = ESFIDOKeyImpl.getInstance();
    public MutableLiveData<ESException> error = new MutableLiveData<>();
    public MutableLiveData<String> success = new MutableLiveData<>();
    public MutableLiveData<Boolean> requirePIN = new MutableLiveData<>();
    public MutableLiveData<Boolean> requireAlwaysUvPIN = new MutableLiveData<>();
    public MutableLiveData<List<CredentialData>> credentials = new MutableLiveData<>();
    public MutableLiveData<Boolean> loadingState = new MutableLiveData<>();
    public MutableLiveData<Boolean> verifyingFingerprint = new MutableLiveData<>();
    public MutableLiveData<Boolean> waitingConnectState = new MutableLiveData<>();

    public MutableLiveData<CredentialQuantityInfo> credentialQuantityInfo = new MutableLiveData<>();

    /**
     * Requests parked while disconnected: a non-null waitingEnumCred is the PIN for a pending
     * enumeration, and the flag with its PIN marks a pending always-UV toggle, whose PIN may be
     * null. Both are replayed by doIfConnected and dropped by resetForNewKey and
     * cancelWaitingOperations.
     */
    private String waitingEnumCred = null;
    private String waitingToggleAlwaysUvPIN = null;
    private boolean isWaitingToggleAlwaysUv = false;

    /**
     * Volatile because listener callbacks swap the field while executor tasks read it; a task
     * reads the field when it runs, so it may see a newer cache than the one present when it was
     * queued.
     */
    public volatile FidoKeyCache fidoKeyCache = new FidoKeyCache();

    private boolean isFingerprintEnabled = false;

    /**
     * Called when a key is detected over USB or NFC: drops parked requests and the cached info so
     * nothing from the previous key is reused.
     */
    public void resetForNewKey() {
        waitingEnumCred = null;
        isWaitingToggleAlwaysUv = false;
        waitingToggleAlwaysUvPIN = null;
        requirePIN.postValue(true);
        requirePIN.postValue(false);
        fidoKeyCache = new FidoKeyCache();
    }

    public void setIsFingerprintEnabled(boolean isFingerprintEnabled) {
        this.isFingerprintEnabled = isFingerprintEnabled;
    }

    /**
     * True only when the cached options hold Boolean true under "bioEnroll"; with nothing cached,
     * a missing entry or a non-Boolean value it is false. hasPinCodeSet below checks "clientPin"
     * the same way.
     */
    public boolean isFingerprintsSupported() {
        InfoData infoData = getInfoData();
        if (infoData == null) return false;
        Object o = infoData.getOptions().get("bioEnroll");
        if (o == null) return false;
        return o instanceof Boolean && (Boolean) o;
    }

    public boolean hasPinCodeSet() {
        InfoData infoData = getInfoData();
        if (infoData == null) return false;
        Object o = infoData.getOptions().get("clientPin");
        if (o == null) return false;
        return o instanceof Boolean && (Boolean) o;
    }

    /**
     * Run by the listener after a non-NFC disconnect, once the cache has been replaced; while it
     * is null, disconnects leave the cache alone.
     */
    public Runnable callback;

    private final ESFidoKeyListener fidoKeyListener = new ESFidoKeyListener() {

        @Override
        public void onFidoKeyInUSB() {
            MyApplication.isNfc = false;
            MyApplication.isCon = true;
            resetForNewKey();

        }

        @Override
                public void onFidoKeyInNFC( Tag tag) {
            MyApplication.isCon = false;
            MyApplication.isNfc = true;
            resetForNewKey();

        }

        @Override
        public void onConnected(TransportType transportType) {
            doIfConnected();
        }

        @Override
        public void onDisconnected() {
            // NFC disconnects are skipped, so the cache and callback stay as they are when a tag
            // leaves the field.
            if (MyApplication.isNfc) return;
            if (callback != null) {

                fidoKeyCache = new FidoKeyCache();
                callback.run();

            }


        }
    };

    /**
     * Reads the key info on the executor. The cache is updated only when empty or when the key is
     * not considered the same one, so reconnecting a known key posts nothing but the loading
     * flags. If the updated cache counts as verified, the remaining count is posted as both remain
     * and total (25 gives 25 of 25) with an empty credential list; otherwise a PIN is requested.
     */
    private void readFidoData() {
        loadingState.postValue(true);
        singleExecutor.execute(() -> {
            try {
                InfoData infoData = fidoKey.readFidoInfo();
                if (!fidoKeyCache.hasCache() || !fidoKeyCache.isConsiderSameKey(infoData)) {
                    fidoKeyCache.update(infoData, true);
                    if (fidoKeyCache.isVerified()) {
                        Integer remainingDiscoverableCredentials = infoData.getRemainingDiscoverableCredentials();
                        if (remainingDiscoverableCredentials != null) {
                            credentialQuantityInfo.postValue(new CredentialQuantityInfo(remainingDiscoverableCredentials,
                                    remainingDiscoverableCredentials));
                        }
                        credentials.postValue(new ArrayList<>());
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

    public void toggleAlwaysUv(String pin, boolean waitIfDisconnected) {

        // A null PIN with no key info cached starts a read and stops. A null PIN while the key
        // reports a client PIN asks the UI for one and stops. With no client PIN set, null is
        // passed through to the key.
        if(pin==null){
            InfoData infoData = getInfoData();
            if (infoData == null) {
                readFidoData();
                return;
            }
            Boolean clientPin = (Boolean) infoData.getOptions().get("clientPin");
            if (clientPin != null && clientPin) {
                requireAlwaysUvPIN.postValue(true);
                return;
            }

        }

        // With no connection and waitIfDisconnected, the request is parked with its PIN for
        // doIfConnected; without it the call is dropped. Replays pass false, so a replay cannot
        // park itself again.
        if (!fidoKey.isConnected()) {
            if (waitIfDisconnected) {
                waitingConnectState.postValue(true);
                isWaitingToggleAlwaysUv = true;
                waitingToggleAlwaysUvPIN = pin;
            }
            return;
        }
        loadingState.postValue(true);
        waitingConnectState.postValue(false);
        singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    fidoKey.toggleAlwaysUv(pin);
                    requireAlwaysUvPIN.postValue(false);
                    // The key info is read again after toggling so the cache reflects the new
                    // option state; a failure in either step posts the error and skips the success
                    // message.
                    InfoData infoData = fidoKey.readFidoInfo();
                    fidoKeyCache.update(infoData, false);
                    success.postValue("Toggle AlwaysUv Successfully");
                } catch (ESException e) {
                    error.postValue(e);
                } finally {
                    loadingState.postValue(false);
                }
            }
        });
    }

    /**
     * Adjusts the credential counts after a deletion. When connected, remain is read from the key
     * and total is kept from the previous value. When disconnected or the read throws, remain is
     * raised by one locally instead, so 22 of 25 becomes 23 of 25. Nothing is posted if no counts
     * were posted before.
     */
    public void updateCacheAfterDelete() {
        ESLog.i(TAG, "enter updateCacheAfterDelete");
        singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (fidoKey.isConnected()) {
                        InfoData infoData = fidoKey.readFidoInfo();
                        fidoKeyCache.update(infoData, false);
                        ESLog.i(TAG, "updateDataInfoCacheIfConnected, remain:" +
                                fidoKeyCache.getInfoData().getRemainingDiscoverableCredentials());

                        CredentialQuantityInfo originValue = credentialQuantityInfo.getValue();
                        if (originValue != null) {
                            Integer remainingDiscoverableCredentials = infoData.getRemainingDiscoverableCredentials();
                            if (remainingDiscoverableCredentials != null) {
                                credentialQuantityInfo.postValue(new CredentialQuantityInfo(remainingDiscoverableCredentials,
                                        originValue.total));
                            }
                        }
                        return;
                    }
                } catch (ESException e) {
                    error.postValue(e);
                }

                // Reached only when no key is connected or the read threw; the successful path
                // returns above.
                CredentialQuantityInfo originValue = credentialQuantityInfo.getValue();
                if (originValue != null) {
                    credentialQuantityInfo.postValue(new CredentialQuantityInfo(originValue.remain + 1, originValue.total));
                }
            }
        });
    }

    public void updateDataInfoCacheIfConnected() {
        // The connection is checked on the calling thread when the task is queued, not when it
        // runs.
        if (!fidoKey.isConnected()) {
            return;
        }

        singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InfoData infoData = fidoKey.readFidoInfo();
                    fidoKeyCache.update(infoData, false);
                    ESLog.i(TAG, "updateDataInfoCacheIfConnected, remain:" +
                            fidoKeyCache.getInfoData().getRemainingDiscoverableCredentials());
                } catch (ESException e) {
                    error.postValue(e);
                }
            }
        });
    }

    /**
     * Registers the listener with the application's NFC sound setting, or removes it; failures are
     * posted as errors instead of thrown.
     */
    public void setHandleConnectEvent(boolean handleConnectEvent, Activity activity) {
        ESLog.i(TAG, "enter setHandleConnectEvent:" + handleConnectEvent);
        try {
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
     * Runs on each connect event. At most one action is taken, in priority order: a parked
     * enumeration, then a parked toggle, then a plain info read. The parked request is replayed
     * with waitIfDisconnected false and cleared right after the call.
     */
    public void doIfConnected() {
        if (fidoKey.isConnected()) {
            if (waitingEnumCred != null) {
                enumCredentials(waitingEnumCred, false);
                waitingEnumCred = null;
            } else if (isWaitingToggleAlwaysUv) {
                toggleAlwaysUv(waitingToggleAlwaysUvPIN, false);
                isWaitingToggleAlwaysUv = false;
            } else {
                ESLog.i(TAG, "[doIfConnected] readFidoData");
                readFidoData();
            }
        }
    }

    public InfoData getInfoData() {
        return fidoKeyCache.getInfoData();
    }

    /**
     * Enumerates credentials with the PIN on the executor; when disconnected the PIN can be parked
     * as in toggleAlwaysUv.
     */
    public void enumCredentials(String pin, boolean waitIfDisconnected) {
        if (!fidoKey.isConnected()) {
            if (waitIfDisconnected) {
                waitingConnectState.postValue(true);
                waitingEnumCred = pin;
            }
            return;
        }

        // The fingerprint condition picks which progress flag to raise; the finally block below
        // lowers the same flag.
        final boolean verifyingWithFingerprint = isFingerprintsSupported() && isFingerprintEnabled;
        if (verifyingWithFingerprint) {
            verifyingFingerprint.postValue(true);
        } else {
            loadingState.postValue(true);
        }
        waitingConnectState.postValue(false);
        singleExecutor.execute(() -> {
            try {
                List<CredentialData> credentialList = fidoKey.enumFidoCredentials(pin);
                InfoData infoData = fidoKeyCache.getInfoData();
                Integer remainingDiscoverableCredentials = infoData == null ? null : infoData.getRemainingDiscoverableCredentials();
                if (remainingDiscoverableCredentials == null) {
                    CredentialsMetadata credentialsMetadata = fidoKey.readCredentialsMetadata(pin);
                    // No key info is cached or it has no remaining count, so credential metadata
                    // supplies it: remain is the maximum possible remaining and total adds the
                    // existing count, e.g. 22 and 3 give 22 of 25.
                    credentialQuantityInfo.postValue(new CredentialQuantityInfo(credentialsMetadata.getMaxPossibleRemainingCount(),credentialsMetadata.getMaxPossibleRemainingCount()+credentialsMetadata.getExistingCount()));
                } else {
                    // The cached remaining count plus the enumerated credentials gives total, so
                    // 10 remaining and 5 credentials give 10 of 15.
                    credentialQuantityInfo.postValue(new CredentialQuantityInfo(remainingDiscoverableCredentials,
                            remainingDiscoverableCredentials + credentialList.size()));
                }
                credentials.postValue(credentialList);
                // The cache is marked verified and the PIN prompt closed only after enumeration
                // succeeded; on an error neither happens.
                fidoKeyCache.setVerified(true);
                requirePIN.postValue(false);
                MyApplication.isCon = false;


            } catch (ESException e) {
                e.printStackTrace();
                error.postValue(e);
            } finally {
                if (verifyingWithFingerprint) {
                    verifyingFingerprint.postValue(false);
                } else {
                    loadingState.postValue(false);
                }
            }
        });
    }

    /**
     * Drops parked requests without touching the cache or any queued task.
     */
    public void cancelWaitingOperations() {
        waitingEnumCred = null;
        isWaitingToggleAlwaysUv = false;
        waitingToggleAlwaysUvPIN = null;

        waitingConnectState.postValue(false);
    }

    public void cancelFinger() {

    }

    /**
     * Discoverable credential counts: remain is how many more the key reports room for, total is
     * remain plus the existing ones, as computed in the methods above.
     */
    public static class CredentialQuantityInfo {
        public int remain;
        public int total;

        public CredentialQuantityInfo(int remain, int total) {
            this.remain = remain;
            this.total = total;
        }
    }
}
