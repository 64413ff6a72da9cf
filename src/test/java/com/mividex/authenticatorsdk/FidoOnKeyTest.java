package com.mividex.authenticatorsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;

import com.mividex.authenticatorsdk.ctap.CredentialData;
import com.mividex.authenticatorsdk.ctap.CredentialsMetadata;
import com.mividex.authenticatorsdk.ctap.InfoData;
import com.mividex.authenticatorsdk.fp.FingerPrintInfo;
import com.mividex.authenticatorsdk.standin.StandInKey;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FidoOnKeyTest extends KeyOnPhone {
    private static final String PIN = "1234";

    private static StandInKey keyWithPasskeys() {
        return new StandInKey().withPin(PIN)
                .withCredential("example.com", new byte[]{1}, "alice", "Alice")
                .withCredential("example.com", new byte[]{2}, "bob", "Bob")
                .withCredential("login.example.org", new byte[]{3}, "carol", "Carol");
    }

    private static void assertFails(int errorCode, Call call) throws Exception {
        try {
            call.run();
            fail("expected error " + errorCode);
        } catch (ESException e) {
            assertEquals(errorCode, e.getErrorCode());
        }
    }

    private interface Call {
        void run() throws Exception;
    }

    private static CredentialData passkeyOf(String name, List<CredentialData> credentials) {
        for (CredentialData credential : credentials) {
            if (name.equals(credential.getUser().get("name"))) {
                return credential;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private List<String> fingerprintNames() throws ESException {
        List<String> names = new ArrayList<>();
        for (FingerPrintInfo info : fidoKey.enumFingerPrints(PIN)) {
            names.add(info.getFriendlyName());
        }
        return names;
    }

    @Test
    public void infoTellsTheKeysOptions() throws Exception {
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
        assertFails(ESFIDOKey.ErrorCode.INVALID_PARAMETER, () -> fidoKey.setFidoPIN("12"));
        fidoKey.setFidoPIN(PIN);
        assertEquals(Boolean.TRUE, fidoKey.readFidoInfo().getOptions().get("clientPin"));
        assertEquals(Integer.valueOf(0), fidoKey.readCredentialsMetadata(PIN).getExistingCount());
        assertFails(ESFIDOKey.ErrorCode.OPERATION_FAILED, () -> fidoKey.setFidoPIN("5678"));
    }

    @Test
    public void changedPinReplacesTheOldOne() throws Exception {
        tap(new StandInKey().withPin(PIN));
        fidoKey.changeFidoPIN(PIN, "5678");
        fidoKey.readCredentialsMetadata("5678");
        // A wrong PIN costs one of the 8 tries; the error carries the tries left.
        assertFails(ESFIDOKey.ErrorCode.PIN_INVALID | 7, () -> fidoKey.changeFidoPIN(PIN, "9999"));
        assertFails(ESFIDOKey.ErrorCode.PIN_INVALID | 6, () -> fidoKey.readCredentialsMetadata(PIN));
        fidoKey.changeFidoPIN("5678", PIN);
    }

    @Test
    public void passkeysAreCountedAndListedPerSite() throws Exception {
        tap(keyWithPasskeys());
        CredentialsMetadata metadata = fidoKey.readCredentialsMetadata(PIN);
        assertEquals(Integer.valueOf(3), metadata.getExistingCount());
        assertEquals(fidoKey.readFidoInfo().getRemainingDiscoverableCredentials(),
                metadata.getMaxPossibleRemainingCount());

        List<CredentialData> credentials = fidoKey.enumFidoCredentials(PIN);
        List<String> seen = new ArrayList<>();
        for (CredentialData credential : credentials) {
            seen.add(credential.getRpId() + " " + credential.getUser().get("name")
                    + " " + credential.getUser().get("displayName"));
            assertEquals("public-key", credential.getCredentialID().get("type"));
            assertEquals(16, ((byte[]) credential.getCredentialID().get("id")).length);
        }
        Collections.sort(seen);
        assertEquals(Arrays.asList("example.com alice Alice", "example.com bob Bob",
                "login.example.org carol Carol"), seen);
        assertArrayEquals(new byte[]{2}, (byte[]) passkeyOf("bob", credentials).getUser().get("id"));
    }

    @Test
    public void noPasskeysGiveAnEmptyList() throws Exception {
        tap(new StandInKey().withPin(PIN));
        assertTrue(fidoKey.enumFidoCredentials(PIN).isEmpty());
    }

    @Test
    public void deletedPasskeyIsGone() throws Exception {
        tap(keyWithPasskeys());
        CredentialData bob = passkeyOf("bob", fidoKey.enumFidoCredentials(PIN));
        fidoKey.deleteCredential(PIN, bob);
        assertEquals(Integer.valueOf(2), fidoKey.readCredentialsMetadata(PIN).getExistingCount());
        for (CredentialData left : fidoKey.enumFidoCredentials(PIN)) {
            assertTrue(!"bob".equals(left.getUser().get("name")));
        }
        assertFails(ESFIDOKey.ErrorCode.OPERATION_FAILED, () -> fidoKey.deleteCredential(PIN, bob));
    }

    @Test
    public void enrolledFingerprintIsReportedSampleBySampleThenListed() throws Exception {
        tap(new StandInKey().withPin(PIN));
        assertTrue(fidoKey.enumFingerPrints(PIN).isEmpty());
        List<String> progress = new ArrayList<>();
        fidoKey.enrollFingerPrint(PIN, "Right thumb",
                (templateId, status, remaining) -> progress.add(status + " " + remaining));
        assertTrue(progress.size() > 1);
        for (int i = 0; i < progress.size(); i++) {
            assertEquals("FpGood " + (progress.size() - 1 - i), progress.get(i));
        }
        assertEquals(Collections.singletonList("Right thumb"), fingerprintNames());
        assertEquals(Boolean.TRUE, fidoKey.readFidoInfo().getOptions().get("bioEnroll"));
    }

    @Test
    public void cancelledEnrollmentStoresNothing() throws Exception {
        tap(new StandInKey().withPin(PIN));
        List<String> progress = new ArrayList<>();
        fidoKey.enrollFingerPrint(PIN, "Left thumb", (templateId, status, remaining) -> {
            progress.add(status.name());
            if (progress.size() == 1) {
                try {
                    fidoKey.cancelFingerPrintEnrollment();
                } catch (ESException e) {
                    throw new AssertionError(e);
                }
            }
        });
        assertEquals(Arrays.asList("FpGood", "Canceled"), progress);
        assertTrue(fidoKey.enumFingerPrints(PIN).isEmpty());
    }

    @Test
    public void fingerprintIsRenamedAndDeleted() throws Exception {
        tap(new StandInKey().withPin(PIN));
        fidoKey.enrollFingerPrint(PIN, "Right thumb", (templateId, status, remaining) -> { });
        fidoKey.enrollFingerPrint(PIN, "Left thumb", (templateId, status, remaining) -> { });
        FingerPrintInfo first = fidoKey.enumFingerPrints(PIN).get(0);
        fidoKey.renameFingerPrint(PIN, first.getId(), "Index");
        assertEquals(Arrays.asList("Index", "Left thumb"), fingerprintNames());
        fidoKey.deleteFingerPrint(PIN, first);
        assertEquals(Collections.singletonList("Left thumb"), fingerprintNames());
    }

    @Test
    public void alwaysUvIsToggledWithThePinOrWithoutOneWhenNoneIsSet() throws Exception {
        tap(new StandInKey());
        fidoKey.toggleAlwaysUv(null);
        assertEquals(Boolean.TRUE, fidoKey.readFidoInfo().getOptions().get("alwaysUv"));
        fidoKey.setFidoPIN(PIN);
        assertFails(ESFIDOKey.ErrorCode.INVALID_PARAMETER, () -> fidoKey.toggleAlwaysUv(null));
        fidoKey.toggleAlwaysUv(PIN);
        assertEquals(Boolean.FALSE, fidoKey.readFidoInfo().getOptions().get("alwaysUv"));
    }

    @Test
    public void resetErasesPinAndPasskeysOnlySoonAfterATap() throws Exception {
        StandInKey key = tap(keyWithPasskeys());
        SystemClock.sleep(11_000);
        assertFails(ESFIDOKey.ErrorCode.REQUIRE_POWER_CYCLE, () -> fidoKey.resetFido());
        takeAway();
        tap(key);
        fidoKey.resetFido();
        assertEquals(Boolean.FALSE, fidoKey.readFidoInfo().getOptions().get("clientPin"));
        fidoKey.setFidoPIN(PIN);
        assertTrue(fidoKey.enumFidoCredentials(PIN).isEmpty());
    }
}
