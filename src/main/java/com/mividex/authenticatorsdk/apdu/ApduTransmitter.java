/*
 * Sends one command, returns its parsed response and reports which channel type it uses.
 */
package com.mividex.authenticatorsdk.apdu;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.transport.Transport.ChannelType;

public interface ApduTransmitter {

    ApduResponse transmit(ApduCommand cmd) throws ESException;

    ChannelType getTransport();

}
