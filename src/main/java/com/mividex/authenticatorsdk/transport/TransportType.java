/*
 * The physical medium that a Transport reports; NfcTransport reports NFC.
 */
package com.mividex.authenticatorsdk.transport;

public enum TransportType {
    NFC,
    USB,
    Unknown
}
