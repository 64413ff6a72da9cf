/*
 * Contract for any object that can produce its own APDU byte encoding.
 */
package com.mividex.authenticatorsdk.apdu;

public interface ApduBytesSource {

    byte[] toApduBytes();

}
