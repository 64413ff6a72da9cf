/*
 * Checked error thrown when CborUtil cannot read or write CBOR data.
 */
package com.mividex.authenticatorsdk.cbor;

public class CborException extends Exception {
    public CborException(String message) {
        super(message);
    }
}
