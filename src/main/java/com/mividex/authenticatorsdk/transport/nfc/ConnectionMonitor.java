/*
 * Runs on its own thread once an NFC connection is open. It polls every 300 ms until the transport
 * reports disconnected, then closes the IsoDep and notifies the transport's listener. It reads the
 * transport's package-private fields directly.
 */
package com.mividex.authenticatorsdk.transport.nfc;

import com.mividex.authenticatorsdk.util.ESLog;

final class ConnectionMonitor implements Runnable {
    private NfcTransport transport;

    ConnectionMonitor(NfcTransport nfcTransport) {
        this.transport = nfcTransport;
    }

    public final void run() {
        try {
            // Poll until the tag is gone, then release it
            while (this.transport.isConnected()) {
                try {
                    Thread.sleep(300);
                } catch (Exception e) {
                }
            }
            if (this.transport.isoDep != null) {
                this.transport.isoDep.close();
            }
        } catch (Exception e) {
            // Permission-denial messages that mention "out of date" are logged only as a warning,
            // and other exceptions print a stack trace. In both cases the listener below is still
            // notified.
            if (e.getMessage() != null && e.getMessage().contains("Permission Denial") && e.getMessage().contains("out of date")) {
                ESLog.w(NfcTransport.TAG, e.getMessage());
            } else {
                e.printStackTrace();
            }
        }
        // Placed outside the try, so onDisconnected fires even when close throws.
        if (this.transport.stateListener != null) {
            this.transport.stateListener.onDisconnected();
        }
    }
}
