package com.valvodex.companion.ui;

import static org.junit.Assert.assertTrue;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;
import com.mividex.authenticatorsdk.standin.StandInKey;
import com.valvodex.companion.R;

import org.junit.Test;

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

    private static String totp() throws Exception {
        String code = new TimeBasedOneTimePasswordGenerator(Duration.ofSeconds(30), 6)
                .generateOneTimePasswordString(new SecretKeySpec(SECRET, "HmacSHA1"), Instant.now());
        return code.substring(0, 3) + " " + code.substring(3);
    }

    @Test
    public void attachedKeyListsItsAccountsAndDetachingClearsThem() throws Exception {
        openMain();
        String before = totp();
        attach(new StandInKey().withOtpAccount("TOTP", "SHA1", 30, 6, false, "Example", "alice", SECRET));
        until("the account read over USB", () -> onScreen().contains("alice"));
        String after = totp();
        List<String> shown = onScreen();
        assertTrue(shown.toString(), shown.contains("Example") && (shown.contains(before) || shown.contains(after)));

        takeAway();
        until("the list cleared", () -> !onScreen().contains("alice"));
    }

    @Test
    public void codeThatNeedsATouchWaitsForIt() throws Exception {
        openMain();
        StandInKey key = attach(new StandInKey().withOtpAccount("TOTP", "SHA1", 30, 6, true, "Bank", "bob", SECRET));
        until("the account read over USB", () -> onScreen().contains("bob"));
        main.findViewById(R.id.ib_require_token).performClick();
        until("the touch prompt", () -> dialog() != null
                && texts(dialog().getWindow().getDecorView()).contains("Touch the button on your key"));
        key.touch();
        String before = totp();
        until("the code", () -> dialog() == null);
        String after = totp();
        List<String> shown = onScreen();
        assertTrue(shown.toString(), shown.contains(before) || shown.contains(after));
    }
}
