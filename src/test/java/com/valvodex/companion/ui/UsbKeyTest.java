package com.valvodex.companion.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;
import com.mividex.authenticatorsdk.standin.StandInKey;
import com.valvodex.companion.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

/** The key plugged into the phone's USB port, through the screens. */
public class UsbKeyTest extends OnMainScreen {
    private static final byte[] SECRET = "12345678901234567890".getBytes();

    private List<String> onScreen() {
        return texts(main.getWindow().getDecorView());
    }

    /** The code of SECRET now, as the list shows it. */
    private static String totp() {
        try {
            // Uses the same period, digit count and HMAC-SHA1 algorithm as the account put on the
            // key, so both sides produce the same code for the same instant.
            String code = new TimeBasedOneTimePasswordGenerator(Duration.ofSeconds(30), 6)
                    .generateOneTimePasswordString(new SecretKeySpec(SECRET, "HmacSHA1"), Instant.now());
            // Splits the 6 digits three and three, for example 123456 becomes "123 456", the form
            // the list shows.
            return code.substring(0, 3) + " " + code.substring(3);
        } catch (Exception e) {
            // Checked exceptions are rethrown unchecked so that the lambdas passed to until can
            // call totp.
            throw new IllegalStateException(e);
        }
    }

    /** Plugs in the key with alice's account on it and waits until the app lists it. */
    private StandInKey attachWithAccount(StandInKey key) {
        attach(key.withOtpAccount("TOTP", "SHA1", 30, 6, false, "Example", "alice", SECRET));
        // Returns the key as passed in; attach has already stored it in the inherited key field
        // for takeAway.
        until("the account read over USB", () -> onScreen().contains("alice"));
        return key;
    }

    @Test
    public void attachedKeyListsItsAccountsAndDetachingClearsThem() {
        openMain();
        // Codes are taken before and after attaching. If a 30-second boundary passes while
        // waiting, the list may show either one; the assertion message then lists every text on
        // screen.
        String before = totp();
        attachWithAccount(new StandInKey());
        String after = totp();
        List<String> shown = onScreen();
        assertTrue(shown.toString(), shown.contains("Example") && (shown.contains(before) || shown.contains(after)));

        takeAway();
        until("the list cleared", () -> !onScreen().contains("alice"));
    }

    @Test
    public void codeThatNeedsATouchWaitsForIt() {
        openMain();
        StandInKey key = attach(new StandInKey().withOtpAccount("TOTP", "SHA1", 30, 6, true, "Shop", "dora", SECRET));
        until("the account read over USB", () -> onScreen().contains("dora"));
        main.findViewById(R.id.ib_require_token).performClick();
        until("the touch prompt", () -> dialog() != null
                && texts(dialog().getWindow().getDecorView()).contains("Touch the button on your key"));
        // Taken just before the touch and compared with a fresh totp() inside the poll, so a step
        // boundary during the wait does not fail the test.
        String before = totp();
        key.touch();
        until("the code", () -> dialog() == null && (onScreen().contains(before) || onScreen().contains(totp())));
    }

    /** Whether the key in the USB port shows its keyboard interface. */
    private boolean keyboardShown() {
        UsbManager usb = (UsbManager) main.getSystemService(Context.USB_SERVICE);
        // Returns true on the first interface with protocol 1 on any attached device, and false
        // when there are no devices or no such interface.
        for (UsbDevice device : usb.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceProtocol() == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void hidKeyboardRowTurnsTheKeyboardOff() {
        openMain();
        StandInKey key = attachWithAccount(new StandInKey());
        assertTrue(keyboardShown());
        ActivityController<SettingsActivity> settings = startSettings();
        View row = settings.get().findViewById(R.id.ll_hid_keyboard);
        assertTrue(row.isEnabled());
        row.performClick();
        dialog().findViewById(R.id.btn_apply).performClick();
        // The success of this change is reported as a toast, not a dialog.
        until("Success", () -> "Success".equals(ShadowToast.getTextOfLatestToast()));

        takeAway();
        // The check comes after unplugging and plugging back in, so it sees the interfaces the key
        // reports on its next attach.
        attach(key);
        assertFalse(keyboardShown());
        settings.pause().stop().destroy();
    }

    @Test
    public void hidKeyboardRowStaysDisabledOverNfc() {
        openMain();
        tap(new StandInKey().withOtpAccount("TOTP", "SHA1", 30, 6, false, "Example", "alice", SECRET));
        until("the account read over NFC", () -> onScreen().contains("alice"));
        ActivityController<SettingsActivity> settings = startSettings();
        // Over NFC the keyboard row is disabled, while over USB it was enabled.
        assertFalse(settings.get().findViewById(R.id.ll_hid_keyboard).isEnabled());
        settings.pause().stop().destroy();
    }

    @Test
    public void resetFidoAsksToReinsertTheKeyAndResetsOnReattach() {
        openMain();
        StandInKey key = attachWithAccount(new StandInKey().withPin("1234"));
        // the key takes a reset only in its first seconds after power-up
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        ActivityController<SettingsActivity> settings = startSettings();
        // The Settings window is captured once, so the poll reads the prompt from Settings and not
        // from the main screen behind it.
        View screen = settings.get().getWindow().getDecorView();
        settings.get().findViewById(R.id.ll_reset_fido).performClick();
        dialog().findViewById(R.id.btn_reset_fido).performClick();
        until("the reinsert prompt", () -> texts(screen).contains(main.getString(R.string.wait_for_reinsert_and_tap)));

        takeAway();
        attach(key);
        // After the key is plugged back in, the pending reset runs and ends in a success dialog.
        until("the reset done", () -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains("Success"));
        settings.pause().stop().destroy();
    }
}
