package com.mividex.authenticatorsdk;

import java.util.ArrayList;

final class OnConnectedTask implements Runnable {
    private final TransportCallback callback;

    OnConnectedTask(TransportCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        ESFIDOKeyImpl owner = callback.owner;
        // a copy, so that a listener may remove itself while it is told
        for (ESFidoKeyListener listener : new ArrayList<>(owner.listeners)) {
            listener.onConnected(owner.transport.getTransportType());
        }
    }
}
