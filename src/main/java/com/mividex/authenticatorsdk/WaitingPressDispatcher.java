package com.mividex.authenticatorsdk;

/**
 * Tells a listener, on the main thread, that the key waits for a touch. The listener may be null.
 */
final class WaitingPressDispatcher implements Runnable {
    private final ESProcessListener listener;

    WaitingPressDispatcher(ESFIDOKeyImpl owner, ESProcessListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onWaitingPress();
        }
    }
}
