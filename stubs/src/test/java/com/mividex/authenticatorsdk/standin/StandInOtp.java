/*
 * Stand-in for the OTP applet of the hardware security key, used by the tests and the start
 * command in place of the device. It keeps its accounts in memory for one run, computes HOTP and
 * TOTP codes (RFC 4226/6238) from the stored secrets and the time the phone sends, and decrypts
 * account writes with its own P-256 key agreement.
 */
package com.mividex.authenticatorsdk.standin;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class StandInOtp {
    static final byte TOTP = 0x01;
    static final byte HOTP = 0x02;
    private static final String[] ALGORITHMS = {null, "HmacSHA1", "HmacSHA256"};
    /** The IV both sides use for account writes. */
    private static final byte[] WRITE_IV = HexFormat.of().parseHex("9DD8918E34F3CCAB08CB7518F71938F1");
    /** The most data one answer holds; the rest waits for a follow-up command. */
    private static final int CHUNK = 200;

    private static final class Account {
        byte type;
        byte algorithm;
        int period;
        int digits;
        boolean touch;
        String issuer;
        String account;
        byte[] secret;
        long counter;
    }

    private final List<Account> accounts = new ArrayList<>();
    private KeyPair agreementKey;
    private byte[] pending;

    /** A new power-up: a new key pair for the phone's writes, and no answer left to send. */
    void powerUp() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            agreementKey = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        pending = null;
    }

    void seed(byte type, byte algorithm, int period, int digits, boolean touch, String issuer,
              String account, byte[] secret) {
        Account a = new Account();
        a.type = type;
        a.algorithm = algorithm;
        a.period = period;
        a.digits = digits;
        a.touch = touch;
        a.issuer = issuer == null ? "" : issuer;
        a.account = account;
        a.secret = secret;
        accounts.add(a);
    }

    /**
     * Answers one 80 C5 command on the OTP applet: data followed by the status word. touched is
     * asked only when the command needs a touch, and says whether one came.
     */
    byte[] process(byte p1, byte p2, byte[] data, BooleanSupplier touched) throws Exception {
        if (p1 == 0x01 && p2 == 0x00) {
            ECPublicKey pub = (ECPublicKey) agreementKey.getPublic();
            return answer(concat(unsigned32(pub.getW().getAffineX()),
                    unsigned32(pub.getW().getAffineY())), 0x9000);
        }
        if (p1 != 0x05) {
            return answer(null, 0x6A86);
        }
        switch (p2) {
            case 0x00:
                return read(data, touched);
            case 0x01:
                return nextChunk();
            case 0x02:
                return write(data);
            case 0x03:
                if (!touched.getAsBoolean()) {
                    return answer(null, 0x6FF9);
                }
                accounts.clear();
                return answer(null, 0x9000);
            default:
                return answer(null, 0x6A86);
        }
    }

    private byte[] read(byte[] data, BooleanSupplier touched) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(data);
        byte code = in.get();
        long time = in.getLong();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (code == 0x03) {
            if (accounts.isEmpty()) {
                return answer(null, 0x6A83);
            }
            for (Account a : accounts) {
                writeRecord(out, a);
                // Codes that need a touch, and HOTP codes, are only given one account at a time.
                if (a.type != HOTP && !a.touch) {
                    writeField(out, code(a, time / a.period).getBytes());
                }
            }
            pending = out.toByteArray();
            return nextChunk();
        }
        Account a = find(field(in), field(in));
        if (a == null || (code != 0x01 && code != 0x02)) {
            return answer(null, 0x6A83);
        }
        if (a.touch && (code == 0x02 || a.type != HOTP) && !touched.getAsBoolean()) {
            return answer(null, 0x6FF9);
        }
        if (code == 0x01) {
            writeRecord(out, a);
            if (a.type != HOTP) {
                writeField(out, code(a, time / a.period).getBytes());
            }
        } else {
            writeField(out, code(a, a.type == HOTP ? a.counter++ : time / a.period).getBytes());
        }
        return answer(out.toByteArray(), 0x9000);
    }

    private byte[] write(byte[] data) throws Exception {
        KeyFactory factory = KeyFactory.getInstance("EC");
        ECPublicKey own = (ECPublicKey) agreementKey.getPublic();
        ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(data, 0, 32)),
                new BigInteger(1, Arrays.copyOfRange(data, 32, 64)));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(agreementKey.getPrivate());
        agreement.doPhase(factory.generatePublic(new ECPublicKeySpec(point, own.getParams())), true);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(WRITE_IV));
        byte[] plain = cipher.doFinal(data, 64, data.length - 64);
        ByteBuffer in = ByteBuffer.wrap(plain);
        byte type = in.get();
        byte algorithm = in.get();
        int period = in.getShort() & 0xFFFF;
        int digits = in.get();
        boolean touch = in.get() == 0x01;
        String issuer = field(in);
        String account = field(in);
        byte[] secret = new byte[in.get() & 0xFF];
        in.get(secret);
        Account existing = find(issuer, account);
        // Type 0 with no secret deletes the account.
        if (type == 0) {
            if (existing == null) {
                return answer(null, 0x6A83);
            }
            accounts.remove(existing);
            return answer(null, 0x9000);
        }
        if (existing != null) {
            accounts.remove(existing);
        }
        seed(type, algorithm, period, digits, touch, issuer, account, secret);
        return answer(null, 0x9000);
    }

    private byte[] nextChunk() {
        if (pending == null) {
            return answer(null, 0x6985);
        }
        int length = Math.min(CHUNK, pending.length);
        byte[] chunk = Arrays.copyOf(pending, length);
        pending = length < pending.length ? Arrays.copyOfRange(pending, length, pending.length) : null;
        return answer(chunk, pending == null ? 0x9000 : 0x6310);
    }

    private Account find(String issuer, String account) {
        for (Account a : accounts) {
            if (a.issuer.equals(issuer) && a.account.equals(account)) {
                return a;
            }
        }
        return null;
    }

    private static String code(Account a, long counter) throws Exception {
        // A one-second step turns the time-based generator into HOTP at the given counter.
        TimeBasedOneTimePasswordGenerator generator = new TimeBasedOneTimePasswordGenerator(
                Duration.ofSeconds(1), a.digits, ALGORITHMS[a.algorithm]);
        return generator.generateOneTimePasswordString(
                new SecretKeySpec(a.secret, ALGORITHMS[a.algorithm]), Instant.ofEpochSecond(counter),
                Locale.ROOT);
    }

    private static void writeRecord(ByteArrayOutputStream out, Account a) {
        out.write(a.type);
        out.write(a.algorithm);
        out.write(a.period >> 8);
        out.write(a.period);
        out.write(a.digits);
        out.write(a.touch ? 1 : 0);
        writeField(out, a.issuer.getBytes());
        writeField(out, a.account.getBytes());
    }

    private static void writeField(ByteArrayOutputStream out, byte[] value) {
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    private static String field(ByteBuffer in) {
        byte[] value = new byte[in.get() & 0xFF];
        in.get(value);
        return new String(value);
    }

    static byte[] unsigned32(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[32];
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, out, 32 - length, length);
        return out;
    }

    static byte[] answer(byte[] data, int sw) {
        return concat(data == null ? new byte[0] : data, new byte[]{(byte) (sw >> 8), (byte) sw});
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
