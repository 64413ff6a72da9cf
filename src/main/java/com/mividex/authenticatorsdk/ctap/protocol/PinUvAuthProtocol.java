package com.mividex.authenticatorsdk.ctap.protocol;

import com.mividex.authenticatorsdk.ESException;

import java.util.Map;

/**
 * Crypto steps of a PIN/UV auth protocol. The shared secret returned by encapsulate is the key
 * that callers pass to encrypt, decrypt and authenticate.
 */
public interface PinUvAuthProtocol {

    /**
     * Performs the key agreement with the authenticator.
     *
     * @param authenticatorKeyAgreement the authenticator's public key
     * @return encapsulation of the platform key agreement and the shared secret
     * @throws ESException if an crypt error occurs
     */
    KeyAgreementResult encapsulate(Map<Integer, ?> authenticatorKeyAgreement) throws ESException;

    /**
     * @param key   shared secret
     * @param plain plain text to encrypt
     * @return encrypted text using supplied shared secret
     * @throws ESException if an crypt error occurs
     */
    byte[] encrypt(byte[] key, byte[] plain) throws ESException;

    /**
     * @param key       shared secret
     * @param encrypted encrypted text to decrypt
     * @return plain text using supplied shared secret
     * @throws ESException if an crypt error occurs
     */
    byte[] decrypt(byte[] key, byte[] encrypted) throws ESException;

    /**
     * @param key        shared secret
     * @param demandData the data to authenticate
     * @return signature of the demand data using the shared secret
     * @throws ESException if an crypt error occurs
     */
    byte[] authenticate(byte[] key, byte[] demandData) throws ESException;

    /**
     * Pairs the platform public key, a COSE map that is sent to the authenticator, with the shared
     * secret derived alongside it. Both fields are public and mutable.
     */
    final class KeyAgreementResult {

        public Map<Integer, ?> keyAgreement;
        public byte[] sharedSecret;

        public KeyAgreementResult(Map<Integer, ?> keyAgreement, byte[] sharedSecret) {
            this.keyAgreement = keyAgreement;
            this.sharedSecret = sharedSecret;
        }
    }

}
