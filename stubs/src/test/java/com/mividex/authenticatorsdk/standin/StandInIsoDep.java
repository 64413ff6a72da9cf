/*
 * Robolectric shadow of IsoDep that plays the NFC link to the stand-in key (StandInKey): the
 * phone's transceive reaches the key, and the link stays connected while the key lies on the
 * phone. Registered for every test in robolectric.properties.
 */
package com.mividex.authenticatorsdk.standin;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

@Implements(IsoDep.class)
public class StandInIsoDep extends ShadowBasicTagTechnology {
    private StandInKey key;
    private volatile boolean connected;

    @Implementation
    protected void __constructor__(Tag tag) {
        key = StandInKey.forTag(tag);
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (key == null || !key.isPresent()) {
            throw new IOException("Tag was lost.");
        }
        connected = true;
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        return connected && key.isPresent();
    }

    @Implementation
    @Override
    protected void close() {
        connected = false;
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (!isConnected()) {
            throw new IOException("Tag was lost.");
        }
        return key.transceive(data);
    }

    @Implementation
    protected void setTimeout(int timeout) {
    }
}
