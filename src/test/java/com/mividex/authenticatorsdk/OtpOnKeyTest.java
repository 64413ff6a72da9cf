/*
 * Drives the OTP and key-configuration side of the SDK against a StandInKey tapped over NFC
 * through KeyOnPhone. It covers listing accounts, adding HOTP accounts and reading their codes,
 * deleting accounts, reading and merging the protocol-disable settings, and the disconnect that
 * follows lifting the key. Each test builds and taps its own key, so accounts and settings start
 * empty unless withOtpAccount seeds them. Expected failures are caught inline and checked by their
 * numeric error code.
 */
package com.mividex.authenticatorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mividex.authenticatorsdk.standin.StandInKey;
import com.mividex.authenticatorsdk.transport.TransportType;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OtpOnKeyTest extends KeyOnPhone {
    /** RFC 4226's test secret, "12345678901234567890", and its Base32 form. */
    private static final byte[] SECRET = "12345678901234567890".getBytes();
    /**
     * ESOTPData takes the secret as Base32 text, while withOtpAccount takes raw bytes, so both
     * forms of the same secret are kept.
     */
    private static final String SECRET_B32 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    /**
     * Records, in order, the press prompts and timeouts reported during refreshOTPToken calls.
     */
    private final StringBuilder processEvents = new StringBuilder();
    private final ESProcessListener processListener = new ESProcessListener() {
        @Override
        public void onWaitingPress() {
            processEvents.append("press ");
        }

        @Override
        public void onOperationTimeout() {
            processEvents.append("timeout ");
        }
    };

    @Test
    public void emptyKeyListsNoAccounts() throws Exception {
        tap(new StandInKey());
        assertTrue(fidoKey.readOTPAccount().isEmpty());
    }

    @Test
    public void longListArrivesInPartsAndIsReadWhole() throws Exception {
        StandInKey key = new StandInKey();
        // Eight accounts with long issuer and account names make a listing that, as the test name
        // says, comes back in parts. readOTPAccount must join the parts and keep their order, so
        // the last account is at index seven.
        for (int i = 0; i < 8; i++) {
            key.withOtpAccount("TOTP", "SHA1", 30, 6, true, "Issuer number " + i,
                    "someone.with.a.long.name." + i + "@example.com", SECRET);
        }
        tap(key);
        List<ESOTPAccount> accounts = fidoKey.readOTPAccount();
        assertEquals(8, accounts.size());
        assertEquals("someone.with.a.long.name.7@example.com", accounts.get(7).getAccount());
    }

    @Test
    public void hotpCodesCountUpPerAccount() throws Exception {
        tap(new StandInKey());
        // dave is added without requiring a press and erin with one; the checks below show that
        // each keeps its own counter.
        fidoKey.addOTPAccount(new ESOTPData(SECRET_B32, "Example", "dave", HashAlgorithm.SHA1, 30, 6,
                ESOTPType.HOTP), false);
        fidoKey.addOTPAccount(new ESOTPData(SECRET_B32, "Example", "erin", HashAlgorithm.SHA1, 30, 6,
                ESOTPType.HOTP), true);
        // Reading the list computes dave's code at counter 0 and moves his counter on.
        List<ESOTPAccount> accounts = fidoKey.readOTPAccount();
        // RFC 4226 appendix D: counter 0 gives 755224, counter 1 gives 287082.
        assertEquals("755224", accounts.get(0).getToken());
        assertTrue(accounts.get(1).isReqPress());
        // erin needs a press, so the listing gives her no code and her counter stays at 0.
        assertNull(accounts.get(1).getToken());
        // Refreshing dave yields counter 1, while erin's first code still has counter 0's value,
        // which shows the counters are kept per account.
        assertEquals("287082", fidoKey.refreshOTPToken("Example", "dave", processListener).getToken());
        assertEquals("755224", fidoKey.refreshOTPToken("Example", "erin", processListener).getToken());
    }

    @Test
    public void deletedAccountIsGone() throws Exception {
        tap(new StandInKey()
                .withOtpAccount("TOTP", "SHA1", 30, 6, false, "Example", "alice", SECRET)
                .withOtpAccount("TOTP", "SHA1", 30, 6, false, null, "bob", SECRET));
        // bob was seeded with a null issuer, so he is addressed with null here.
        fidoKey.deleteOTPAccount(null, "bob");
        List<ESOTPAccount> accounts = fidoKey.readOTPAccount();
        assertEquals(1, accounts.size());
        assertEquals("alice", accounts.get(0).getAccount());
        try {
            // A second delete of an account that is already gone fails with error code 1.
            fidoKey.deleteOTPAccount(null, "bob");
            fail("deleted twice");
        } catch (ESException e) {
            assertEquals(1, e.getErrorCode());
        }
    }

    @Test
    public void keyConfigIsReadAndMerged() throws Exception {
        tap(new StandInKey());
        assertTrue(fidoKey.readKeyConfig().getDisabledList().isEmpty());
        Map<String, Object> settings = new HashMap<>();
        settings.put("PROTOCOL_DISABLE_SETTINGS", Collections.singletonMap("KEYBOARD", true));
        // The first write disables KEYBOARD alone.
        fidoKey.setKeyConfig(settings);
        Map<String, Boolean> change = new HashMap<>();
        change.put("CCID", true);
        change.put("FIDO_HID", false);
        settings.put("PROTOCOL_DISABLE_SETTINGS", change);
        // The second write is merged rather than replacing the first: KEYBOARD stays disabled,
        // CCID is added, and the false entry for FIDO_HID does not show up as disabled, so the
        // list reads KEYBOARD then CCID.
        fidoKey.setKeyConfig(settings);
        assertEquals(Arrays.asList("KEYBOARD", "CCID"), fidoKey.readKeyConfig().getDisabledList());

        // An interface name the key does not accept is refused with error code 2.
        settings.put("PROTOCOL_DISABLE_SETTINGS", Collections.singletonMap("NFC", true));
        try {
            fidoKey.setKeyConfig(settings);
            fail("an unknown interface was taken");
        } catch (ESException e) {
            assertEquals(2, e.getErrorCode());
        }
    }

    @Test
    public void liftingTheKeyDisconnects() throws Exception {
        tap(new StandInKey());
        // The connect done during the tap reached the listener as a single event over NFC.
        assertEquals(Collections.singletonList("connected NFC"), events);
        assertTrue(fidoKey.isConnected());
        assertEquals(TransportType.NFC, fidoKey.getTransportType());

        // takeAway waits for the disconnected event, so the checks below see the state after it.
        takeAway();
        assertEquals(Arrays.asList("connected NFC", "disconnected"), events);
        assertFalse(fidoKey.isConnected());
        assertEquals(TransportType.Unknown, fidoKey.getTransportType());
        try {
            fidoKey.readKeyConfig();
            fail("read without a key");
        } catch (ESException e) {
            // With no key connected, a key call fails with error code 3.
            assertEquals(3, e.getErrorCode());
        }
    }
}
