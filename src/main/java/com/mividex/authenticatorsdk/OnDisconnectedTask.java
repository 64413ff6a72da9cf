/*
 * Runnable that tells each registered key listener the key went away; run it on the main thread,
 * where ESFidoKeyListener expects onDisconnected.
 */
package com.mividex.authenticatorsdk;

import java.util.ArrayList;

final class OnDisconnectedTask implements Runnable {
    private final TransportCallback callback;

    OnDisconnectedTask(TransportCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Loops over a copy, so a listener may unregister itself during the call.
        for (ESFidoKeyListener listener : new ArrayList<>(callback.owner.listeners)) {
            listener.onDisconnected();
        }
    }
}
