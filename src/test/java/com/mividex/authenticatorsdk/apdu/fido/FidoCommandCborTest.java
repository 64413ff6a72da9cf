/*
 * Checks byte for byte the CTAP2 CBOR that the FIDO command builders put on the wire, and what
 * CborResponse and InfoData decode from a key's answer. Expected bytes are written as hex with
 * spaces for reading, and hex strips those spaces. Responses are built as a status byte, CBOR and
 * a trailing 9000 status word. Map keys must come out in canonical order and integers in their
 * shortest width, and a response that is cut short yields no items at all rather than a partial
 * one.
 */
package com.mividex.authenticatorsdk.apdu.fido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mividex.authenticatorsdk.apdu.CborResponse;
import com.mividex.authenticatorsdk.cbor.CborUtil;
import com.mividex.authenticatorsdk.cbor.model.CborMap;
import com.mividex.authenticatorsdk.cbor.model.CborValue;
import com.mividex.authenticatorsdk.ctap.InfoData;
import com.mividex.authenticatorsdk.ctap.protocol.PinUvAuthProtocolV1;
import com.mividex.authenticatorsdk.transport.Transport.ChannelType;
import com.mividex.authenticatorsdk.util.BytesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The CTAP2 CBOR that the FIDO commands put on the wire, and the CBOR they read back.
 */
@RunWith(RobolectricTestRunner.class)
public class FidoCommandCborTest {

    /**
     * Removes spaces so the expected bytes can be grouped by field for reading.
     */
    private static byte[] hex(String hex) {
        return BytesUtil.hexStringToBytes(hex.replace(" ", ""));
    }

    /**
     * Builds count copies of one hex byte; for example, repeat("11", 32) is 64 hex digits, a
     * 32-byte field.
     */
    private static String repeat(String hexByte, int count) {
        return String.join("", Collections.nCopies(count, hexByte));
    }

    @Test
    public void getInfoSendsTheCommandByteAlone() {
        // The two channel types put different four-byte headers first, and each is followed by the
        // length 01 and the single command byte 04.
        assertEquals("801000000104", GetInfoCommand.create(ChannelType.SMART_CARD).getEncodedHex());
        assertEquals("80C503000104", GetInfoCommand.create(ChannelType.CCID).getEncodedHex());
    }

    @Test
    public void setPinMapIsCanonicalWithNegativeKeysAndShortestWidths() {
        // built as PinUvAuthProtocolV1 builds it: a HashMap iterates -1, 1, -2, -3, 3
        Map<Integer, Object> keyAgreement = new HashMap<>();
        keyAgreement.put(1, 2);
        keyAgreement.put(3, -25);
        keyAgreement.put(-1, 1);
        keyAgreement.put(-2, hex(repeat("11", 32)));
        keyAgreement.put(-3, hex(repeat("22", 32)));
        byte[] auth = hex(repeat("AA", 16));
        byte[] newPinEnc = hex(repeat("BB", 64));

        // The three null arguments add no entries, so the outer map has exactly five: protocol 1,
        // the subcommand, the key agreement map, auth and the encrypted new PIN.
        PinCommand command = PinCommand.create(ChannelType.SMART_CARD, 1, PinCommand.PinOperation.SetPin,
                keyAgreement, auth, newPinEnc, null, null, null);

        // AA is 170 data bytes: the command byte 06 and the five-entry map. Inside the nested key,
        // the unsigned keys 1 and 3 come before -1, -2 and -3 (encoded 20, 21 and 22), whatever
        // order the HashMap iterates in. -25 is 3818, each 32-byte coordinate has a 5820 header,
        // and 0450 and 055840 introduce the 16-byte auth and the 64-byte PIN block.
        String expected = "80100000AA06"
                + "A5 0101 0203"
                + "03 A5 0102 033818 2001 215820" + repeat("11", 32) + "225820" + repeat("22", 32)
                + "0450" + repeat("AA", 16)
                + "055840" + repeat("BB", 64);
        assertEquals(expected.replace(" ", ""), command.getEncodedHex());
    }

    @Test
    public void fingerprintEnrollEncodesByteAndLongAsUnsignedIntsAndAuthenticatesTheSameBytes() throws Exception {
        byte[] token = hex(repeat("5A", 32));
        // EnrollBegin with a parameter map that holds the long 1000 under key 3.
        FingerprintCommand command = FingerprintCommand.createEncrypted(ChannelType.SMART_CARD, token,
                FingerprintCommand.FingerprintOperation.EnrollBegin,
                Collections.singletonMap(3, 1000L), new PinUvAuthProtocolV1());

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(token, "HmacSHA256"));
        // HMAC-SHA-256 keyed by the token over 01, 01 and the encoded parameter map, cut to 16
        // bytes. These are exactly the values that appear under keys 1 to 3 of the command, so the
        // test fails if the MAC and the wire bytes differ.
        byte[] param = Arrays.copyOf(mac.doFinal(hex("0101 A1 03 1903E8")), 16);
        // 1000 is encoded as 1903E8, a two-byte unsigned integer rather than a wider form; 0401
        // names protocol one, and 0550 introduces the 16-byte auth.
        String expected = "40 A5 0101 0201 03A1031903E8 0401 0550" + BytesUtil.bytesToHexString(param);
        assertEquals(expected.replace(" ", ""), BytesUtil.bytesToHexString(command.getData()));
    }

    @Test
    public void getInfoResponseDecodesIntoInfoData() {
        // Status 00, then a six-entry map: two version strings under 1, a 16-byte aaguid under 3,
        // a two-entry options map under 4, the protocol list [1] under 6, 6 under 0x0D, and 1819,
        // which is 25, under 0x14. The 9000 status word closes the response.
        byte[] raw = hex("00 A6"
                + "01 82 68 4649444F5F325F30 68 4649444F5F325F31"
                + "03 50 000102030405060708090A0B0C0D0E0F"
                + "04 A2 69 636C69656E7450696E F5 68 637265644D676D74 F4"
                + "06 81 01"
                + "0D 06"
                + "14 1819"
                + "9000");
        List<CborValue> items = new CborResponse(raw).decodeItems();
        // Neither the status byte nor the status word counts as an item, so only the map remains.
        assertEquals(1, items.size());

        InfoData info = InfoData.parse((CborMap) items.get(0));
        assertEquals(Arrays.asList("FIDO_2_0", "FIDO_2_1"), info.getVersions());
        assertArrayEquals(hex("000102030405060708090A0B0C0D0E0F"), info.getAaguid());
        assertEquals(Boolean.TRUE, info.getOptions().get("clientPin"));
        assertEquals(Boolean.FALSE, info.getOptions().get("credMgmt"));
        assertTrue(info.getPinUvAuthProtocols().contains(1));
        assertEquals(6, info.getMinPINLength());
        assertEquals(Integer.valueOf(25), info.getRemainingDiscoverableCredentials());
        // The map has no entry for these, so 1024 is the value InfoData gives when the key omits
        // the maximum message size, and extensions come back as an empty list rather than null.
        assertEquals(1024, info.getMaxMsgSize());
        assertTrue(info.getExtensions().isEmpty());
    }

    @Test
    public void keyAgreementResponseKeepsNegativeKeysAndNestedMaps() {
        byte[] raw = hex("00 A1 01 A5 0102 033818 2001 215820" + repeat("11", 32) + "225820" + repeat("22", 32) + "9000");
        List<CborValue> items = new CborResponse(raw).decodeItems();
        // toMap turns the CBOR into Java values, keeps the negative integer keys, and turns the
        // nested map under key 1 into a Map as well.
        Map<Integer, Object> decoded = CborUtil.toMap((CborMap) items.get(0));

        @SuppressWarnings("unchecked")
        Map<Integer, Object> coseKey = (Map<Integer, Object>) decoded.get(1);
        assertEquals(2, coseKey.get(1));
        assertEquals(-25, coseKey.get(3));
        assertEquals(1, coseKey.get(-1));
        assertArrayEquals(hex(repeat("11", 32)), (byte[]) coseKey.get(-2));
        assertArrayEquals(hex(repeat("22", 32)), (byte[]) coseKey.get(-3));
    }

    @Test
    public void truncatedResponseDecodesToNoItems() {
        // the map announces two entries but holds one
        assertTrue(new CborResponse(hex("00 A2 0101 9000")).decodeItems().isEmpty());
        // a status byte alone carries no item
        assertTrue(new CborResponse(hex("00 9000")).decodeItems().isEmpty());
    }
}
