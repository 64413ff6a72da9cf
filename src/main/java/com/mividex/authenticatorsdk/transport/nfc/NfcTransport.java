/*
 * Implements Transport over an Android IsoDep connection to an NFC tag. setStateListener opens the
 * connection, sets a 10-second timeout, calls onConnected, and then starts a ConnectionMonitor
 * thread. That thread later closes the connection and calls onDisconnected. transceive passes raw
 * bytes straight through IsoDep.
 */
package com.mividex.authenticatorsdk.transport.nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.mividex.authenticatorsdk.transport.Transport;
import com.mividex.authenticatorsdk.transport.TransportType;
import com.mividex.authenticatorsdk.util.ESLog;

import java.io.IOException;

public class NfcTransport implements Transport {
    static final String TAG = "NfcTransport";
    /**
     * Package-private so that ConnectionMonitor can close it and reach the listener.
     */
    IsoDep isoDep;
    Transport.StateChangeListener stateListener;
    /**
     * One monitor object per transport; each successful setStateListener call starts a new thread
     * that runs it.
     */
    private final Runnable monitor = new ConnectionMonitor(this);
    /**
     * Counts failed connect attempts since the last successful one.
     */
    private int connectFailures;

    public NfcTransport(Tag tag) {
        // IsoDep.get returns null when the tag does not support ISO-DEP, so construction fails at
        // once with IllegalArgumentException.
        this.isoDep = IsoDep.get(tag);
        if (this.isoDep == null) {
            throw new IllegalArgumentException("Failed to get an instance of IsoDep for the given tag");
        }
    }

    /**
     * This call also performs the connect, so it must come before transceive. A connect failure is
     * rethrown and the listener is not told.
     */
    public final void setStateListener(Transport.StateChangeListener stateChangeListener) throws IOException {
        this.stateListener = stateChangeListener;
        try {
            this.isoDep.connect();
            this.connectFailures = 0;
            // Set before onConnected, so commands sent from inside that callback run under it.
            this.isoDep.setTimeout(10000);
            if (this.stateListener != null) {
                ESLog.d(TAG, "StateChangeListener onConnected callback thread:" + Thread.currentThread().toString());
                this.stateListener.onConnected();
            }
            new Thread(this.monitor).start();
        } catch (IOException e) {
            this.connectFailures++;
            throw e;
        }
    }

    public final boolean isConnected() {
        if (this.isoDep == null) {
            return false;
        }
        try {
            return this.isoDep.isConnected();
        } catch (SecurityException e) {
            return false;
        }
    }

    public final byte[] transceive(byte[] data) throws IOException {
        return this.isoDep.transceive(data);
    }

    public final TransportType getTransportType() {
        return TransportType.NFC;
    }

    public final Transport.ChannelType getChannelType() {
        return Transport.ChannelType.SMART_CARD;
    }
}
