/*
 * Implements PIN/UV auth protocol one with JCA primitives. An ECDH exchange between a fresh
 * 256-bit EC key pair and the authenticator's point yields a secret that is hashed with SHA-256.
 * The resulting 32-byte key then drives AES-CBC with a fixed zero IV for encrypt and decrypt, and
 * HMAC-SHA-256 cut to 16 bytes for authenticate. encapsulate returns two things: the platform's
 * public key as a COSE map, to send to the authenticator, and the shared secret, which callers
 * pass back into the other three methods. The class keeps no state, so each encapsulate call
 * generates a new key pair.
 */
package com.mividex.authenticatorsdk.ctap.protocol;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.util.ESLog;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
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

public final class PinUvAuthProtocolV1 implements PinUvAuthProtocol {

    /**
     * Turns a coordinate into exactly 32 big-endian bytes. BigInteger.toByteArray adds a leading
     * zero when the top bit is set, giving 33 bytes; only the last 32 are kept. It also drops
     * leading zeros on small values, so 31 bytes, for example, get one zero byte on the left.
     */
    private static byte[] toFixedBytes(BigInteger num) {
        byte[] bytes = num.toByteArray();

        if (bytes.length == 32) {
            return bytes;
        }

        if (bytes.length < 32) {
            byte[] result = new byte[32];
            System.arraycopy(bytes, 0, result, 32 - bytes.length, bytes.length);
            return result;
        }

        return Arrays.copyOfRange(bytes, bytes.length - 32, bytes.length);
    }

    @Override
    public KeyAgreementResult encapsulate(Map<Integer, ?> authenticatorKeyAgreement) throws ESException {

        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            KeyPair platformKeyPair = generator.generateKeyPair();

            ECPoint platformPoint = ((ECPublicKey) platformKeyPair.getPublic()).getW();

            // Coordinates are read as unsigned big-endian from COSE labels -2 and -3. A missing
            // label gives a null array, which makes the BigInteger constructor throw; the catch
            // below handles it.
            ECPoint authenticatorPoint =
                    new ECPoint(
                            new BigInteger(1, (byte[]) authenticatorKeyAgreement.get(CoseKeyLabel.x.value)),
                            new BigInteger(1, (byte[]) authenticatorKeyAgreement.get(CoseKeyLabel.y.value)));

            // The authenticator's key reuses the platform key's curve parameters. If its x/y are
            // not on that curve, generatePublic or doPhase throws and the call fails with
            // OPERATION_FAILED.
            ECPublicKeySpec spec =
                    new ECPublicKeySpec(authenticatorPoint,
                            ((ECPublicKey) platformKeyPair.getPublic()).getParams());

            KeyFactory factory = KeyFactory.getInstance("EC");
            PublicKey publicKey = factory.generatePublic(spec);

            KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
            keyAgreement.init(platformKeyPair.getPrivate());
            keyAgreement.doPhase(publicKey, true);

            // This is the raw ECDH output, the x coordinate of the shared point.
            byte[] secret = keyAgreement.generateSecret();

            // the shared secret is the SHA-256 hash of the ECDH output only
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] ecdhSecret = digest.digest(secret);

            // Builds the COSE_Key for the platform public key. Its coordinates use the fixed
            // 32-byte form, so a short or sign-extended value never changes their length.
            Map<Integer, Object> platformKeyAgreement = new HashMap<>();
            platformKeyAgreement.put(CoseKeyLabel.kty.value, 2);
            platformKeyAgreement.put(CoseKeyLabel.alg.value, -25);
            platformKeyAgreement.put(CoseKeyLabel.crv.value, 1);
            platformKeyAgreement.put(CoseKeyLabel.x.value, toFixedBytes(platformPoint.getAffineX()));
            platformKeyAgreement.put(CoseKeyLabel.y.value, toFixedBytes(platformPoint.getAffineY()));

            return new KeyAgreementResult(platformKeyAgreement, ecdhSecret);

        } catch (Exception e) {
            ESLog.e("PinUvAuthProtocolV1", e.getMessage());
            throw new ESException(ESException.OPERATION_FAILED);
        }
    }


    @Override
    public byte[] encrypt(byte[] key, byte[] plain) throws ESException {
        try {
            // With NoPadding, the plaintext must be a multiple of 16 bytes or doFinal throws. The
            // callers here pass a 64-byte padded PIN or a 16-byte hash prefix. The IV is all
            // zeros, and decrypt uses the same IV, so the two round-trip.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(new byte[16]));
            return cipher.doFinal(plain);

        } catch (Exception e) {
            ESLog.e("PinUvAuthProtocolV1", e.getMessage());
            throw new ESException(ESException.OPERATION_FAILED);
        }
    }


    @Override
    public byte[] decrypt(byte[] key, byte[] encrypted) throws ESException {
        try {
            // Mirror of encrypt, with the same zero IV and no padding. The ciphertext length must
            // be a multiple of 16, and the output has the same length.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(new byte[16]));

            return cipher.doFinal(encrypted);

        } catch (Exception e) {
            ESLog.e("PinUvAuthProtocolV1", e.getMessage());
            throw new ESException(ESException.OPERATION_FAILED);
        }
    }


    @Override
    public byte[] authenticate(byte[] key, byte[] demandData) throws ESException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            byte[] hmac = mac.doFinal(demandData);
            // Only the first 16 of the 32 HMAC bytes are returned. This is the value the services
            // send as the authentication parameter of a command.
            return Arrays.copyOf(hmac, 16);

        } catch (Exception e) {
            ESLog.e("PinUvAuthProtocolV1", e.getMessage());
            throw new ESException(ESException.OPERATION_FAILED);
        }
    }


    /**
     * Labels of the COSE_Key map, used to read the authenticator's key and to build the platform
     * key.
     */
    enum CoseKeyLabel {
        kty(1),
        alg(3),
        crv(-1),
        x(-2),
        y(-3);

        int value;

        CoseKeyLabel(int value) {
            this.value = value;
        }
    }
}
