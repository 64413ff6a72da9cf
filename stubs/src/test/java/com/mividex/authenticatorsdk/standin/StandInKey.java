/*
 * Stand-in for the hardware security key, for the tests and the start command: the device can't
 * be had here. It answers the APDUs the phone sends over NFC (ISO-DEP): applet SELECTs, CTAP2 in
 * 80 10 00 00 (StandInCtap), OTP commands in 80 C5 05 and 80 C5 01 (StandInOtp) and the key's
 * configuration in 80 C5 02. Its state lives in memory for one run; whoever creates it may give
 * it a PIN, resident credentials, fingerprints and OTP accounts, or take its fingerprint reader
 * away. tap() lays it on the phone, takeAway() lifts it. attach() plugs it into the phone's USB
 * port instead (StandInUsbConnection), where the same commands arrive over FIDO HID and a touch
 * is awaited until touch().
 */
package com.mividex.authenticatorsdk.standin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class StandInKey {
    private static final Map<Tag, StandInKey> TAGS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final String FIDO_AID = "A0000006472F0001";
    private static final String OTP_AID = "F00000014F747001";
    /** Seconds the key waits for a touch over USB before it gives up. */
    private static final int TOUCH_WAIT = 15;

    private final StandInOtp otp = new StandInOtp();
    private final StandInCtap ctap = new StandInCtap();
    /** Interfaces turned off: bit 0 FIDO HID, bit 1 keyboard, bit 2 CCID. */
    private byte disabledInterfaces;
    /** The PIN policy's length for complex PINs; 0 means no such rule. */
    private byte complexPinLength;
    private String selected = "";
    private boolean touched = true;
    private volatile boolean present;
    /** The USB device while the key is plugged in; null on NFC. */
    private volatile UsbDevice usb;
    private final Semaphore touches = new Semaphore(0);
    private volatile boolean waitingForTouch;

    /** The phone has NFC and it is on, so that the app's reader mode can find a key. */
    public static void turnOnNfc(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    public StandInKey withPin(String pin) {
        ctap.seedPin(pin);
        return this;
    }

    public StandInKey withCredential(String rpId, byte[] userId, String name, String displayName) {
        ctap.seedCredential(rpId, userId, name, displayName);
        return this;
    }

    /** An enrolled fingerprint with its friendly name. */
    public StandInKey withFingerprint(String name) {
        ctap.seedFingerprint(name);
        return this;
    }

    /** A key of the kind that has no fingerprint reader. */
    public StandInKey withoutFingerprintReader() {
        ctap.removeFingerprintReader();
        return this;
    }

    /** An OTP account; type is "TOTP" or "HOTP", algorithm "SHA1" or "SHA256". */
    public StandInKey withOtpAccount(String type, String algorithm, int period, int digits,
                                     boolean touch, String issuer, String account, byte[] secret) {
        otp.seed(type.equals("HOTP") ? StandInOtp.HOTP : StandInOtp.TOTP,
                (byte) (algorithm.equals("SHA256") ? 2 : 1), period, digits, touch, issuer, account,
                secret);
        return this;
    }

    /**
     * Whether someone touches the key when it waits for a touch over NFC, or lays a finger on its
     * reader when it waits for a fingerprint; if not, it times out.
     */
    public StandInKey touched(boolean touched) {
        this.touched = touched;
        ctap.touched = touched;
        return this;
    }

    /** Lays the key on the phone: it powers up and the NFC adapter hands its tag to reader mode. */
    public void tap() {
        synchronized (this) {
            present = true;
            selected = "";
            otp.powerUp();
            ctap.powerUp();
        }
        Tag tag = Tag.createMockTag(new byte[]{0x04, 0x5A, 0x11, 0x22}, new int[]{TagTechnology.ISO_DEP},
                new Bundle[]{new Bundle()}, System.nanoTime());
        TAGS.put(tag, this);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()))
                .dispatchTagDiscovered(tag);
    }

    /** Plugs the key into the phone's USB port: it powers up and the phone announces it. */
    public void attach() {
        synchronized (this) {
            present = true;
            selected = "";
            otp.powerUp();
            ctap.powerUp();
        }
        usb = StandInUsbConnection.plugIn(this, disabledInterfaces);
    }

    /** Lifts the key off the phone, or pulls it out of the USB port. */
    public void takeAway() {
        present = false;
        if (usb != null) {
            touches.release();
            StandInUsbConnection.pullOut(usb);
            usb = null;
        }
    }

    /** Someone touches the key while it waits for a touch over USB. */
    public void touch() {
        if (waitingForTouch) {
            touches.release();
        }
    }

    private boolean awaitTouch() {
        touches.drainPermits();
        waitingForTouch = true;
        try {
            return touches.tryAcquire(TOUCH_WAIT, TimeUnit.SECONDS) && present;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            waitingForTouch = false;
        }
    }

    boolean waitsForTouch() {
        return waitingForTouch;
    }

    /** A CTAP2 command over FIDO HID (CTAPHID_CBOR): status byte and CBOR answer. */
    synchronized byte[] cbor(byte[] request) {
        try {
            return ctap.process(request);
        } catch (Exception e) {
            return new byte[]{0x7F};
        }
    }

    /** An APDU over FIDO HID (vendor command C1): no SELECT comes there, the OTP application takes it. */
    synchronized byte[] vendorApdu(byte[] apdu) {
        selected = OTP_AID;
        return transceive(apdu);
    }

    static StandInKey forTag(Tag tag) {
        return TAGS.get(tag);
    }

    boolean isPresent() {
        return present;
    }

    /** One command APDU in, the response (data and status word) out. */
    synchronized byte[] transceive(byte[] apdu) {
        try {
            return process(apdu);
        } catch (Exception e) {
            return StandInOtp.answer(null, 0x6F00);
        }
    }

    private byte[] process(byte[] apdu) throws Exception {
        byte[] data = apdu.length > 5 && apdu[4] == 0
                ? Arrays.copyOfRange(apdu, 7, apdu.length)
                : Arrays.copyOfRange(apdu, 5, apdu.length);
        int header = ((apdu[0] & 0xFF) << 8) | (apdu[1] & 0xFF);
        if (header == 0x00A4) {
            String aid = HexFormat.of().withUpperCase().formatHex(data);
            if (!aid.equals(FIDO_AID) && !aid.equals(OTP_AID)) {
                return StandInOtp.answer(null, 0x6A82);
            }
            selected = aid;
            return StandInOtp.answer(aid.equals(FIDO_AID) ? "FIDO_2_0".getBytes() : null, 0x9000);
        }
        if (header == 0x8010 && selected.equals(FIDO_AID)) {
            return StandInOtp.answer(ctap.process(data), 0x9000);
        }
        if (header != 0x80C5 || selected.isEmpty()) {
            return StandInOtp.answer(null, 0x6D00);
        }
        // Configuration and PIN policy are answered on both applets, OTP only on its own.
        if (apdu[2] == 0x02) {
            switch (apdu[3]) {
                case 0x00:
                    return StandInOtp.answer(new byte[]{disabledInterfaces}, 0x9000);
                case 0x01:
                    disabledInterfaces = data[0];
                    return StandInOtp.answer(null, 0x9000);
                case 0x0A:
                    return StandInOtp.answer(new byte[]{complexPinLength}, 0x9000);
                default:
                    return StandInOtp.answer(null, 0x6A86);
            }
        }
        if (!selected.equals(OTP_AID)) {
            return StandInOtp.answer(null, 0x6D00);
        }
        BooleanSupplier touch = usb != null ? this::awaitTouch : () -> touched;
        return otp.process(apdu[2], apdu[3], data, touch);
    }
}
