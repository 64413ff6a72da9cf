package com.mividex.authenticatorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;
import com.mividex.authenticatorsdk.standin.StandInKey;
import com.mividex.authenticatorsdk.transport.TransportType;

import org.junit.Test;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

public class OtpOnKeyTest extends KeyOnPhone {
    /** RFC 4226's test secret, "12345678901234567890", and its Base32 form. */
    private static final byte[] SECRET = "12345678901234567890".getBytes();
    private static final String SECRET_B32 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    private static String totp(int period, int digits, String algorithm) throws Exception {
        return new TimeBasedOneTimePasswordGenerator(Duration.ofSeconds(period), digits, algorithm)
                .generateOneTimePasswordString(new SecretKeySpec(SECRET, algorithm), Instant.now());
    }

    /** The code may roll over between the key's answer and the check, so either side counts. */
    private static void assertCurrentTotp(String before, String token, String after) {
        assertTrue(token + " is neither " + before + " nor " + after,
                token.equals(before) || token.equals(after));
    }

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
    public void storedAccountsAreListedWithCodesOnlyWhereNoTouchIsNeeded() throws Exception {
        tap(new StandInKey()
                .withOtpAccount("TOTP", "SHA256", 60, 8, false, "Example", "alice", SECRET)
                .withOtpAccount("TOTP", "SHA1", 30, 6, true, "Bank", "bob", SECRET)
                .withOtpAccount("HOTP", "SHA1", 1, 6, false, null, "carol", SECRET));
        String before = totp(60, 8, "HmacSHA256");
        List<ESOTPAccount> accounts = fidoKey.readOTPAccount();
        String after = totp(60, 8, "HmacSHA256");

        assertEquals(3, accounts.size());
        ESOTPAccount alice = accounts.get(0);
        assertEquals("Example", alice.getIssuer());
        assertEquals("alice", alice.getAccount());
        assertEquals(HashAlgorithm.SHA256, alice.getHashAlgorithm());
        assertEquals(60, alice.getPeriod());
        assertEquals(8, alice.getDigits());
        assertEquals(ESOTPType.TOTP, alice.getType());
        assertFalse(alice.isReqPress());
        assertCurrentTotp(before, alice.getToken(), after);
        ESOTPAccount bob = accounts.get(1);
        assertEquals("Bank", bob.getIssuer());
        assertTrue(bob.isReqPress());
        assertNull(bob.getToken());
        ESOTPAccount carol = accounts.get(2);
        assertEquals("", carol.getIssuer());
        assertEquals("carol", carol.getAccount());
        assertEquals(ESOTPType.HOTP, carol.getType());
        assertNull(carol.getToken());
    }

    @Test
    public void longListArrivesInPartsAndIsReadWhole() throws Exception {
        StandInKey key = new StandInKey();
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
    public void addedTotpAccountsAreListed() throws Exception {
        tap(new StandInKey());
        String before = totp(30, 6, "HmacSHA1");
        fidoKey.addOTPAccount(new ESOTPData(SECRET_B32, "Example", "alice", HashAlgorithm.SHA1, 30, 6,
                ESOTPType.TOTP), false);
        fidoKey.addOTPAccount(new ESOTPData(SECRET_B32, "Bank", "bob", HashAlgorithm.SHA256, 60, 8,
                ESOTPType.TOTP), true);
        List<ESOTPAccount> accounts = fidoKey.readOTPAccount();
        String after = totp(30, 6, "HmacSHA1");

        assertEquals(2, accounts.size());
        assertEquals("alice", accounts.get(0).getAccount());
        assertFalse(accounts.get(0).isReqPress());
        assertCurrentTotp(before, accounts.get(0).getToken(), after);
        assertEquals("Bank", accounts.get(1).getIssuer());
        assertEquals(HashAlgorithm.SHA256, accounts.get(1).getHashAlgorithm());
        assertEquals(60, accounts.get(1).getPeriod());
        assertTrue(accounts.get(1).isReqPress());
        assertNull(accounts.get(1).getToken());
    }

    @Test
    public void hotpCodesCountUpPerAccount() throws Exception {
        tap(new StandInKey());
        fidoKey.addOTPAccount(new ESOTPData(SECRET_B32, "Example", "dave", HashAlgorithm.SHA1, 30, 6,
                ESOTPType.HOTP), false);
        fidoKey.addOTPAccount(new ESOTPData(SECRET_B32, "Example", "erin", HashAlgorithm.SHA1, 30, 6,
                ESOTPType.HOTP), true);
        List<ESOTPAccount> accounts = fidoKey.readOTPAccount();
        // RFC 4226 appendix D: counter 0 gives 755224, counter 1 gives 287082.
        assertEquals("755224", accounts.get(0).getToken());
        assertTrue(accounts.get(1).isReqPress());
        assertNull(accounts.get(1).getToken());
        assertEquals("287082", fidoKey.refreshOTPToken("Example", "dave", processListener).getToken());
        assertEquals("755224", fidoKey.refreshOTPToken("Example", "erin", processListener).getToken());
    }

    @Test
    public void deletedAccountIsGone() throws Exception {
        tap(new StandInKey()
                .withOtpAccount("TOTP", "SHA1", 30, 6, false, "Example", "alice", SECRET)
                .withOtpAccount("TOTP", "SHA1", 30, 6, false, null, "bob", SECRET));
        fidoKey.deleteOTPAccount(null, "bob");
        List<ESOTPAccount> accounts = fidoKey.readOTPAccount();
        assertEquals(1, accounts.size());
        assertEquals("alice", accounts.get(0).getAccount());
        try {
            fidoKey.deleteOTPAccount(null, "bob");
            fail("deleted twice");
        } catch (ESException e) {
            assertEquals(1, e.getErrorCode());
        }
    }

    @Test
    public void refreshWaitsForATouchAndReportsItsTimeout() throws Exception {
        StandInKey key = tap(new StandInKey().touched(false)
                .withOtpAccount("TOTP", "SHA1", 30, 6, true, "Bank", "bob", SECRET));
        try {
            fidoKey.refreshOTPToken("Bank", "bob", processListener);
            fail("no touch, yet a code");
        } catch (ESException e) {
            assertEquals(1, e.getErrorCode());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("timeout ", processEvents.toString());

        key.touched(true);
        String before = totp(30, 6, "HmacSHA1");
        String token = fidoKey.refreshOTPToken("Bank", "bob", processListener).getToken();
        assertCurrentTotp(before, token, totp(30, 6, "HmacSHA1"));
    }

    @Test
    public void resetOtpErasesAccountsOnlyWhenTouched() throws Exception {
        StandInKey key = tap(new StandInKey().touched(false)
                .withOtpAccount("TOTP", "SHA1", 30, 6, false, "Example", "alice", SECRET));
        try {
            fidoKey.resetOTP(processListener);
            fail("reset without a touch");
        } catch (ESException e) {
            assertEquals(1, e.getErrorCode());
        }
        assertEquals(1, fidoKey.readOTPAccount().size());
        key.touched(true);
        fidoKey.resetOTP(processListener);
        assertTrue(fidoKey.readOTPAccount().isEmpty());
    }

    @Test
    public void keyConfigIsReadAndMerged() throws Exception {
        tap(new StandInKey());
        assertTrue(fidoKey.readKeyConfig().getDisabledList().isEmpty());
        Map<String, Object> settings = new HashMap<>();
        settings.put("PROTOCOL_DISABLE_SETTINGS", Collections.singletonMap("KEYBOARD", true));
        fidoKey.setKeyConfig(settings);
        Map<String, Boolean> change = new HashMap<>();
        change.put("CCID", true);
        change.put("FIDO_HID", false);
        settings.put("PROTOCOL_DISABLE_SETTINGS", change);
        fidoKey.setKeyConfig(settings);
        assertEquals(Arrays.asList("KEYBOARD", "CCID"), fidoKey.readKeyConfig().getDisabledList());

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
        assertEquals(Collections.singletonList("connected NFC"), events);
        assertTrue(fidoKey.isConnected());
        assertEquals(TransportType.NFC, fidoKey.getTransportType());

        takeAway();
        assertEquals(Arrays.asList("connected NFC", "disconnected"), events);
        assertFalse(fidoKey.isConnected());
        assertEquals(TransportType.Unknown, fidoKey.getTransportType());
        try {
            fidoKey.readKeyConfig();
            fail("read without a key");
        } catch (ESException e) {
            assertEquals(3, e.getErrorCode());
        }
    }
}
