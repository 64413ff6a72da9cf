/*
 * Carries one flag, fixed at construction, telling whether the NFC discovery sound should be
 * turned off.
 */
package com.mividex.authenticatorsdk;

public class NfcConfiguration {
    private boolean disableNfcDiscoverySound;

    public NfcConfiguration(boolean disableNfcDiscoverySound) {
        this.disableNfcDiscoverySound = disableNfcDiscoverySound;
    }

    public boolean isDisableNfcDiscoverySound() {
        return disableNfcDiscoverySound;
    }
}
