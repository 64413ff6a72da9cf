/*
 * Checks the byte layout of OTP account records and Base32 decoding of secrets. It covers the
 * add-account command the SDK sends, the list requests, and how AccountListCommand parses the
 * key's answer into ESOTPAccount objects. Each record read here is a type byte (01 TOTP, 02 HOTP),
 * a hash byte (01 SHA1, 02 SHA256), a two-byte period, a digits byte and a press byte, then
 * issuer, account and, where present, a token, each written as text builds it.
 */
package com.mividex.authenticatorsdk.otp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.ESOTPAccount;
import com.mividex.authenticatorsdk.ESOTPData;
import com.mividex.authenticatorsdk.ESOTPType;
import com.mividex.authenticatorsdk.HashAlgorithm;
import com.mividex.authenticatorsdk.apdu.ApduResponse;
import com.mividex.authenticatorsdk.util.Base32;
import com.mividex.authenticatorsdk.util.BytesUtil;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The OTP account records the key is sent and the ones it answers with.
 */
public class OtpRecordsTest {
    /**
     * Eight-byte big-endian timestamp that the list requests carry.
     */
    private static final byte[] TIMESTAMP = BytesUtil.hexStringToBytes("0000000065A1B2C3");

    /**
     * The length prefix is two hex digits, so it only fits strings under 256 characters; for
     * example, text("eve") is 03 followed by its three ASCII bytes, and text("") is just 00.
     */
    private static String text(String s) {
        return String.format("%02X", s.length()) + BytesUtil.bytesToHexString(s.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Appends the 9000 status word that ends a successful answer.
     */
    private static ApduResponse response(String hex) {
        return new ApduResponse(BytesUtil.hexStringToBytes(hex + "9000"));
    }

    @Test
    public void addRecordCarriesTheBase32DecodedSecret() throws ESException {
        ESOTPData data = new ESOTPData("JBSWY3DPEHPK3PXP", "GitHub", "alice", HashAlgorithm.SHA1, 30, 6, ESOTPType.TOTP);
        AddAccountCommand command = AddAccountCommand.create(data, true);

        // TOTP, SHA1, period 001E (30), six digits and press 01 for the true argument, then issuer
        // and account, then the secret as 0A (ten bytes), the same bytes the next test decodes
        // from this Base32 text.
        String expected = "0101001E0601" + text("GitHub") + text("alice") + "0A48656C6C6F21DEADBEEF";
        assertEquals(expected, BytesUtil.bytesToHexString(command.getData()));
        assertEquals("80C50502", command.getEncodedHex().substring(0, 8));
    }

    @Test
    public void base32ReadsEitherCaseWithOrWithoutPadding() throws Base32.DecodingException {
        byte[] hello = BytesUtil.hexStringToBytes("48656C6C6F21DEADBEEF");
        assertArrayEquals(hello, Base32.decode("JBSWY3DPEHPK3PXP"));
        assertArrayEquals(hello, Base32.decode("jbswy3dpehpk3pxp"));
        assertArrayEquals("foo".getBytes(StandardCharsets.US_ASCII), Base32.decode("MZXW6==="));
        assertArrayEquals("foo".getBytes(StandardCharsets.US_ASCII), Base32.decode("MZXW6"));
    }

    @Test
    public void invalidBase32IsRejected() {
        // Refused in turn: a character outside the Base32 alphabet, a nine-character input whose
        // last character cannot complete a byte, and padding placed before data.
        for (String invalid : new String[]{"JBSWY3DP1", "JBSWY3DPE", "MZ=XW6"}) {
            try {
                Base32.decode(invalid);
                fail(invalid);
            } catch (Base32.DecodingException expected) {
            }
        }
        // The constructor without an issuer; create reports the undecodable secret as ESException
        // code 2, not as Base32.DecodingException.
        ESOTPData data = new ESOTPData("NOT-BASE32", "alice", HashAlgorithm.SHA1, 30, 6, ESOTPType.TOTP);
        try {
            AddAccountCommand.create(data, false);
            fail();
        } catch (ESException e) {
            assertEquals(2, e.getErrorCode());
        }
    }

    @Test
    public void listRecordsParseWithTokensOnlyForTotpWithoutTouch() {
        AccountListCommand command = new AccountListCommand(AccountListCommand.InfoType.infoWithToken,
                AccountListCommand.PressMode.defaultMode, TIMESTAMP);
        // After the header, 000009 announces nine data bytes: the request byte 03 and the eight
        // timestamp bytes.
        assertEquals("80C50500000009030000000065A1B2C3", command.getEncodedHex());

        // Three full records and a stub. The first is TOTP, SHA1, 30 seconds, six digits, no
        // press, with a token. The second is HOTP, SHA256, period 0001, eight digits, an empty
        // issuer, no token. The third is TOTP with period 003C (60) and press 01. The stub is the
        // two bytes 0101, which begin a fourth record.
        List<ESOTPAccount> accounts = command.parseAccounts(response(
                "0101001E0600" + text("GitHub") + text("alice") + text("123456")
                        + "020200010800" + text("") + text("bob")
                        + "0102003C0801" + text("Bank") + text("eve")
                        // a record cut short ends the list quietly
                        + "0101"));

        // The stub ends parsing without an error, so three accounts come back.
        assertEquals(3, accounts.size());
        ESOTPAccount totp = accounts.get(0);
        assertEquals("GitHub", totp.getIssuer());
        assertEquals("alice", totp.getAccount());
        // In a listing, only a TOTP account that needs no press carries its token; HOTP and
        // press-required accounts come back with null.
        assertEquals("123456", totp.getToken());
        assertEquals(ESOTPType.TOTP, totp.getType());
        assertEquals(HashAlgorithm.SHA1, totp.getHashAlgorithm());
        assertEquals(30, totp.getPeriod());
        assertEquals(6, totp.getDigits());
        assertFalse(totp.isReqPress());

        ESOTPAccount hotp = accounts.get(1);
        assertEquals("", hotp.getIssuer());
        assertEquals("bob", hotp.getAccount());
        assertEquals(ESOTPType.HOTP, hotp.getType());
        assertEquals(HashAlgorithm.SHA256, hotp.getHashAlgorithm());
        assertEquals(8, hotp.getDigits());
        assertNull(hotp.getToken());

        ESOTPAccount touch = accounts.get(2);
        assertEquals("eve", touch.getAccount());
        assertEquals(60, touch.getPeriod());
        assertTrue(touch.isReqPress());
        assertNull(touch.getToken());
    }

    @Test
    public void singleAccountRecordCarriesTheTokenOfATouchAccount() {
        AccountListCommand command = new AccountListCommand(AccountListCommand.InfoType.infoWithToken,
                "Bank".getBytes(StandardCharsets.US_ASCII), "eve".getBytes(StandardCharsets.US_ASCII), TIMESTAMP);
        // The data is 0x12, 18 bytes: request byte 01, the eight timestamp bytes, then the issuer
        // and account as length-prefixed text of five and four bytes.
        assertEquals("80C50500000012010000000065A1B2C3" + text("Bank") + text("eve"), command.getEncodedHex());

        List<ESOTPAccount> accounts = command.parseAccounts(response(
                "0102003C0801" + text("Bank") + text("eve") + text("87654321")));
        assertEquals(1, accounts.size());
        // Asked for by name, the key returns the token even for an account that needs a press.
        assertEquals("87654321", accounts.get(0).getToken());
        assertTrue(accounts.get(0).isReqPress());

        // the same record asked for with no account named carries two empty lengths
        command = new AccountListCommand(AccountListCommand.InfoType.infoWithToken,
                AccountListCommand.PressMode.noNeedPress, TIMESTAMP);
        // 0B is 11 bytes: 01, the eight timestamp bytes and the two zero lengths.
        assertEquals("80C5050000000B010000000065A1B2C30000", command.getEncodedHex());
    }
}
