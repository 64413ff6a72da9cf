/*
 * Manages OTP accounts on the key, reading the account list, refreshing one account's token and
 * deleting an account, each on a single background thread with results and errors posted to
 * LiveData. When the key is absent and retry is asked for, a delete or refresh is parked and
 * waitingConnectState raised; the connect listener calls doIfConnected, which replays both parked
 * actions and then rereads the list. The listener also records in shared application flags whether
 * the key arrived over USB or NFC, and a disconnect while the NFC flag is off runs the optional
 * callback.
 */
package com.valvodex.companion.viewmodel;

import android.app.Activity;
import android.nfc.Tag;
import android.util.Pair;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.ESFIDOKey;
import com.mividex.authenticatorsdk.ESFIDOKeyImpl;
import com.mividex.authenticatorsdk.ESFidoKeyListener;
import com.mividex.authenticatorsdk.ESOTPAccount;
import com.mividex.authenticatorsdk.ESOTPType;
import com.mividex.authenticatorsdk.ESProcessListener;
import com.mividex.authenticatorsdk.NfcConfiguration;
import com.mividex.authenticatorsdk.transport.TransportType;
import com.mividex.authenticatorsdk.util.ESLog;
import com.valvodex.companion.MyApplication;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HomeViewModel extends ViewModel {
    /**
     * Tasks run one at a time in submission order, so a replayed delete, refresh and list read
     * never overlap.
     */
    private final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();

    /**
     * Accounts parked while disconnected; doIfConnected replays and then clears them.
     */
    private ESOTPAccount waitingDelete = null;
    private ESOTPAccount waitingRefresh = null;

    ESFIDOKey fidoKey = ESFIDOKeyImpl.getInstance();
    public MutableLiveData<Boolean> loadingState = new MutableLiveData<>();
    public MutableLiveData<String> deletedAccountId = new MutableLiveData<>();
    public MutableLiveData<ESException> error = new MutableLiveData<>();
    public MutableLiveData<Boolean> waitingConnectState = new MutableLiveData<>();
    public MutableLiveData<Boolean> waitingPressState = new MutableLiveData<>();
    public MutableLiveData<List<ESOTPAccount>> accounts = new MutableLiveData<>();
    /**
     * Account id paired with false when its HOTP refresh starts and true 5 seconds later, or as
     * soon as the refresh fails.
     */
    public MutableLiveData<Pair<String, Boolean>> hOtpRefreshStatus = new MutableLiveData<>();
    /**
     * Pair of the account as passed in and the account returned by the refresh.
     */
    public MutableLiveData<Pair<ESOTPAccount, ESOTPAccount>> updateAccount = new MutableLiveData<>();

    /**
     * Does nothing while disconnected; unlike the other actions it never parks a retry.
     */
    public void readAccounts() {
        if (!fidoKey.isConnected()) {
            return;
        }

        loadingState.postValue(true);
        singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<ESOTPAccount> result = fidoKey.readOTPAccount();
                    accounts.postValue(result);
                } catch (ESException e) {
                    error.postValue(e);
                } finally {
                    loadingState.postValue(false);
                }
            }
        });
    }

    public void requireToken(final ESOTPAccount account, final boolean needReadAllAccount, boolean retryWhenFail) {
        if (!fidoKey.isConnected()) {
            if (retryWhenFail) {
                waitingRefresh = account;
                waitingConnectState.postValue(true);
            }
            return;
        }

        singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // When asked, the list is reread first; a failed read is posted to error but the
                // refresh still runs.
                if (needReadAllAccount) {
                    try {
                        List<ESOTPAccount> result = fidoKey.readOTPAccount();
                        accounts.postValue(result);
                    } catch (ESException e) {
                        error.postValue(e);
                    }
                }
                Timer timer = null;
                if (account.getType() == ESOTPType.HOTP) {
                    hOtpRefreshStatus.postValue(new Pair<>(account.getId(), false));
                    // Each HOTP refresh creates its own Timer, whose task fires once and then stops it.
                    timer = new Timer();
                    final Timer hOtpTimer = timer;
                    // After 5000 ms the status flips to true whether or not the refresh has
                    // finished, unless a failure cancelled the timer first.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            hOtpRefreshStatus.postValue(new Pair<>(account.getId(), true));
                            hOtpTimer.cancel();
                        }
                    }, 5000);
                }
                try {
                    // Looks the account up by issuer and account name; the listener raises
                    // waitingPressState while the key waits for a touch, and the finally lowers it
                    // on both outcomes.
                    ESOTPAccount result = fidoKey.refreshOTPToken(account.getIssuer(), account.getAccount(), new ESProcessListener() {
                        @Override
                        public void onWaitingPress() {
                            waitingPressState.postValue(true);
                        }

                        @Override
                        public void onOperationTimeout() {

                        }
                    });
                    updateAccount.postValue(new Pair<>(account, result));
                } catch (ESException e) {
                    // A failed HOTP refresh cancels its pending timer and flips the status back to
                    // true at once.
                    if (account.getType() == ESOTPType.HOTP) {
                        if (timer != null) {
                            timer.cancel();
                        }
                        hOtpRefreshStatus.postValue(new Pair<>(account.getId(), true));
                    }
                    error.postValue(e);
                } finally {
                    waitingPressState.postValue(false);
                }
            }
        });
    }


    public void setHandleConnectEvent(boolean handleConnectEvent, final Activity activity) {
        ESLog.i("HomeViewModel", "enter setHandleConnectEvent:" + handleConnectEvent);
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


    private final ESFidoKeyListener fidoKeyListener = new ESFidoKeyListener() {
        @Override
        public void onConnected(TransportType transportType) {
            doIfConnected();
        }

        @Override
        public void onDisconnected() {
            // The callback runs only when one is set and the last key seen did not arrive over
            // NFC.
            if (callback == null) {
                return;
            }

            if (MyApplication.isNfc) {
                return;
            }

            callback.run();

        }

        @Override
        public void onFidoKeyInUSB() {
            // USB and NFC arrivals set the two shared flags to opposite values.
            MyApplication.isNfc = false;
            MyApplication.isCon = true;

        }

        @Override
        public void onFidoKeyInNFC(Tag tag) {
            MyApplication.isNfc = true;
            MyApplication.isCon = false;
        }
    };


    /**
     * Both parked actions may run, each queued in order, and the account list is always reread
     * afterwards; the refresh replays with needReadAllAccount true and no further retry.
     */
    public void doIfConnected() {
        if (fidoKey.isConnected()) {
            if (waitingDelete != null) {
                deleteAccount(waitingDelete, false);
                this.waitingDelete = null;
            }
            if (waitingRefresh != null) {
                requireToken(waitingRefresh, true, false);
                this.waitingRefresh = null;
            }
            readAccounts();
        }
    }


    /**
     * Set by the UI and run from onDisconnected when the NFC flag is off.
     */
    public Runnable callback;


    public void cancelWaitingOperation() {
        waitingDelete = null;
        waitingRefresh = null;
        waitingConnectState.postValue(false);
    }


    /**
     * No loading flag is raised; success is reported by posting the account id to
     * deletedAccountId.
     */
    public void deleteAccount(final ESOTPAccount account, boolean retryWhenFail) {
        if (!fidoKey.isConnected()) {
            if (retryWhenFail) {
                waitingDelete = account;
                waitingConnectState.postValue(true);
            }
            return;
        }

        singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    fidoKey.deleteOTPAccount(account.getIssuer(), account.getAccount());
                    deletedAccountId.postValue(account.getId());
                } catch (ESException e) {
                    error.postValue(e);
                }
            }
        });
    }

    @Override
    protected void onCleared() {
        // Stops the worker from taking new tasks; tasks already submitted still run.
        singleExecutor.shutdown();
    }
}
