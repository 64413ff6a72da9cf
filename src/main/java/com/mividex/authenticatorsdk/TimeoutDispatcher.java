package com.mividex.authenticatorsdk;

/**
 * Tells a listener, on the main thread, that the key was not touched in time. The listener may
 * be null, in which case nobody is told.
 */
final class TimeoutDispatcher implements Runnable {
    private final ESProcessListener listener;

    TimeoutDispatcher(ESFIDOKeyImpl owner, ESProcessListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onOperationTimeout();
        }
    }
}
