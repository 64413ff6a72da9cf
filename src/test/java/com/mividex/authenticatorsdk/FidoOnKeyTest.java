/*
 * Drives the FIDO side of the SDK against a StandInKey tapped over NFC through the KeyOnPhone
 * base. It checks what getInfo reports, how the client PIN is set, passkey and fingerprint
 * listing, fingerprint enrollment progress and the alwaysUv toggle. Each test taps a newly built
 * key, so no key state carries over from one test to the next. Expected failures go through
 * assertFails, which compares the SDK's numeric error code.
 */
package com.mividex.authenticatorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mividex.authenticatorsdk.ctap.InfoData;
import com.mividex.authenticatorsdk.fp.FingerPrintInfo;
import com.mividex.authenticatorsdk.standin.StandInKey;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FidoOnKeyTest extends KeyOnPhone {
    private static final String PIN = "1234";

    /**
     * Runs the call and requires an ESException with the given code. If the call returns normally,
     * fail throws an AssertionError, which is not an ESException, so it escapes the catch and
     * fails the test. Exceptions of any other type also propagate.
     */
    private static void assertFails(int errorCode, Call call) throws Exception {
        try {
            call.run();
            fail("expected error " + errorCode);
        } catch (ESException e) {
            assertEquals(errorCode, e.getErrorCode());
        }
    }

    /**
     * Like Runnable, but run may throw checked exceptions, so lambdas over SDK methods that
     * declare ESException can be handed to assertFails.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Collects the friendly names in the order enumFingerPrints returns them. The read passes the
     * PIN, so the key must already have that PIN set.
     */
    private List<String> fingerprintNames() throws ESException {
        List<String> names = new ArrayList<>();
        for (FingerPrintInfo info : fidoKey.enumFingerPrints(PIN)) {
            names.add(info.getFriendlyName());
        }
        return names;
    }

    @Test
    public void infoTellsTheKeysOptions() throws Exception {
        // The key has no PIN, so the options below describe its untouched state; clientPin is
        // present but false rather than absent.
        tap(new StandInKey());
        InfoData info = fidoKey.readFidoInfo();
        assertTrue(info.getVersions().contains("FIDO_2_1"));
        assertEquals(16, info.getAaguid().length);
        assertEquals(Boolean.FALSE, info.getOptions().get("clientPin"));
        assertEquals(Boolean.TRUE, info.getOptions().get("credMgmt"));
        assertEquals(Boolean.FALSE, info.getOptions().get("bioEnroll"));
        assertEquals(Boolean.FALSE, info.getOptions().get("alwaysUv"));
        assertEquals(Boolean.TRUE, info.getOptions().get("pinUvAuthToken"));
        assertEquals(Collections.singletonList(1), info.getPinUvAuthProtocols());
        assertEquals(4, info.getMinPINLength());
        assertEquals(Integer.valueOf(0), info.getComplexPINLength());
    }

    @Test
    public void pinIsSetOnceAndThenGuardsTheKey() throws Exception {
        tap(new StandInKey());
        // Two characters is below the minimum length of four that the info test reads, so the SDK
        // refuses it as a parameter error before any PIN exists.
        assertFails(ESFIDOKey.ErrorCode.INVALID_PARAMETER, () -> fidoKey.setFidoPIN("12"));
        fidoKey.setFidoPIN(PIN);
        assertEquals(Boolean.TRUE, fidoKey.readFidoInfo().getOptions().get("clientPin"));
        // The metadata read succeeds with the new PIN, which shows the PIN took effect; a new key
        // holds zero credentials.
        assertEquals(Integer.valueOf(0), fidoKey.readCredentialsMetadata(PIN).getExistingCount());
        // Once a PIN exists, setting another one fails with OPERATION_FAILED.
        assertFails(ESFIDOKey.ErrorCode.OPERATION_FAILED, () -> fidoKey.setFidoPIN("5678"));
    }

    @Test
    public void noPasskeysGiveAnEmptyList() throws Exception {
        // withPin prepares the key with the PIN already set, so the PIN-guarded listings work
        // right after the tap.
        tap(new StandInKey().withPin(PIN));
        assertTrue(fidoKey.enumFidoCredentials(PIN).isEmpty());
    }

    @Test
    public void enrolledFingerprintIsReportedSampleBySampleThenListed() throws Exception {
        tap(new StandInKey().withPin(PIN));
        assertTrue(fidoKey.enumFingerPrints(PIN).isEmpty());
        List<String> progress = new ArrayList<>();
        fidoKey.enrollFingerPrint(PIN, "Right thumb",
                (templateId, status, remaining) -> progress.add(status + " " + remaining));
        assertTrue(progress.size() > 1);
        // Every sample must be good, and the remaining count must fall by one to zero; with three
        // entries they read FpGood 2, FpGood 1, FpGood 0.
        for (int i = 0; i < progress.size(); i++) {
            assertEquals("FpGood " + (progress.size() - 1 - i), progress.get(i));
        }
        assertEquals(Collections.singletonList("Right thumb"), fingerprintNames());
        assertEquals(Boolean.TRUE, fidoKey.readFidoInfo().getOptions().get("bioEnroll"));
    }

    @Test
    public void alwaysUvIsToggledWithThePinOrWithoutOneWhenNoneIsSet() throws Exception {
        tap(new StandInKey());
        // While the key has no PIN, toggling accepts null in place of a PIN.
        fidoKey.toggleAlwaysUv(null);
        assertEquals(Boolean.TRUE, fidoKey.readFidoInfo().getOptions().get("alwaysUv"));
        fidoKey.setFidoPIN(PIN);
        // Once a PIN is set, a null PIN is a parameter error, and the correct PIN toggles the
        // option back to false.
        assertFails(ESFIDOKey.ErrorCode.INVALID_PARAMETER, () -> fidoKey.toggleAlwaysUv(null));
        fidoKey.toggleAlwaysUv(PIN);
        assertEquals(Boolean.FALSE, fidoKey.readFidoInfo().getOptions().get("alwaysUv"));
    }
}

