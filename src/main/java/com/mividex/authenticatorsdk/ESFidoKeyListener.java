package com.mividex.authenticatorsdk;

import android.nfc.Tag;

import com.mividex.authenticatorsdk.transport.TransportType;

/**
 * Key presence. onConnected and onDisconnected arrive on the main thread; onFidoKeyInUSB and
 * onFidoKeyInNFC on the thread that found the key, where the listener may connect to it.
 */
public interface ESFidoKeyListener {
    void onConnected(TransportType transportType);

    void onDisconnected();

    void onFidoKeyInUSB();

    void onFidoKeyInNFC(Tag tag);
}
