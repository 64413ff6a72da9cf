package com.mividex.authenticatorsdk;

import com.mividex.authenticatorsdk.transport.usb.CompositeUsbTransport;

/**
 * Passes the USB transport's "waiting for a touch" on to the operation's listener.
 */
class TransportTimeoutCallback implements CompositeUsbTransport.WaitListener {
    private final ESFIDOKeyImpl owner;
    private final ESProcessListener listener;

    TransportTimeoutCallback(ESFIDOKeyImpl owner, ESProcessListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onWait() {
        owner.dispatchWaitingPressEvent(listener);
    }
}
