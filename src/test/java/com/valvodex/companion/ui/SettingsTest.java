package com.valvodex.companion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.ESFIDOKeyImpl;
import com.mividex.authenticatorsdk.standin.StandInKey;
import com.valvodex.companion.R;
import com.valvodex.companion.ui.main.MainActivity;
import com.valvodex.companion.utils.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

public class SettingsTest extends OnMainScreen {
    private static final String ACCOUNT = "alice@example.com";
    private static final String PIN = "Pin1xyz";
    /**
     * The intent the main screen fired to start Settings, kept so that leave can deliver the
     * result to that same request.
     */
    private Intent asked;
    /**
     * Non-null only while Settings is open. leave sets it to null, and closeSettings uses it to
     * decide whether anything is left to tear down.
     */
    private ActivityController<SettingsActivity> screen;
    private SettingsActivity settings;

    /** Keeps the reader-mode flags the app registers, which Robolectric's shadow forgets. */
    @Implements(NfcAdapter.class)
    public static class ReaderModeFlags extends ShadowNfcAdapter {
        /**
         * Holds the flags of the latest enableReaderMode call only. It is static, so it keeps its
         * value across app starts within a test unless a test sets it back to 0.
         */
        static int flags;

        @Implementation
        @Override
        protected void enableReaderMode(Activity activity, NfcAdapter.ReaderCallback callback, int flags, Bundle extras) {
            // Records the flags first, then forwards to the stock shadow so its own reader-mode
            // handling still runs.
            ReaderModeFlags.flags = flags;
            super.enableReaderMode(activity, callback, flags, extras);
        }
    }

    private static StandInKey keyWithAccount() {
        // One TOTP account with a 30-second period and 6 digits. The fifth argument is false here;
        // UsbKeyTest passes true for an account whose code waits for a touch.
        return new StandInKey().withOtpAccount("TOTP", "SHA1", 30, 6, false, "Example", ACCOUNT,
                "12345678901234567890".getBytes());
    }

    /** Opens Settings from the main screen's icon; the main screen goes to the background. */
    private void openSettings() {
        // Under Robolectric the click only records the started intent and creates no activity, so
        // the test builds SettingsActivity itself from that intent.
        main.findViewById(R.id.iv_settings).performClick();
        asked = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), asked.getComponent().getClassName());
        // The main screen is paused and stopped as it would be in the background. leave later
        // restarts and resumes it.
        controller.pause().stop();
        screen = Robolectric.buildActivity(SettingsActivity.class, asked).setup();
        settings = screen.get();
        idle();
    }

    /** Leaves Settings by the view with that id; the main screen comes back with the result. */
    private int leave(int id) {
        settings.findViewById(id).performClick();
        // Fails here if the clicked view does not finish Settings, before a result is read that
        // was never set.
        assertTrue(settings.isFinishing());
        int result = shadowOf(settings).getResultCode();
        // Settings is destroyed and screen is cleared, so closeSettings does not destroy it a
        // second time.
        screen.pause().stop().destroy();
        screen = null;
        controller.restart();
        // The result is delivered between restart and resume, the same order in which Android
        // calls onActivityResult before onResume. For example, hiding codes returns RESULT_OK,
        // while home with nothing changed returns RESULT_CANCELED.
        shadowOf(main).receiveResult(asked, result, null);
        controller.resume();
        // Lets any work the main screen starts in answer to the result finish before the caller
        // looks at the screen.
        settle();
        return result;
    }

    /** The app is started again: its stored settings are loaded and the main screen opens. */
    private void startAppAgain() {
        // The SharedPreferences written earlier in the test are still present, so rerunning
        // onCreate loads exactly what Settings saved.
        RuntimeEnvironment.getApplication().onCreate();
        startMain();
    }

    private void click(int id) {
        settings.findViewById(id).performClick();
        idle();
    }

    private boolean checked(int id) {
        return ((ToggleButton) settings.findViewById(id)).isChecked();
    }

    private List<String> onScreen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private List<String> inDialog() {
        Dialog dialog = dialog();
        // Fails with a clear message instead of a NullPointerException on the next line.
        assertNotNull("no dialog", dialog);
        return texts(dialog.getWindow().getDecorView());
    }

    private void waitForSuccess() {
        // Polls because resets and PIN work run on worker threads. The dialog is then dismissed so
        // that later dialog() calls see the next dialog and not this one.
        until("the success dialog", () -> dialog() != null && inDialog().contains("Operation Done"));
        dialog().dismiss();
        idle();
    }

    @After
    public void closeSettings() {
        // Only when a test ends with Settings open. The main screen was stopped by openSettings,
        // so it is restarted and resumed before the superclass's closeMain pauses, stops and
        // destroys it; JUnit runs this subclass @After first.
        if (screen != null) {
            screen.pause().stop().destroy();
            controller.restart().resume();
        }
    }

    @Test
    public void hideCodesHidesTheListAndIsKept() {
        openMain();
        tap(keyWithAccount());
        until("the account", () -> onScreen(main).contains(ACCOUNT));
        // While codes are visible, no text on the main screen contains an asterisk.
        assertFalse(onScreen(main).stream().anyMatch(t -> t.contains("*")));
        // The key is removed before Settings opens, so the masked list that follows comes from
        // data already read.
        takeAway();
        openSettings();
        click(R.id.tb_hide_codes);
        assertEquals(Activity.RESULT_OK, leave(R.id.iv_home));
        // A masked 6-digit code shows as two groups of three asterisks, matching the 3 + 3
        // grouping that totp in UsbKeyTest produces for real codes.
        assertTrue(onScreen(main).stream().anyMatch(t -> t.equals("*** ***")));

        startAppAgain();
        openSettings();
        assertTrue(checked(R.id.tb_hide_codes));
    }

    @Test
    public void nfcWarningAndCheckNfcDecideTheWarningAtStart() {
        openMain();
        // openMain turned NFC on; switching it off now means the next start sees a phone with NFC
        // disabled.
        shadowOf(NfcAdapter.getDefaultAdapter(main)).setEnabled(false);
        String warning = main.getString(R.string.warning_nfc_disable);
        // startMain is enough here because the warning is decided when the main screen starts.
        startMain();
        assertTrue(warns(warning));

        openSettings();
        // Turning the warning toggle off means no warning after a restart.
        click(R.id.tb_nfc_warning);
        leave(R.id.iv_home);
        startAppAgain();
        assertFalse(warns(warning));

        openSettings();
        assertFalse(checked(R.id.tb_nfc_warning));
        // With the warning back on but tb_cjech_nfc turned off, there is still no warning, so the
        // warning shows only when both toggles are on.
        click(R.id.tb_nfc_warning);
        click(R.id.tb_cjech_nfc);
        leave(R.id.iv_home);
        startAppAgain();
        assertFalse(warns(warning));
        openSettings();
        assertTrue(checked(R.id.tb_nfc_warning));
        assertFalse(checked(R.id.tb_cjech_nfc));
    }

    /** Starts the main screen anew, as the launcher does at a later start. */
    private void startMain() {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
    }

    /** Whether the started main screen shows the warning; the warning is then closed. */
    private boolean warns(String warning) {
        Dialog dialog = dialog();
        if (dialog == null) {
            return false;
        }
        boolean warns = inDialog().contains(warning);
        dialog.dismiss();
        idle();
        return warns;
    }

    @Test
    @Config(shadows = ReaderModeFlags.class)
    public void nfcSoundOffRegistersReaderModeWithoutSound() {
        openMain();
        // Masking with FLAG_READER_NO_PLATFORM_SOUNDS gives 0 while sound is on, whatever other
        // reader flags are set.
        assertEquals(0, ReaderModeFlags.flags & NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS);
        openSettings();
        click(R.id.tb_nfc_silence);
        // The change reaches the reader-mode registration at once, without leaving Settings.
        assertNotEquals(0, ReaderModeFlags.flags & NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS);
        leave(R.id.iv_home);

        // Zeroed so that the check after the restart can only pass if the new start registered the
        // flag itself.
        ReaderModeFlags.flags = 0;
        startAppAgain();
        assertNotEquals(0, ReaderModeFlags.flags & NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS);
    }

    @Test
    public void numericPinKeyboardMakesPinFieldsTakeDigits() {
        openMain();
        openSettings();
        click(R.id.tb_num_keyboard);
        leave(R.id.iv_home);
        startAppAgain();

        // item3 is the tab that lists passkeys, as the no-passkeys tip in the FIDO reset test
        // shows, and it asks for the PIN when a key with one is tapped.
        main.findViewById(R.id.item3).performClick();
        tap(new StandInKey().withPin(PIN));
        until("the PIN dialog", () -> dialog() != null);
        EditText pin = dialog().findViewById(R.id.et_enter_pin);
        // TYPE_MASK_CLASS keeps only the class bits, so variation flags such as password do not
        // affect the comparison.
        assertEquals(InputType.TYPE_CLASS_NUMBER, pin.getInputType() & InputType.TYPE_MASK_CLASS);
    }

    @Test
    public void fingerprintVerificationIsKept() {
        openMain();
        openSettings();
        click(R.id.tb_fp_verification);
        leave(R.id.iv_home);
        startAppAgain();
        openSettings();
        assertTrue(checked(R.id.tb_fp_verification));
    }

    @Test
    public void minutesStayWithinBoundsAndAreSaved() {
        openMain();
        openSettings();
        // 5 minutes is the starting value. Five minus clicks go 5, 4, 3, 2, 1 and then stay at 1,
        // so 1 is the lower bound.
        assertEquals("5 min", minutes());
        for (int i = 0; i < 5; i++) {
            click(R.id.btn_minus_time);
        }
        assertEquals("1 min", minutes());
        leave(R.id.iv_home);
        // Writes 998 straight to the stored preference instead of clicking 993 times. Two add
        // clicks then go 998, 999 and stay at 999, the upper bound.
        new SharedPreferencesHelper(main).setResetCachedTime(998);
        openSettings();
        click(R.id.btn_add_time);
        click(R.id.btn_add_time);
        assertEquals("999 min", minutes());
        leave(R.id.iv_home);
        startAppAgain();
        openSettings();
        assertEquals("999 min", minutes());
    }

    private String minutes() {
        return ((TextView) settings.findViewById(R.id.tv_time)).getText().toString();
    }

    @Test
    public void clearNowEmptiesTheListsReadOverNfc() {
        openMain();
        // The key holds both an OTP account and a passkey, so both lists get filled from one tap.
        tap(keyWithAccount().withPin(PIN).withCredential("example.com", new byte[]{1}, ACCOUNT, "Alice"));
        until("the account", () -> onScreen(main).contains(ACCOUNT));
        main.findViewById(R.id.item3).performClick();
        until("the PIN dialog", () -> dialog() != null);
        enterPin(dialog(), PIN);
        until("the passkey", () -> onScreen(main).contains("example.com"));
        takeAway();
        // The passkey still shows after the key is gone, so the list is kept in the app; Clear now
        // is what removes it.
        assertTrue(onScreen(main).contains("example.com"));

        openSettings();
        click(R.id.btn_clear_now);
        leave(R.id.iv_home);
        assertFalse(onScreen(main).contains("example.com"));
        // item2 is the OTP tab; its account list must be empty too.
        main.findViewById(R.id.item2).performClick();
        idle();
        assertFalse(onScreen(main).contains(ACCOUNT));
    }

    @Test
    public void appearanceIsSetNowAndAppliedAtNextStart() {
        openMain();
        openSettings();
        String[] labels = {"Light", "System", "Dark"};
        int[] modes = {AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_YES};
        // The rows are not in label order: option 2 is Light, option 1 is System and option 3 is
        // Dark, as the parallel arrays pair them.
        int[] rows = {R.id.ll_picker_option_2, R.id.ll_picker_option_1, R.id.ll_picker_option_3};
        for (int i = 0; i < 3; i++) {
            click(R.id.ll_change_theme);
            DialogFragment picker = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("ItemPickerBottomSheetDialog");
            picker.requireDialog().findViewById(rows[i]).performClick();
            picker.requireDialog().findViewById(R.id.btn_picker_close).performClick();
            idle();
            assertEquals(modes[i], AppCompatDelegate.getDefaultNightMode());
            assertEquals(labels[i], ((TextView) settings.findViewById(R.id.tv_change_theme)).getText().toString());
        }
        // Clears the in-memory mode, so the mode seen after the restart can only come from the
        // stored last choice, which is Dark.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        startAppAgain();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void appearancePickerKeepsItsChoiceWhenTheScreenTurns() {
        openMain();
        openSettings();
        click(R.id.ll_change_theme);
        DialogFragment picker = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("ItemPickerBottomSheetDialog");
        picker.requireDialog().findViewById(R.id.ll_picker_option_3).performClick();
        // recreate stands for a configuration change. The fragment manager restores the picker
        // under the same tag, so it has to be looked up again on the new activity.
        screen.recreate();
        settings = screen.get();
        idle();
        picker = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("ItemPickerBottomSheetDialog");
        assertTrue(texts(picker.requireDialog().getWindow().getDecorView()).contains("Appearance"));
        // The check mark on option 3 shows that the choice made before recreate, which was not yet
        // applied, survived it.
        assertTrue(picker.requireDialog().findViewById(R.id.iv_picker_option_3).isShown());
        picker.requireDialog().findViewById(R.id.btn_picker_close).performClick();
        idle();
    }

    @Test
    public void resetOtpOnATappedKeyAndOnTheNextTap() {
        openMain();
        StandInKey first = tap(keyWithAccount());
        until("the account", () -> onScreen(main).contains(ACCOUNT));
        openSettings();
        // With a key just tapped, the reset runs at once and ends in the success dialog.
        click(R.id.ll_reset_otp);
        dialog().findViewById(R.id.btn_reset_otp).performClick();
        waitForSuccess();
        takeAway();

        click(R.id.ll_reset_otp);
        dialog().findViewById(R.id.btn_reset_otp).performClick();
        idle();
        // With no key present, the second reset waits and shows wait_for_connection until the next
        // tap.
        assertTrue(onScreen(settings).contains(settings.getString(R.string.wait_for_connection)));
        StandInKey second = tap(keyWithAccount());
        waitForSuccess();
        leave(R.id.iv_home);
        takeAway();
        // Both keys now show no accounts, which proves each key was reset and not only the app's
        // list.
        for (StandInKey key : new StandInKey[]{first, second}) {
            tap(key);
            until("no accounts", () -> onScreen(main).contains(main.getString(R.string.tips_no_accounts)));
            takeAway();
        }
    }

    @Test
    public void resetOtpOnAnUntouchedKeyFailsAndTheAccountsStay() {
        openMain();
        openSettings();
        // touched(false) means the key never gets the touch the reset needs, so the reset fails.
        tap(keyWithAccount().touched(false));
        click(R.id.ll_reset_otp);
        dialog().findViewById(R.id.btn_reset_otp).performClick();
        until("the error", () -> dialog() != null && inDialog().contains("Failed to reset otp!"));
        // After the failure the row stays enabled, so the user can try again.
        assertTrue(settings.findViewById(R.id.ll_reset_otp).isEnabled());
        dialog().dismiss();
        leave(R.id.iv_home);
        until("the account", () -> onScreen(main).contains(ACCOUNT));
    }

    @Test
    public void resetFidoOutsideItsWindowRunsOnTheNextTap() throws ESException {
        openMain();
        StandInKey key = tap(new StandInKey().withPin(PIN).withCredential("example.com", new byte[]{1}, ACCOUNT, "Alice"));
        openSettings();
        // Moves the clock 11 seconds past power-up, outside the window in which the key takes a
        // reset, so the app asks for the key to be reinserted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        click(R.id.ll_reset_fido);
        dialog().findViewById(R.id.btn_reset_fido).performClick();
        until("the reinsert snackbar", () -> onScreen(settings).contains(settings.getString(R.string.wait_for_reinsert_and_tap)));
        takeAway();
        // Tapping the same key again counts as a fresh power-up, so the pending reset runs now.
        tap(key);
        waitForSuccess();
        leave(R.id.iv_home);

        main.findViewById(R.id.item3).performClick();
        until("no passkeys", () -> onScreen(main).contains(main.getString(R.string.tips_no_passkeys)));
        // After the FIDO reset the key has no PIN, so its clientPin option reads false.
        assertEquals(Boolean.FALSE, ESFIDOKeyImpl.getInstance().readFidoInfo().getOptions().get("clientPin"));
    }

    @Test
    public void alwaysUvAsksForThePinOrCreatesOneFirst() throws ESException {
        openMain();
        tap(new StandInKey());
        openSettings();
        click(R.id.ll_always_uv);
        // The key has no PIN, so turning alwaysUv on first opens the CreatePin form instead of a
        // PIN prompt.
        dialog().findViewById(R.id.tb_toggle).performClick();
        dialog().findViewById(R.id.btn_apply).performClick();
        settle();
        DialogFragment create = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("CreatePin");
        View form = create.requireView();
        assertTrue(texts(form).contains("Create PIN"));
        ((EditText) form.findViewById(R.id.et_enter_pin)).setText(PIN);
        ((EditText) form.findViewById(R.id.et_confirm_pin)).setText(PIN);
        form.findViewById(R.id.btn_save_pin).performClick();
        waitForSuccess();
        assertEquals(true, alwaysUvOnKey());

        click(R.id.ll_always_uv);
        // Applying without clicking the toggle turns alwaysUv off. Since the key now has a PIN,
        // the app asks for it first.
        dialog().findViewById(R.id.btn_apply).performClick();
        settle();
        enterPin(dialog(), PIN);
        waitForSuccess();
        assertEquals(false, alwaysUvOnKey());
    }

    @Test
    public void alwaysUvAskedWithNoKeyAsksForThePinOnTheNextTap() throws ESException {
        openMain();
        openSettings();
        click(R.id.ll_always_uv);
        dialog().findViewById(R.id.tb_toggle).performClick();
        dialog().findViewById(R.id.btn_apply).performClick();
        idle();
        assertTrue(onScreen(settings).contains(settings.getString(R.string.wait_for_connection)));
        tap(new StandInKey().withPin(PIN));
        // Waits for the PIN field specifically, because another dialog may show before the PIN
        // prompt.
        until("the PIN dialog", () -> dialog() != null && dialog().findViewById(R.id.et_enter_pin) != null);
        enterPin(dialog(), PIN);
        waitForSuccess();
        assertEquals(true, alwaysUvOnKey());
    }

    private static Object alwaysUvOnKey() throws ESException {
        // Returns the raw option value, so assertEquals(true, …) also fails when the key does not
        // report the option at all (null).
        return ESFIDOKeyImpl.getInstance().readFidoInfo().getOptions().get("alwaysUv");
    }

    @Test
    public void addAndHomeReturnToTheMainScreen() {
        openMain();
        openSettings();
        // The add icon returns RESULT_CODE_ADD_KEY, and the main screen answers by opening the
        // OTPOptions sheet.
        assertEquals(SettingsActivity.RESULT_CODE_ADD_KEY, leave(R.id.iv_add));
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("OTPOptions");
        assertTrue(inDialog().contains("Scan QR Code"));
        sheet.dismiss();
        idle();
        openSettings();
        // Home with nothing changed returns RESULT_CANCELED and leaves the main screen open with
        // no dialog.
        assertEquals(Activity.RESULT_CANCELED, leave(R.id.iv_home));
        assertNull(dialog());
        assertFalse(main.isFinishing());
    }
}
