package com.mividex.authenticatorsdk;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

import java.util.ArrayList;

/**
 * Hands a tag that NFC reader mode found to every key listener, on the reader's thread, as the
 * USB discovery does with its devices.
 */
final class NfcReaderCallback implements NfcAdapter.ReaderCallback {
    private final ESFIDOKeyImpl owner;

    NfcReaderCallback(ESFIDOKeyImpl owner) {
        this.owner = owner;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        for (ESFidoKeyListener listener : new ArrayList<>(owner.listeners)) {
            if (listener != null) {
                listener.onFidoKeyInNFC(tag);
            }
        }
    }
}
