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
                throw new ESException(1, "Agreement failed");
            }
            byte[] otherPub = response.getData();
            try {
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");
                keyPairGenerator.initialize(256);
                KeyPair keyPair = keyPairGenerator.genKeyPair();

                ECPrivateKey privateKey = (ECPrivateKey) keyPair.getPrivate();
                ECPublicKey publicKey = (ECPublicKey) keyPair.getPublic();

                byte[] tmpSer0 = publicKey.getW().getAffineX().toByteArray();
                byte[] tmpSer2 = publicKey.getW().getAffineY().toByteArray();

                this.publicKey = new byte[64];
                // coordinates may encode to fewer than 32 bytes; right-align them
                int xLength = Math.min(tmpSer0.length, 32);
                int yLength = Math.min(tmpSer2.length, 32);
                System.arraycopy(tmpSer0, tmpSer0.length - xLength, this.publicKey, 32 - xLength, xLength);
                System.arraycopy(tmpSer2, tmpSer2.length - yLength, this.publicKey, 64 - yLength, yLength);

                ECParameterSpec ecParams = publicKey.getParams();

                byte[] tmpSer3 = new byte[33];
                byte[] tmpSer4 = new byte[33];
                System.arraycopy(otherPub, 0, tmpSer3, 1, 32);
                System.arraycopy(otherPub, 32, tmpSer4, 1, 32);

                ECPoint ecPoint = new ECPoint(new BigInteger(tmpSer3), new BigInteger(tmpSer4));
                ECPublicKeySpec ecPublicKeySpec = new ECPublicKeySpec(ecPoint, ecParams);
                KeyFactory keyFactory = KeyFactory.getInstance("EC");
                PublicKey publicKey2 = keyFactory.generatePublic(ecPublicKeySpec);
                KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
                keyAgreement.init(privateKey);
                keyAgreement.doPhase(publicKey2, true);
                byte[] secret = keyAgreement.generateSecret();
                byte[] copyOf = Arrays.copyOf(secret, 32);
                MessageDigest sha256 = MessageDigest.getInstance("SHA256");
                this.sharedSecret = sha256.digest(copyOf);
            } catch (Exception e) {
                e.printStackTrace();
                throw new ESException(1, "Agreement failed");
            }
        }
        try {
            SecretKeySpec keySpec = new SecretKeySpec(sharedSecret, "AES");
            byte[] iv = BytesUtil.hexStringToBytes("9DD8918E34F3CCAB08CB7518F71938F1");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new ESException(1, "Failed to encrypt");
        }
    }
}
