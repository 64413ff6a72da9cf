/*
 * Defines the byte-level link to an authenticator. It covers a listener for connect and disconnect
 * events, raw request and response exchange through transceive, and the medium and channel kind in
 * use.
 */
package com.mividex.authenticatorsdk.transport;

import java.io.IOException;

public interface Transport {
    void setStateListener(StateChangeListener stateChangeListener) throws IOException;

    boolean isConnected();

    byte[] transceive(byte[] data) throws IOException;

    TransportType getTransportType();

    ChannelType getChannelType();

    public interface StateChangeListener {
        void onConnected();

        void onDisconnected();
    }

    public enum ChannelType {
        GB_HID,
        FIDO_HID,
        CCID,
        SMART_CARD
    }
}
