package com.mividex.authenticatorsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.nfc.Tag;
import android.os.Looper;

import com.mividex.authenticatorsdk.standin.StandInKey;
import com.mividex.authenticatorsdk.transport.TransportType;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lays a stand-in key on the phone as the app does: an activity registers a key listener, NFC
 * reader mode hands the key's tag to it, and the listener connects.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KeyOnPhone {
    protected final ESFIDOKey fidoKey = ESFIDOKeyImpl.getInstance();
    protected final List<String> events = new CopyOnWriteArrayList<>();
    private StandInKey key;

    private final ESFidoKeyListener listener = new ESFidoKeyListener() {
        @Override
        public void onConnected(TransportType transportType) {
            events.add("connected " + transportType);
        }

        @Override
        public void onDisconnected() {
            events.add("disconnected");
        }

        @Override
        public void onFidoKeyInUSB() {
        }

        @Override
        public void onFidoKeyInNFC(Tag tag) {
            try {
                fidoKey.connectNFC(tag);
            } catch (ESException e) {
                events.add("connect failed " + e.getErrorCode());
            }
        }
    };

    protected StandInKey tap(StandInKey key) throws ESException {
        StandInKey.turnOnNfc(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        events.clear();
        forgetListeners();
        fidoKey.addFidoKeyListener(activity, listener, new NfcConfiguration(false));
        this.key = key;
        key.tap();
        shadowOf(Looper.getMainLooper()).idle();
        return key;
    }

    /**
     * The SDK is one instance for the whole run; activities of earlier tests were never stopped,
     * so their listeners would still answer the next key. Removing the last one also unregisters
     * the USB attach receiver from the earlier test's application.
     */
    public static void forgetListeners() {
        ESFIDOKeyImpl sdk = (ESFIDOKeyImpl) ESFIDOKeyImpl.getInstance();
        for (ESFidoKeyListener listener : new ArrayList<>(sdk.listeners)) {
            sdk.removeFidoKeyListener(listener);
        }
    }

    /** Lifts the key and waits until the SDK has told its listeners. */
    protected void takeAway() throws InterruptedException {
        key.takeAway();
        for (int i = 0; i < 50 && !events.contains("disconnected"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void liftKey() throws InterruptedException {
        if (key != null && !events.contains("disconnected")) {
            takeAway();
        }
        fidoKey.removeFidoKeyListener(listener);
    }
}
