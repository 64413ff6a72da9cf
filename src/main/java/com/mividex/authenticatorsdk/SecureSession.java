/*
 * Sets up a shared AES key with the device on the first encrypt call, then encrypts each payload
 * with it. The first call sends a QueryCommand through the peer transmitter to get the device's
 * public key. It runs ECDH with a freshly generated P-256-size key pair and hashes the result into
 * the key. sharedSecret and publicKey stay null until that succeeds, so getPublicKey returns null
 * before the first successful encrypt. A failed agreement leaves the state unset, so the next call
 * tries again.
 */
package com.mividex.authenticatorsdk;

import com.mividex.authenticatorsdk.apdu.ApduResponse;
import com.mividex.authenticatorsdk.apdu.ApduTransmitter;
import com.mividex.authenticatorsdk.otp.QueryCommand;
import com.mividex.authenticatorsdk.util.BytesUtil;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SecureSession {
    private byte[] sharedSecret;
    private byte[] publicKey;
    private ApduTransmitter peer;

    SecureSession(ApduTransmitter peer) {
        this.peer = peer;
    }

    final byte[] getPublicKey() {
        return publicKey;
    }

    final byte[] encrypt(byte[] data) throws ESException {
        if (sharedSecret == null) {
            QueryCommand command = new QueryCommand();
            ApduResponse response = peer.transmit(command);
            if (!response.isSuccess()) {
                throw new ESException(ESException.OPERATION_FAILED, "Agreement failed");
            }
            // Expected to be 64 bytes, X then Y, 32 bytes each; a shorter reply makes the copy
            // below throw, which is reported as a failed agreement.
            byte[] peerPublicKey = response.getData();
            try {
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");
                keyPairGenerator.initialize(256);
                KeyPair keyPair = keyPairGenerator.genKeyPair();

                ECPrivateKey privateKey = (ECPrivateKey) keyPair.getPrivate();
                ECPublicKey publicKey = (ECPublicKey) keyPair.getPublic();

                // toByteArray is signed, so a coordinate can come out as 33 bytes with a leading
                // zero, or as fewer than 32 bytes.
                byte[] x = publicKey.getW().getAffineX().toByteArray();
                byte[] y = publicKey.getW().getAffineY().toByteArray();

                this.publicKey = new byte[64];
                // coordinates may encode to fewer than 32 bytes; right-align them
                int xLength = Math.min(x.length, 32);
                int yLength = Math.min(y.length, 32);
                // A 33-byte x gives xLength 32 and is copied from offset 1, which drops the sign
                // byte. A 31-byte x is copied into offset 1.
                System.arraycopy(x, x.length - xLength, this.publicKey, 32 - xLength, xLength);
                System.arraycopy(y, y.length - yLength, this.publicKey, 64 - yLength, yLength);

                // The peer point is built on the curve parameters of the local key.
                ECParameterSpec ecParams = publicKey.getParams();

                // The extra leading zero byte makes BigInteger read each coordinate as positive.
                byte[] peerX = new byte[33];
                byte[] peerY = new byte[33];
                System.arraycopy(peerPublicKey, 0, peerX, 1, 32);
                System.arraycopy(peerPublicKey, 32, peerY, 1, 32);

                ECPoint ecPoint = new ECPoint(new BigInteger(peerX), new BigInteger(peerY));
                ECPublicKeySpec ecPublicKeySpec = new ECPublicKeySpec(ecPoint, ecParams);
                KeyFactory keyFactory = KeyFactory.getInstance("EC");
                PublicKey peerKey = keyFactory.generatePublic(ecPublicKeySpec);
                KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
                keyAgreement.init(privateKey);
                keyAgreement.doPhase(peerKey, true);
                byte[] secret = keyAgreement.generateSecret();
                MessageDigest sha256 = MessageDigest.getInstance("SHA256");
                // Arrays.copyOf truncates the secret to 32 bytes or pads it with zeros, and
                // SHA-256 then yields a 32-byte AES key.
                this.sharedSecret = sha256.digest(Arrays.copyOf(secret, 32));
            } catch (Exception e) {
                e.printStackTrace();
                throw new ESException(ESException.OPERATION_FAILED, "Agreement failed");
            }
        }
        try {
            SecretKeySpec keySpec = new SecretKeySpec(sharedSecret, "AES");
            byte[] iv = BytesUtil.hexStringToBytes("9DD8918E34F3CCAB08CB7518F71938F1");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            // PKCS5 padding rounds up to the next 16-byte multiple: 20 bytes become 32, and 16
            // bytes become 32.
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new ESException(ESException.OPERATION_FAILED, "Failed to encrypt");
        }
    }
}
