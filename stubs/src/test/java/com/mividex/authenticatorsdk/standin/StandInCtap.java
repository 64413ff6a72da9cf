/*
 * Stand-in for the FIDO2/CTAP2 authenticator of the hardware security key, used by the tests and
 * the start command in place of the device. It answers the CTAP2 commands StandInKey passes on
 * (getInfo, clientPin with PIN/UV auth protocol 1, a token for a touched fingerprint, credential
 * management, fingerprint enrollment, toggleAlwaysUv and reset) from its own state: PIN, resident
 * credentials, fingerprints, the always-UV flag and the pinUvAuthToken. The state lives in memory
 * for one run.
 */
package com.mividex.authenticatorsdk.standin;

import android.os.SystemClock;

import com.upokecenter.cbor.CBOREncodeOptions;
import com.upokecenter.cbor.CBORObject;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class StandInCtap {
    private static final CBOREncodeOptions CTAP2 = new CBOREncodeOptions("ctap2canonical=true");
    private static final int MAX_RETRIES = 8;
    private static final int MIN_PIN_LENGTH = 4;
    /** Room for resident credentials. */
    private static final int CAPACITY = 25;
    /** Good samples an enrollment takes; enrollBegin takes the first. */
    private static final int SAMPLES = 4;
    private static final long RESET_WINDOW_MS = 10_000;
    private static final int PERM_MC = 0x01;
    private static final int PERM_GA = 0x02;
    private static final int PERM_CM = 0x04;
    private static final int PERM_BE = 0x08;
    private static final int PERM_ACFG = 0x20;

    /** A CTAP status other than success; it ends the command. */
    private static final class Status extends Exception {
        final int code;

        Status(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private static final class Credential {
        String rpId;
        CBORObject user;
        byte[] id;
        ECPublicKey publicKey;
    }

    private final SecureRandom random = new SecureRandom();
    private final byte[] aaguid = new byte[16];
    private final List<Credential> credentials = new ArrayList<>();
    /** Fingerprint templates: id to friendly name, in enrollment order. */
    private final Map<ByteBuffer, String> templates = new LinkedHashMap<>();
    /** Left 16 bytes of SHA-256(PIN); null while no PIN is set. */
    private byte[] pinHash;
    private int retries = MAX_RETRIES;
    private KeyPair keyAgreement;
    private byte[] token;
    private int permissions;
    private boolean alwaysUv;
    private boolean fingerprintReader = true;
    /** Whether a finger lies on the reader when it waits for a fingerprint. */
    volatile boolean touched = true;
    /** SystemClock.elapsedRealtime() at the last power-up (the test clock under Robolectric). */
    private Long poweredUpAt;
    /** Answers left for the GetNext sub-command cursorSub; only the next command may take them. */
    private Iterator<CBORObject> cursor;
    private int cursorSub;
    /** The fingerprint enrollment in progress, or null. */
    private byte[] enrollId;
    private int enrollRemaining;

    StandInCtap() {
        random.nextBytes(aaguid);
        keyAgreement = newKeyPair();
    }

    void seedPin(String pin) {
        try {
            pinHash = Arrays.copyOf(sha256(pin.getBytes(StandardCharsets.UTF_8)), 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        retries = MAX_RETRIES;
    }

    void seedCredential(String rpId, byte[] userId, String name, String displayName) {
        Credential c = new Credential();
        c.rpId = rpId;
        c.user = CBORObject.NewMap().Add("id", userId);
        if (name != null) {
            c.user.Add("name", name);
        }
        if (displayName != null) {
            c.user.Add("displayName", displayName);
        }
        c.id = new byte[16];
        random.nextBytes(c.id);
        c.publicKey = (ECPublicKey) newKeyPair().getPublic();
        credentials.add(c);
    }

    void seedFingerprint(String name) {
        byte[] id = new byte[2];
        random.nextBytes(id);
        templates.put(ByteBuffer.wrap(id), name);
    }

    /** A key with no fingerprint reader: getInfo has no bioEnroll option and 0x40 is unknown. */
    void removeFingerprintReader() {
        fingerprintReader = false;
    }

    /** A tap: reset is allowed for 10 s, the token is gone and there is a new key-agreement key. */
    void powerUp() {
        poweredUpAt = SystemClock.elapsedRealtime();
        token = null;
        keyAgreement = newKeyPair();
        enrollId = null;
        cursor = null;
    }

    /** One CTAP command (command byte and CBOR map) in; status byte and CBOR answer out. */
    byte[] process(byte[] request) throws GeneralSecurityException {
        Iterator<CBORObject> pending = cursor;
        cursor = null;
        try {
            CBORObject answer = answer(request, pending);
            return answer == null ? new byte[]{0}
                    : concat(new byte[]{0}, answer.EncodeToBytes(CTAP2));
        } catch (Status s) {
            return new byte[]{(byte) s.code};
        }
    }

    private CBORObject answer(byte[] request, Iterator<CBORObject> pending)
            throws Status, GeneralSecurityException {
        switch (request[0]) {
            case 0x04:
                return getInfo();
            case 0x06:
                return clientPin(params(request));
            case 0x07:
                return reset();
            case 0x0A:
                return credentialManagement(params(request), request, pending);
            case 0x0D:
                return config(params(request), request);
            case 0x40:
                if (!fingerprintReader) {
                    throw new Status(0x01);
                }
                return bioEnrollment(params(request), request);
            default:
                throw new Status(0x01);
        }
    }

    private static CBORObject params(byte[] request) {
        return request.length > 1
                ? CBORObject.DecodeFromBytes(Arrays.copyOfRange(request, 1, request.length))
                : CBORObject.NewMap();
    }

    private CBORObject getInfo() {
        CBORObject options = CBORObject.NewMap()
                .Add("clientPin", pinHash != null)
                .Add("credMgmt", true)
                .Add("alwaysUv", alwaysUv)
                .Add("pinUvAuthToken", true);
        if (fingerprintReader) {
            options.Add("bioEnroll", !templates.isEmpty());
            options.Add("uv", !templates.isEmpty());
        }
        return CBORObject.NewMap()
                .Add(1, CBORObject.NewArray().Add("FIDO_2_0").Add("FIDO_2_1"))
                .Add(3, aaguid)
                .Add(4, options)
                .Add(6, CBORObject.NewArray().Add(1))
                .Add(0x0D, MIN_PIN_LENGTH)
                .Add(0x14, Math.max(0, CAPACITY - credentials.size()));
    }

    private CBORObject clientPin(CBORObject p)
            throws Status, GeneralSecurityException {
        int protocol = intParam(p, 1);
        int sub = intParam(p, 2);
        failIf(protocol != 1, 0x02);
        switch (sub) {
            case 0x01:
                return CBORObject.NewMap().Add(3, retries);
            case 0x02:
                ECPublicKey own = (ECPublicKey) keyAgreement.getPublic();
                return CBORObject.NewMap().Add(1, cose(own, -25));
            case 0x03:
            case 0x04: {
                // setPIN authenticates newPinEnc, changePIN newPinEnc followed by pinHashEnc
                CBORObject platformKey = param(p, 3);
                byte[] auth = bytes(p, 4);
                byte[] newPinEnc = bytes(p, 5);
                byte[] pinHashEnc = sub == 0x04 ? bytes(p, 6) : new byte[0];
                failIf(sub == 0x03 && pinHash != null, 0x30);
                if (sub == 0x04) {
                    requireUsablePin();
                }
                byte[] secret = sharedSecret(platformKey);
                verify(secret, concat(newPinEnc, pinHashEnc), auth);
                if (sub == 0x04) {
                    checkPin(secret, pinHashEnc);
                }
                pinHash = newPinHash(secret, newPinEnc);
                retries = MAX_RETRIES;
                token = null;
                return null;
            }
            case 0x05:
            case 0x09: {
                CBORObject platformKey = param(p, 3);
                byte[] pinHashEnc = bytes(p, 6);
                int granted = sub == 0x05 ? PERM_CM | PERM_BE | PERM_ACFG : intParam(p, 9);
                failIf(granted == 0, 0x02);
                requireUsablePin();
                byte[] secret = sharedSecret(platformKey);
                checkPin(secret, pinHashEnc);
                token = new byte[32];
                random.nextBytes(token);
                permissions = granted;
                return CBORObject.NewMap().Add(2, aes(Cipher.ENCRYPT_MODE, secret, token));
            }
            case 0x06: {
                // getPinUvAuthTokenUsingUvWithPermissions: the enrolled fingerprint verifies
                CBORObject platformKey = param(p, 3);
                int granted = intParam(p, 9);
                failIf(!fingerprintReader, 0x3E);
                failIf(granted == 0, 0x02);
                failIf((granted & (PERM_MC | PERM_GA)) != 0
                        && p.get(CBORObject.FromObject(0x0A)) == null, 0x14);
                failIf(templates.isEmpty(), 0x30);
                byte[] secret = sharedSecret(platformKey);
                failIf(!touched, 0x2F);
                token = new byte[32];
                random.nextBytes(token);
                permissions = granted;
                return CBORObject.NewMap().Add(2, aes(Cipher.ENCRYPT_MODE, secret, token));
            }
            default:
                throw new Status(0x3E);
        }
    }

    private void requireUsablePin() throws Status {
        failIf(pinHash == null, 0x35);
        failIf(retries == 0, 0x32);
    }

    /** Uses up a retry; a wrong PIN also replaces the key-agreement key. */
    private void checkPin(byte[] secret, byte[] pinHashEnc)
            throws Status, GeneralSecurityException {
        retries--;
        if (!MessageDigest.isEqual(aes(Cipher.DECRYPT_MODE, secret, pinHashEnc), pinHash)) {
            keyAgreement = newKeyPair();
            throw new Status(retries == 0 ? 0x32 : 0x31);
        }
        retries = MAX_RETRIES;
    }

    /** The new PIN (zero-padded to 64 bytes), checked against the policy, as its stored hash. */
    private byte[] newPinHash(byte[] secret, byte[] newPinEnc)
            throws Status, GeneralSecurityException {
        failIf(newPinEnc.length != 64, 0x02);
        byte[] padded = aes(Cipher.DECRYPT_MODE, secret, newPinEnc);
        int length = 0;
        while (length < padded.length && padded[length] != 0) {
            length++;
        }
        String pin = new String(padded, 0, length, StandardCharsets.UTF_8);
        failIf(length > 63 || pin.codePointCount(0, pin.length()) < MIN_PIN_LENGTH, 0x37);
        return Arrays.copyOf(sha256(Arrays.copyOf(padded, length)), 16);
    }

    private CBORObject reset() throws Status {
        failIf(poweredUpAt == null
                || SystemClock.elapsedRealtime() - poweredUpAt > RESET_WINDOW_MS, 0x30);
        pinHash = null;
        retries = MAX_RETRIES;
        credentials.clear();
        templates.clear();
        enrollId = null;
        alwaysUv = false;
        token = null;
        keyAgreement = newKeyPair();
        return null;
    }

    private CBORObject credentialManagement(CBORObject p, byte[] request,
                                            Iterator<CBORObject> pending)
            throws Status, GeneralSecurityException {
        int sub = intParam(p, 1);
        if (sub == 0x03 || sub == 0x05) {
            // GetNext: no pinUvAuthParam, only right after its Begin or another GetNext
            failIf(pending == null || cursorSub != sub, 0x30);
            return next(pending, sub);
        }
        failIf(intParam(p, 3) != 1, 0x02);
        byte[] auth = bytes(p, 4);
        verifyToken(PERM_CM, concat(new byte[]{(byte) sub}, rawValue(request, p, 2)), auth);
        switch (sub) {
            case 0x01:
                return CBORObject.NewMap().Add(1, credentials.size())
                        .Add(2, Math.max(0, CAPACITY - credentials.size()));
            case 0x02: {
                List<CBORObject> rps = new ArrayList<>();
                List<String> seen = new ArrayList<>();
                for (Credential c : credentials) {
                    if (!seen.contains(c.rpId)) {
                        seen.add(c.rpId);
                        rps.add(CBORObject.NewMap()
                                .Add(3, CBORObject.NewMap().Add("id", c.rpId))
                                .Add(4, sha256(c.rpId.getBytes(StandardCharsets.UTF_8))));
                    }
                }
                // No credentials: total 0, which the phone reads as an empty list.
                return rps.isEmpty() ? CBORObject.NewMap().Add(5, 0)
                        : next(rps.iterator(), 0x03).Add(5, rps.size());
            }
            case 0x04: {
                byte[] rpIdHash = bytes(param(p, 2), 1);
                List<CBORObject> found = new ArrayList<>();
                for (Credential c : credentials) {
                    if (Arrays.equals(sha256(c.rpId.getBytes(StandardCharsets.UTF_8)), rpIdHash)) {
                        found.add(CBORObject.NewMap()
                                .Add(6, c.user)
                                .Add(7, CBORObject.NewMap().Add("id", c.id)
                                        .Add("type", "public-key"))
                                .Add(8, cose(c.publicKey, -7)));
                    }
                }
                failIf(found.isEmpty(), 0x2E);
                return next(found.iterator(), 0x05).Add(9, found.size());
            }
            case 0x06: {
                CBORObject id = param(param(p, 2), 2).get("id");
                failIf(id == null, 0x14);
                for (Iterator<Credential> it = credentials.iterator(); it.hasNext(); ) {
                    if (Arrays.equals(it.next().id, id.GetByteString())) {
                        it.remove();
                        return null;
                    }
                }
                throw new Status(0x2E);
            }
            default:
                throw new Status(0x3E);
        }
    }

    /** The next answer of an enumeration; what is left stays for the GetNext {@code sub}. */
    private CBORObject next(Iterator<CBORObject> answers, int sub) {
        CBORObject answer = answers.next();
        if (answers.hasNext()) {
            cursor = answers;
            cursorSub = sub;
        }
        return answer;
    }

    private CBORObject bioEnrollment(CBORObject p, byte[] request)
            throws Status, GeneralSecurityException {
        int modality = intParam(p, 1);
        int sub = intParam(p, 2);
        failIf(modality != 1, 0x02);
        if (sub == 0x03) {
            // cancelCurrentEnrollment carries no pinUvAuthParam
            enrollId = null;
            return null;
        }
        failIf(intParam(p, 4) != 1, 0x02);
        byte[] auth = bytes(p, 5);
        verifyToken(PERM_BE, concat(new byte[]{1, (byte) sub}, rawValue(request, p, 3)), auth);
        switch (sub) {
            case 0x01:
                enrollId = new byte[4];
                random.nextBytes(enrollId);
                enrollRemaining = SAMPLES;
                return sample(CBORObject.NewMap().Add(4, enrollId), param(p, 3));
            case 0x02:
                failIf(enrollId == null || !Arrays.equals(bytes(param(p, 3), 1), enrollId), 0x2C);
                return sample(CBORObject.NewMap(), param(p, 3));
            case 0x04: {
                // No templates: INVALID_OPTION, which the phone reads as an empty list.
                failIf(templates.isEmpty(), 0x2C);
                CBORObject list = CBORObject.NewArray();
                for (Map.Entry<ByteBuffer, String> t : templates.entrySet()) {
                    list.Add(CBORObject.NewMap().Add(1, t.getKey().array()).Add(2, t.getValue()));
                }
                return CBORObject.NewMap().Add(7, list);
            }
            case 0x05:
            case 0x06: {
                CBORObject params = param(p, 3);
                ByteBuffer id = ByteBuffer.wrap(bytes(params, 1));
                String name = sub == 0x05 ? param(params, 2).AsString() : null;
                failIf(!templates.containsKey(id), 0x2C);
                if (sub == 0x05) {
                    templates.put(id, name);
                } else {
                    templates.remove(id);
                }
                return null;
            }
            default:
                throw new Status(0x3E);
        }
    }

    /**
     * Takes one sample: the reader waits up to the phone's timeout (key 3) for a finger; with none
     * it reports no user activity (0x0D). After the last good sample the template is stored.
     */
    private CBORObject sample(CBORObject answer, CBORObject params) throws Status {
        for (int waited = 0; !touched && waited < intParam(params, 3); waited += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (!touched) {
            return answer.Add(5, 0x0D).Add(6, enrollRemaining);
        }
        enrollRemaining--;
        if (enrollRemaining == 0) {
            templates.put(ByteBuffer.wrap(enrollId), "Finger " + (templates.size() + 1));
            enrollId = null;
        }
        return answer.Add(5, 0).Add(6, enrollRemaining);
    }

    private CBORObject config(CBORObject p, byte[] request)
            throws Status, GeneralSecurityException {
        int sub = intParam(p, 1);
        // Without a PIN the key is unprotected and the phone sends no pinUvAuthParam.
        if (pinHash != null || p.get(CBORObject.FromObject(4)) != null) {
            failIf(intParam(p, 3) != 1, 0x02);
            byte[] auth = bytes(p, 4);
            byte[] prefix = new byte[34];
            Arrays.fill(prefix, 0, 32, (byte) 0xFF);
            prefix[32] = 0x0D;
            prefix[33] = (byte) sub;
            verifyToken(PERM_ACFG, concat(prefix, rawValue(request, p, 2)), auth);
        }
        failIf(sub != 0x02, 0x3E);
        alwaysUv = !alwaysUv;
        return null;
    }

    private void verifyToken(int permission, byte[] message, byte[] auth)
            throws Status, GeneralSecurityException {
        failIf(token == null, 0x33);
        verify(token, message, auth);
        failIf((permissions & permission) == 0, 0x33);
    }

    /** pinUvAuthParam is the left half of HMAC-SHA-256(key, message). */
    private static void verify(byte[] key, byte[] message, byte[] auth)
            throws Status, GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        failIf(!MessageDigest.isEqual(Arrays.copyOf(mac.doFinal(message), 16), auth), 0x33);
    }

    /** SHA-256 of the ECDH x-coordinate with the phone's COSE key. */
    private byte[] sharedSecret(CBORObject platformKey) throws Status, GeneralSecurityException {
        ECPoint point = new ECPoint(new BigInteger(1, bytes(platformKey, -2)),
                new BigInteger(1, bytes(platformKey, -3)));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        try {
            agreement.init(keyAgreement.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point,
                    ((ECPublicKey) keyAgreement.getPublic()).getParams())), true);
        } catch (GeneralSecurityException e) {
            throw new Status(0x02);
        }
        return sha256(agreement.generateSecret());
    }

    /** AES-256-CBC, zero IV, no padding. */
    private static byte[] aes(int mode, byte[] key, byte[] data)
            throws Status, GeneralSecurityException {
        failIf(data.length == 0 || data.length % 16 != 0, 0x02);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    private static byte[] sha256(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An EC2 P-256 COSE key with the given algorithm; x and y are 32 bytes each. */
    private static CBORObject cose(ECPublicKey key, int alg) {
        return CBORObject.NewMap().Add(1, 2).Add(3, alg).Add(-1, 1)
                .Add(-2, StandInOtp.unsigned32(key.getW().getAffineX()))
                .Add(-3, StandInOtp.unsigned32(key.getW().getAffineY()));
    }

    private static void failIf(boolean condition, int status) throws Status {
        if (condition) {
            throw new Status(status);
        }
    }

    private static CBORObject param(CBORObject map, int key) throws Status {
        CBORObject value = map.get(CBORObject.FromObject(key));
        failIf(value == null, 0x14);
        return value;
    }

    private static int intParam(CBORObject map, int key) throws Status {
        return param(map, key).AsInt32Value();
    }

    private static byte[] bytes(CBORObject map, int key) throws Status {
        return param(map, key).GetByteString();
    }

    /**
     * The value under {@code key} in the request's map as the bytes that came in, since the
     * phone's pinUvAuthParam covers those and not a re-encoding; empty when absent.
     */
    private static byte[] rawValue(byte[] request, CBORObject decoded, int key) {
        int p = skipHead(request, 1);
        for (int i = 0; i < decoded.size(); i++) {
            int valueStart = skip(request, p);
            int valueEnd = skip(request, valueStart);
            if (CBORObject.DecodeFromBytes(Arrays.copyOfRange(request, p, valueStart))
                    .equals(CBORObject.FromObject(key))) {
                return Arrays.copyOfRange(request, valueStart, valueEnd);
            }
            p = valueEnd;
        }
        return new byte[0];
    }

    /** Where the CBOR item at b[p] ends (definite lengths only, as CTAP2 requires). */
    private static int skip(byte[] b, int p) {
        int major = (b[p] & 0xFF) >> 5;
        long n = b[p] & 0x1F;
        int q = skipHead(b, p);
        if (n >= 24) {
            n = 0;
            for (int i = p + 1; i < q; i++) {
                n = n << 8 | (b[i] & 0xFF);
            }
        }
        if (major == 2 || major == 3) {
            return q + (int) n;
        }
        long items = major == 4 ? n : major == 5 ? 2 * n : major == 6 ? 1 : 0;
        for (long i = 0; i < items; i++) {
            q = skip(b, q);
        }
        return q;
    }

    /** Where the head (initial byte and argument) of the item at b[p] ends. */
    private static int skipHead(byte[] b, int p) {
        int info = b[p] & 0x1F;
        if (info > 27) {
            throw new IllegalStateException("indefinite-length CBOR");
        }
        return p + 1 + (info < 24 ? 0 : 1 << (info - 24));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
