/*
 * Carries out the client PIN commands: set, change and get a PIN token, each on a fresh key
 * agreement. getKeyAgreement fetches the authenticator's public key and runs encapsulate,
 * returning the platform key to send and the shared secret. The PIN, or the 16-byte prefix of its
 * SHA-256 hash, is encrypted under that secret, and the command is signed with authenticate. CTAP
 * errors map to ESException codes. On a wrong-PIN error, changePin and getPinToken call
 * getPinRetries and fold the remaining count into the code. Every command passes 1 as its protocol
 * number.
 */
package com.mividex.authenticatorsdk.ctap.service;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.apdu.ApduTransmitter;
import com.mividex.authenticatorsdk.apdu.FidoCommand;
import com.mividex.authenticatorsdk.apdu.fido.PinCommand;
import com.mividex.authenticatorsdk.cbor.CborUtil;
import com.mividex.authenticatorsdk.cbor.model.CborMap;
import com.mividex.authenticatorsdk.cbor.model.CborValue;
import com.mividex.authenticatorsdk.ctap.CtapException;
import com.mividex.authenticatorsdk.ctap.InfoData;
import com.mividex.authenticatorsdk.ctap.protocol.PinUvAuthProtocol;
import com.mividex.authenticatorsdk.util.ESLog;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Client PIN operations of FIDO2.
 */
public final class ClientPinService extends BaseService {

    private final InfoData info;
    private PinUvAuthProtocol pinProtocol;

    public ClientPinService(ApduTransmitter apduTransmitter, InfoData infoData) throws ESException {
        super(apduTransmitter);
        info = infoData;
        pinProtocol = selectProtocol(infoData.getPinUvAuthProtocols());
    }

    /**
     * Only checks that the clientPin key exists, so a value of false still passes this check.
     */
    private static boolean hasClientPin(InfoData infoData) {
        return infoData.getOptions().containsKey("clientPin");
    }

    /**
     * The length check counts Java chars, not encoded bytes, and getBytes uses the platform
     * default charset. With padding, the bytes go at the front of a zero-filled 64-byte block:
     * "1234" becomes 4 PIN bytes then 60 zeros, a size that unpadded AES-CBC accepts.
     */
    private static byte[] encodePin(String pin, boolean shouldPad) throws ESException {
        if (pin.length() < 4 || pin.length() > 63) {
            throw new ESException(ESException.INVALID_PARAMETER, "PIN length should be between 4 and 63");
        }

        if (shouldPad) {
            byte[] padded = new byte[64];
            System.arraycopy(pin.getBytes(), 0, padded, 0, pin.getBytes().length);

            return padded;
        } else {
            return pin.getBytes();
        }
    }

    /**
     * Sends the retries request and reads the Integer stored under the Retries key of the response
     * map. Any CTAP error becomes OPERATION_FAILED.
     */
    private Integer getPinRetries() throws ESException {
        FidoCommand command =
                PinCommand.create(transport.getTransport(), 1, PinCommand.PinOperation.GetPinRetries,
                        null, null, null, null, null, null);

        try {
            CborMap map = sendCommandForResult(command);
            Map<Integer, Object> retryMap = CborUtil.toMap(map);
            return (Integer) retryMap.get(PinCommand.PinSubCommand.Retries.value);
        } catch (CtapException e) {
            throw new ESException(ESException.OPERATION_FAILED);
        }

    }

    /**
     * Each call gets the authenticator's current key and makes a new platform key pair, so a
     * shared secret serves one command only.
     */
    private PinUvAuthProtocol.KeyAgreementResult getKeyAgreement() throws ESException {
        final FidoCommand command =
                PinCommand.create(transport.getTransport(), 1, PinCommand.PinOperation.GetKeyAgreement,
                        null, null, null, null, null, null);

        CborMap map;
        try {
            map = sendCommandForResult(command);
        } catch (CtapException e) {
            throw new ESException(ESException.OPERATION_FAILED);
        }

        //noinspection unchecked
        final Map<Integer, Object> decoded = CborUtil.toMap(map);

        // If the key is absent this is null, and encapsulate then fails with OPERATION_FAILED.
        Map<Integer, ?> authenticatorKeyAgreement =
                (Map<Integer, ?>) decoded.get(PinCommand.PinSubCommand.KeyAgreement.value);

        return pinProtocol.encapsulate(authenticatorKeyAgreement);
    }

    /**
     * Setting clientPIN.
     *
     * @param pin PIN string
     * @throws ESException if there was an error
     */
    public void setPin(String pin) throws ESException {
        // Refused when the device info has no clientPin option at all.
        if (!hasClientPin(info)) {
            throw new ESException(ESException.OPERATION_FAILED);
        }

        byte[] pinBuffer = null;

        try {
            // The length is validated before anything is sent, so an invalid PIN costs no round
            // trip and fails with INVALID_PARAMETER.
            pinBuffer = encodePin(pin, true);

            PinUvAuthProtocol.KeyAgreementResult agreementResult = getKeyAgreement();
            // The 64-byte padded PIN encrypts to 64 bytes, and the authentication tag below covers
            // exactly that ciphertext.
            byte[] encPin = pinProtocol.encrypt(agreementResult.sharedSecret, pinBuffer);

            FidoCommand command = PinCommand.create(transport.getTransport(),
                    1,
                    PinCommand.PinOperation.SetPin,
                    agreementResult.keyAgreement,
                    pinProtocol.authenticate(agreementResult.sharedSecret, encPin),
                    encPin,
                    null,
                    null,
                    null);
            try {
                List<CborValue> dataItems = sendCommand(command);
                ESLog.i("ClientPINService", "setPIN:" + Arrays.toString(dataItems.toArray()));
            } catch (CtapException e) {
                int code = e.getCode();
                // map the authenticator's error codes
                if (code == 0x32) {
                    throw new ESException(ESException.PIN_INVALID);

                } else if (code == 0x34) {
                    throw new ESException(ESException.REQUIRE_POWER_CYCLE);

                } else if (code == 0x37) {
                    throw new ESException(ESException.PIN_TOO_SIMPLE);

                } else {
                    // Every other code, 0x31 included, becomes OPERATION_FAILED. No retry count is
                    // fetched on this path.
                    throw new ESException(ESException.OPERATION_FAILED);
                }
            }

        } finally {
            // The padded PIN is wiped whether the command succeeds or throws; the source String
            // itself cannot be cleared.
            if (pinBuffer != null) {
                Arrays.fill(pinBuffer, (byte) 0);
            }
        }
    }

    /**
     * Change clientPIN.
     *
     * @param oldPin current PIN string
     * @param newPin new PIN string
     * @throws ESException if there was an error
     */
    public void changePin(String oldPin, String newPin) throws ESException {
        if (!hasClientPin(info)) {
            throw new ESException(ESException.OPERATION_FAILED);
        }

        // Repeats encodePin's length rule but reports OPERATION_FAILED instead of
        // INVALID_PARAMETER for the old PIN. A bad new-PIN length still surfaces as
        // INVALID_PARAMETER.
        if (oldPin.length() < 4 || oldPin.length() > 63) {
            throw new ESException(ESException.OPERATION_FAILED);
        }

        // The old PIN is not padded because only its hash is sent; the new PIN is padded to 64
        // bytes.
        byte[] oldPinBuffer = encodePin(oldPin, false);
        byte[] newPinBuffer = encodePin(newPin, true);

        // The key agreement runs outside the try, so its failures propagate as they are, before
        // any hash exists to clear.
        PinUvAuthProtocol.KeyAgreementResult agreementResult = getKeyAgreement();
        byte[] oldPinHash = null;

        try {
            oldPinHash = MessageDigest.getInstance("SHA-256").digest(oldPinBuffer);

            // Only the first 16 bytes of SHA-256(oldPin) are sent, encrypted as one 16-byte block.
            byte[] oldPinHashEnc = pinProtocol.encrypt(agreementResult.sharedSecret,
                    Arrays.copyOf(oldPinHash, 16));
            byte[] newPinEnc = pinProtocol.encrypt(agreementResult.sharedSecret, newPinBuffer);

            // The tag covers newPinEnc followed by oldPinHashEnc, 64 + 16 = 80 bytes. Reversing
            // the order would change the tag the authenticator checks.
            final ByteBuffer buffer =
                    ByteBuffer.allocate(newPinEnc.length + oldPinHashEnc.length).put(newPinEnc).put(oldPinHashEnc);

            byte[] authenticate = pinProtocol.authenticate(agreementResult.sharedSecret, buffer.array());

            FidoCommand command = PinCommand.create(transport.getTransport(),
                    1,
                    PinCommand.PinOperation.ChangePin,
                    agreementResult.keyAgreement,
                    authenticate,
                    newPinEnc,
                    oldPinHashEnc,
                    null,
                    null);

            List<CborValue> dataItems = sendCommand(command);
            ESLog.i("ClientPINService", "changePIN dataItems:" + Arrays.toString(dataItems.toArray()));

        } catch (NoSuchAlgorithmException e) {
            ESLog.e("ClientPINService", e.getMessage());
            throw new ESException(ESException.OPERATION_FAILED);

        } catch (CtapException e) {
            int code = e.getCode();
            if (code == 0x31) {
                // wrong PIN: report the remaining retries
                Integer pinRetries = getPinRetries();
                ESLog.i("ClientPINService", "changePIN pinRetries:" + pinRetries);
                if (pinRetries >= 0) {
                    // Encodes the count as 0x1000 | retries, e.g. 3 left gives 0x1003. PIN_INVALID
                    // alone, thrown below, is the same code as zero retries left.
                    throw new ESException(pinRetries | ESException.PIN_INVALID);
                }

            } else if (code == 0x32) {
                throw new ESException(ESException.PIN_INVALID);

            } else if (code == 0x34) {
                throw new ESException(ESException.REQUIRE_POWER_CYCLE);

            } else if (code == 0x37) {
                throw new ESException(ESException.PIN_TOO_SIMPLE);
            }
            // Reached for unmapped codes, and for 0x31 when the retry count is negative.
            throw new ESException(ESException.OPERATION_FAILED);

        } finally {
            // clear the PIN hash
            if (oldPinHash != null) {
                Arrays.fill(oldPinHash, (byte) 0);
            }
        }
    }


    /**
     * @param pin  PIN bytes, null if using internal verification
     * @param perm permission (flag) to be requested of the token
     * @param rpId relying party id (not used)
     * @return pin token
     * @throws ESException if there was an error
     */
    public byte[] getPinToken(byte[] pin, Integer perm, String rpId) throws ESException {
        try {
            boolean useUv = false;

            // without a PIN, use the authenticator's own user verification where supported
            boolean hasPinUvAuthToken = Boolean.TRUE.equals(info.getOptions().get("pinUvAuthToken"));
            // The UV path is taken only when no PIN is given and one of two conditions holds: the
            // versions list FIDO_2_1_PRE but not FIDO_2_1, or bioEnroll, uv and pinUvAuthToken are
            // all true.
            if (pin == null && info.getVersions().contains("FIDO_2_1_PRE") &&
                    !info.getVersions().contains("FIDO_2_1")) {
                useUv = true;
            } else if (pin == null && Boolean.TRUE.equals(info.getOptions().get("bioEnroll")) &&
                    Boolean.TRUE.equals(info.getOptions().get("uv")) && hasPinUvAuthToken) {
                useUv = true;
            }

            PinUvAuthProtocol.KeyAgreementResult agreementResult = getKeyAgreement();

            FidoCommand command;

            if (useUv) {
                // The UV variant carries permissions but no PIN hash; the authenticator verifies
                // the user itself.
                command = PinCommand.create(transport.getTransport(),
                        1,
                        PinCommand.PinOperation.GetPinTokenUsingUvWithPermissions,
                        agreementResult.keyAgreement,
                        perm,
                        null);

            } else {
                // The key agreement has already been done, so a null PIN without UV support costs
                // that round trip before failing with INVALID_PARAMETER.
                if (pin == null) {
                    throw new ESException(ESException.INVALID_PARAMETER);
                }

                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // The PIN bytes are hashed as given, with no length check or padding, and only the
                // 16-byte hash prefix is encrypted.
                byte[] pinUvHash = digest.digest(pin);

                byte[] pinUvHashEnc =
                        pinProtocol.encrypt(agreementResult.sharedSecret, Arrays.copyOf(pinUvHash, 16));

                // The choice rests on the pinUvAuthToken option alone, whatever the device's
                // versions list.
                PinCommand.PinOperation op = hasPinUvAuthToken ?
                        PinCommand.PinOperation.GetPinTokenUsingPinWithPermissions :
                        PinCommand.PinOperation.GetPinToken;

                // permissions are only sent with the permissions variant
                command = PinCommand.create(transport.getTransport(),
                        1,
                        op,
                        agreementResult.keyAgreement,
                        null,
                        null,
                        pinUvHashEnc,
                        hasPinUvAuthToken ? perm : null,
                        null);

            }

            CborMap map = sendCommandForResult(command);
            // The token comes back encrypted under this call's shared secret. A missing key gives
            // null, caught just below.
            byte[] encoded =
                    (byte[]) CborUtil.toMap(map).get(PinCommand.PinSubCommand.PinUVToken.value);
            if (encoded == null) {
                throw new ESException(ESException.OPERATION_FAILED);
            }

            // The unpadded CBC decrypt needs the encrypted token to be a multiple of 16 bytes
            // long.
            return pinProtocol.decrypt(agreementResult.sharedSecret, encoded);

        } catch (NoSuchAlgorithmException e) {
            ESLog.e("ClientPINService", e.getMessage());
            throw new ESException(ESException.OPERATION_FAILED);

        } catch (CtapException e) {
            // Same retry mapping as changePin but without the 0x37 case, which ends here in
            // OPERATION_FAILED.
            int code = e.getCode();
            if (code == 0x31) {
                // wrong PIN: report the remaining retries
                Integer pinRetries = getPinRetries();
                ESLog.i("ClientPINService", "getPinToken pinRetries:" + pinRetries);
                if (pinRetries >= 0) {
                    throw new ESException(pinRetries | ESException.PIN_INVALID);
                }

            } else if (code == 0x32) {
                throw new ESException(ESException.PIN_INVALID);

            } else if (code == 0x34) {
                throw new ESException(ESException.REQUIRE_POWER_CYCLE);
            }

            throw new ESException(ESException.OPERATION_FAILED);
        }

    }
}
