/*
 * Responds to connection changes for the owning key. On connect it binds the transport into the
 * command sender, creates a CtapManager on that sender, resets card selection and posts a UI task.
 * On disconnect it resets selection and posts a task.
 */
package com.mividex.authenticatorsdk;

import com.mividex.authenticatorsdk.ctap.CtapManager;
import com.mividex.authenticatorsdk.transport.Transport;

final class TransportCallback implements Transport.StateChangeListener {

    final ESFIDOKeyImpl owner;

    TransportCallback(ESFIDOKeyImpl esfidoKey) {
        owner = esfidoKey;
    }

    @Override
    public final void onConnected() {
        // Runs before the CtapManager is created, so the manager gets a sender that is already
        // bound to the transport.
        owner.commandTransport.setTransport(owner.transport);
        owner.fidoManager = new CtapManager(owner.commandTransport);
        CardSelectManager.getInstance().reset();
        owner.mUIHandler.post(new OnConnectedTask(this));
    }

    @Override
    public final void onDisconnected() {
        CardSelectManager.getInstance().reset();
        owner.mUIHandler.post(new OnDisconnectedTask(this));
    }
}
