package com.mividex.authenticatorsdk;

/**
 * Progress of an operation that needs a touch on the key. Both calls arrive on the main thread.
 */
public interface ESProcessListener {
    void onWaitingPress();

    void onOperationTimeout();
}
