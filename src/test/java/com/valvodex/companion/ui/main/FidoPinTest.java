/*
 * Tests the FIDO PIN dialogs against a StandInKey: creating a PIN on a key that has none, changing
 * one after wrong old PINs, and the PIN prompt that a fingerprint swipe opens. Each test reaches
 * its dialog through the main screen. pinDialog finds the PIN dialog by its fragment tag, and save
 * fills and submits it, then settles before the test reads toasts or dialogs. Checks read a
 * dialog's visible texts in order, with the title first.
 */
package com.valvodex.companion.ui.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mividex.authenticatorsdk.ESFIDOKeyImpl;
import com.mividex.authenticatorsdk.standin.StandInKey;
import com.valvodex.companion.R;
import com.valvodex.companion.ui.OnMainScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

public class FidoPinTest extends OnMainScreen {

    /**
     * Taps the tab with the given key. It then runs the main looper's clock one second on, so the
     * dialog the tap opens is showing before pinDialog looks for it.
     */
    private void tapOnPasskeysTab(StandInKey key) {
        tapOnTab(R.id.item3, key);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private View pinDialog() {
        // Throws if no fragment under the ChangePinDialog tag has a dialog, so calling this also
        // checks that the dialog is up.
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ChangePinDialog");
        return fragment.requireDialog().getWindow().getDecorView();
    }

    private void save(String current, String pin, String confirm) {
        View dialog = pinDialog();
        // Passing null skips the current-PIN field, as the create dialog is filled without one.
        if (current != null) {
            ((EditText) dialog.findViewById(R.id.et_current_pin)).setText(current);
        }
        ((EditText) dialog.findViewById(R.id.et_enter_pin)).setText(pin);
        ((EditText) dialog.findViewById(R.id.et_confirm_pin)).setText(confirm);
        dialog.findViewById(R.id.btn_save_pin).performClick();
        // Settles so the save's toast or result dialog is in place before the caller asserts.
        settle();
    }

    @Test
    public void createPinChecksThePinThenSetsItOnTheKey() throws Exception {
        // The fresh key has no PIN, so the tab opens the dialog in create mode.
        tapOnPasskeysTab(new StandInKey());
        assertEquals(Arrays.asList("Create PIN", "Save"), texts(pinDialog()));
        // Each bad entry leaves the dialog open, so the same dialog takes the next attempt. Three
        // digits fail on length, 1234 fails the strength rule, and 2580 against 2581 fails the
        // match.
        save(null, "123", "123");
        assertEquals("The new PIN length must be greater than 4", ShadowToast.getTextOfLatestToast());
        save(null, "1234", "1234");
        assertEquals("Does not meet strength rule requirements", ShadowToast.getTextOfLatestToast());
        save(null, "2580", "2581");
        assertEquals("PIN does not match", ShadowToast.getTextOfLatestToast());
        save(null, "2580", "2580");
        // With the PIN set, listing the key's credentials with 2580 has to work; the new key holds
        // none, hence size 0.
        assertEquals(0, ESFIDOKeyImpl.getInstance().enumFidoCredentials("2580").size());
    }

    @Test
    public void changePinAfterWrongOldPinsSetsTheNewOneAndSaysSo() throws Exception {
        // The key already has PIN 1234, so the tab first asks for it, and entering it lets the
        // test reach tv_change_pin.
        tapOnPasskeysTab(new StandInKey().withPin("1234"));
        Dialog enter = dialog();
        ((EditText) enter.findViewById(R.id.et_enter_pin)).setText("1234");
        enter.findViewById(R.id.btn_enter_pin).performClick();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.tv_change_pin).performClick();
        idle();
        assertEquals(Arrays.asList("Change PIN", "Save"), texts(pinDialog()));
        // The loop makes two wrong old PINs in a row. The error dialog reports the retries left, 7
        // after the first and 6 after the second, so the count drops by one each time. OK closes
        // the dialog before the next save.
        for (int retries = 7; retries >= 6; retries--) {
            save("9999", "2580", "2580");
            assertEquals(Arrays.asList("Error", "Invalid PIN, retries:" + retries, "OK"),
                    texts(dialog().getWindow().getDecorView()));
            dialog().findViewById(R.id.btn_ok).performClick();
            idle();
        }
        // The right old PIN still works after the failures, and the new PIN then opens the key's
        // credentials.
        save("1234", "2580", "2580");
        assertEquals(Arrays.asList("Success", "Operation Done", "OK"), texts(dialog().getWindow().getDecorView()));
        assertEquals(0, ESFIDOKeyImpl.getInstance().enumFidoCredentials("2580").size());
    }

    @Test
    public void pinDialogShowsTheTitleItIsGiven() {
        // This test opens tab item4 and taps the key itself, instead of going through
        // tapOnPasskeysTab.
        openMain();
        main.findViewById(R.id.item4).performClick();
        idle();
        tap(new StandInKey().withPin("1234").withFingerprint("Thumb"));
        Dialog enter = dialog();
        assertEquals("Enter PIN", texts(enter.getWindow().getDecorView()).get(0));
        ((EditText) enter.findViewById(R.id.et_enter_pin)).setText("1234");
        enter.findViewById(R.id.btn_enter_pin).performClick();
        settle();
        // swipes the fingerprint's row to the left, which asks for the PIN to delete it
        RecyclerView list = main.findViewById(R.id.rv_fp);
        // The drag starts 10 px inside the row's right edge, halfway down. getY is the row's
        // offset in the list, which is the space the list's touch events use.
        View row = list.getChildAt(0);
        float x = row.getWidth() - 10;
        float y = row.getY() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten steps, 10 ms of looper time apart, each moving x/10 further left; the tenth step is
        // the lift at x = 0. For a 1000 px row: 990, 891, 792 and so on down to 0.
        for (int step = 1; step <= 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    step < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x - step * x / 10, y, 0));
        }
        // Lets the swipe finish and the confirm dialog come up before its title is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertEquals("Delete Fingerprint", texts(dialog().getWindow().getDecorView()).get(0));
    }
}
