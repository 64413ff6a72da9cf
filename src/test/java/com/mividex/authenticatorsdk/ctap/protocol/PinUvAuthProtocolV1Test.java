/*
 * Plays the authenticator side of PIN/UV auth protocol one with the JDK's own EC, AES and HMAC
 * code, and checks PinUvAuthProtocolV1 against it. The authenticator's P-256 public key goes to
 * encapsulate as a COSE map. The platform key that comes back is used for ECDH on the
 * authenticator side, and the SHA-256 of that result must equal the protocol's shared secret. That
 * secret must then decrypt what encrypt produced and reproduce what authenticate returned.
 */
package com.mividex.authenticatorsdk.ctap.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PIN/UV auth protocol one against an authenticator made here: both sides must reach the same
 * shared secret, and the authenticator must read what the platform encrypts and signs.
 */
public class PinUvAuthProtocolV1Test {

    /**
     * Writes a coordinate as exactly 32 big-endian bytes. toByteArray may add a leading zero sign
     * byte, giving 33 bytes of which the last 32 are kept, or it may return fewer bytes when the
     * top bytes are zero; for example, 31 bytes land at offset 1 behind one zero byte.
     */
    private static byte[] fixed32(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] result = new byte[32];
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, result, 32 - length, length);
        return result;
    }

    @Test
    public void keyAgreementEncryptionAndAuthenticationMatchTheAuthenticator() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair authenticator = generator.generateKeyPair();
        ECPoint point = ((ECPublicKey) authenticator.getPublic()).getW();
        Map<Integer, Object> coseKey = new HashMap<>();
        // COSE key type 2 (EC2), algorithm -25 and curve 1 (P-256); the platform key must carry
        // the same three labels back.
        coseKey.put(1, 2);
        coseKey.put(3, -25);
        coseKey.put(-1, 1);
        coseKey.put(-2, fixed32(point.getAffineX()));
        coseKey.put(-3, fixed32(point.getAffineY()));

        PinUvAuthProtocolV1 protocol = new PinUvAuthProtocolV1();
        PinUvAuthProtocol.KeyAgreementResult result = protocol.encapsulate(coseKey);

        Map<Integer, ?> platformKey = result.keyAgreement;
        assertEquals(2, platformKey.get(1));
        assertEquals(-25, platformKey.get(3));
        assertEquals(1, platformKey.get(-1));
        // Signum 1 reads the coordinates as unsigned, so a set top bit does not make them
        // negative.
        ECPoint platformPoint = new ECPoint(new BigInteger(1, (byte[]) platformKey.get(-2)),
                new BigInteger(1, (byte[]) platformKey.get(-3)));
        KeyAgreement ecdh = KeyAgreement.getInstance("ECDH");
        ecdh.init(authenticator.getPrivate());
        ecdh.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(platformPoint,
                ((ECPublicKey) authenticator.getPublic()).getParams())), true);
        // Protocol one's shared secret is the SHA-256 of the raw ECDH output.
        byte[] sharedSecret = MessageDigest.getInstance("SHA-256").digest(ecdh.generateSecret());
        assertArrayEquals(sharedSecret, result.sharedSecret);

        // Zero-padded to 64 bytes, a whole number of AES blocks, because the cipher below uses no
        // padding.
        byte[] paddedPin = Arrays.copyOf("123456".getBytes(), 64);
        byte[] newPinEnc = protocol.encrypt(result.sharedSecret, paddedPin);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // Encryption is AES-CBC keyed by the shared secret with an IV of sixteen zero bytes.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sharedSecret, "AES"), new IvParameterSpec(new byte[16]));
        assertArrayEquals(paddedPin, cipher.doFinal(newPinEnc));

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sharedSecret, "HmacSHA256"));
        // Authentication is HMAC-SHA-256 over the message, cut to its first 16 bytes.
        assertArrayEquals(Arrays.copyOf(mac.doFinal(newPinEnc), 16), protocol.authenticate(result.sharedSecret, newPinEnc));
    }
}
