/*
 * Drives the OTP tab end to end. Each test opens the main screen and taps a StandInKey, usually
 * one whose accounts key() builds, then reads the list back through helpers that find rows by
 * their issuer text. Adding goes through addScreen, which keeps the started intent in addIntent,
 * and added, which uses that intent to hand the add screen's result back; so added must follow
 * addScreen in the same test. Shown TOTP codes are checked against a generator run on SECRET,
 * which accepts the current or the previous period. Some tests pause the choreographer or hide
 * codes, both static state, which restoreSettings puts back after each test.
 */
package com.valvodex.companion.ui.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;
import com.google.android.material.textfield.TextInputLayout;
import com.mividex.authenticatorsdk.standin.StandInKey;
import com.valvodex.companion.MyApplication;
import com.valvodex.companion.R;
import com.valvodex.companion.ui.AddAccountActivity;
import com.valvodex.companion.ui.OnMainScreen;
import com.valvodex.companion.ui.SettingsActivity;
import com.valvodex.companion.utils.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

/** The OTP tab's jobs, run from the main screen with a stand-in key tapped over NFC. */
@Config(qualifiers = "w360dp-h800dp")
public class OtpTabTest extends OnMainScreen {
    /**
     * RFC 4226's test secret; its HOTP codes at counters 0 and 1 are 755224 and 287082. Accounts
     * whose codes come one at a time have names no other test uses: the SDK keeps such codes for
     * the next list with the same names.
     */
    private static final byte[] SECRET = "12345678901234567890".getBytes();

    /**
     * Each issuer becomes a 30 s, 6-digit SHA1 TOTP account that needs no touch, named by its
     * lower-cased issuer and sharing SECRET. For example, key("Zeta", "Alpha") gives Zeta/zeta and
     * Alpha/alpha, and callers can chain more withOtpAccount calls.
     */
    private static StandInKey key(String... issuers) {
        StandInKey key = new StandInKey();
        for (String issuer : issuers) {
            key.withOtpAccount("TOTP", "SHA1", 30, 6, false, issuer, issuer.toLowerCase(), SECRET);
        }
        return key;
    }

    @After
    public void restoreSettings() {
        // Both are static and outlive a test. A paused choreographer would freeze the next test's
        // frames, and isHideCodes, set through updateSettings, would keep its codes hidden.
        ShadowChoreographer.setPaused(false);
        MyApplication.isHideCodes = false;
    }

    @Test
    public void listShowsAccountsAtoZAndReadsThemAgainWhenThePeriodEnds() throws Exception {
        // Frames, and so the countdown rings, run only as Robolectric's clock moves on.
        ShadowChoreographer.setPaused(true);
        openMain();
        // key() gives Zeta and Alpha out of order. Mid is HOTP and Bank needs a touch, so neither
        // shows a code until asked.
        tap(key("Zeta", "Alpha")
                .withOtpAccount("HOTP", "SHA1", 0, 6, false, "Mid", "mo.list", SECRET)
                .withOtpAccount("TOTP", "SHA1", 30, 6, true, "Bank", "bob.list", SECRET));
        frames();
        assertEquals(Arrays.asList("Alpha", "Bank", "Mid", "Zeta"), issuers());
        // Four accounts against the 50 the footer counts.
        assertTrue(texts(main.getWindow().getDecorView()).contains("4/50 used"));
        assertTotp(code("Alpha"));
        assertEquals("*** ***", code("Bank"));
        assertEquals("*** ***", code("Mid"));
        // TOTP rows show the countdown ring; the HOTP row has none.
        assertEquals(View.VISIBLE, row("Alpha").findViewById(R.id.cs_timing).getVisibility());
        assertEquals(View.GONE, row("Mid").findViewById(R.id.cs_timing).getVisibility());

        // Beta is added to the key the test tapped, so only the next read of the list can show it.
        key.withOtpAccount("TOTP", "SHA1", 30, 6, false, "Beta", "beta", SECRET);
        // Idles one second at a time until Alpha's code dims, which marks the list being read
        // again at the period's end. 70 s covers more than two 30 s periods, so a rollover falls
        // inside.
        for (int s = 0; s < 70 && row("Alpha").findViewById(R.id.tv_code).getAlpha() == 1f; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Zeta's code is dimmed too, to 0.25, not only Alpha's.
        assertEquals(0.25f, row("Zeta").findViewById(R.id.tv_code).getAlpha(), 0f);
        frames();
        assertEquals(Arrays.asList("Alpha", "Bank", "Beta", "Mid", "Zeta"), issuers());
        assertTrue(texts(main.getWindow().getDecorView()).contains("5/50 used"));
        // Once the new list is in, the codes are back to full alpha and Beta sits in A-to-Z order.
        assertEquals(1f, row("Zeta").findViewById(R.id.tv_code).getAlpha(), 0f);
        assertTotp(code("Beta"));
    }

    @Test
    public void countdownRingMovesAsThePeriodRuns() {
        ShadowChoreographer.setPaused(true);
        openMain();
        tap(key("Alpha"));
        frames();
        // Reads the arc once frames have drawn it. assertNotEquals with a delta of 1 then requires
        // the two readings to be more than a degree apart.
        float before = arc(row("Alpha"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second later the arc is 12 degrees shorter, or full again if the period ended.
        assertNotEquals(before, arc(row("Alpha")), 1f);
    }

    /** The degrees of the ring's coloured arc, which runs from full to none over the period. */
    private static float arc(View row) {
        // The 100x100 bitmap is only a target for draw. Robolectric's shadow canvas records each
        // arc drawn, and index 1 is the second one.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        row.findViewById(R.id.cs_timing).draw(canvas);
        return shadowOf(canvas).getDrawnArc(1).sweepAngle;
    }

    @Test
    public void accountEnteredByHandIsWrittenToTheKey() throws Exception {
        openMain();
        tap(new StandInKey());
        Activity screen = addScreen();
        // Type option 2 hides the period button; option 1 brings the type back so that a period
        // can be picked.
        pick(screen, R.id.btn_type, R.id.ll_picker_option_2);
        assertFalse(screen.findViewById(R.id.btn_period).isShown());
        pick(screen, R.id.btn_type, R.id.ll_picker_option_1);
        // The test picks option 2 for algorithm, period and digits, and turns on a required touch.
        // The check at the end shows these give SHA256, 60 s and 8 digits.
        pick(screen, R.id.btn_algorithm, R.id.ll_picker_option_2);
        pick(screen, R.id.btn_period, R.id.ll_picker_option_2);
        pick(screen, R.id.btn_digits, R.id.ll_picker_option_2);
        screen.findViewById(R.id.tb_require_touch).performClick();
        type(screen, R.id.til_issuer, "Example");
        // Saving with an empty account stops at a field error.
        screen.findViewById(R.id.tv_save).performClick();
        assertEquals("Must not be empty!", error(screen, R.id.til_account));
        type(screen, R.id.til_account, "alice");
        type(screen, R.id.til_secret, "not base32!");
        // A secret outside Base32 is refused the same way, and the screen stays open.
        screen.findViewById(R.id.tv_save).performClick();
        assertEquals("Invalid format (Require Base32)", error(screen, R.id.til_secret));
        assertFalse(screen.isFinishing());

        type(screen, R.id.til_secret, "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ");
        screen.findViewById(R.id.tv_save).performClick();
        added(screen);
        assertEquals(Arrays.asList("Example"), issuers());
        // A touch-only account stays masked after adding; 8 digits mask as two groups of four.
        assertEquals("**** ****", code("Example"));
        // The code the key gives after a touch shows the algorithm, period and digits it holds.
        row("Example").findViewById(R.id.ib_require_token).performClick();
        settle();
        // Spaces are stripped before the code is looked up among the current and previous 60 s
        // codes.
        assertTrue(totp(60, 8, "HmacSHA256").contains(code("Example").replace(" ", "")));
    }

    @Test
    public void addSheetOpenWhenTheScreenTurnsLeavesTheAddJobWorking() {
        openMain();
        main.findViewById(R.id.iv_add).performClick();
        idle();
        // The activity is rebuilt while the options sheet is showing, so main must point at the
        // new instance. addScreen then has to find the restored sheet and start the add screen
        // from it.
        controller.recreate();
        main = controller.get();
        idle();
        addScreen();
    }

    @Test
    public void accountSavedWithNoKeyIsWrittenOnTheNextTap() throws Exception {
        openMain();
        // No key has been tapped yet, so the save cannot be written at once.
        Activity screen = addScreen();
        type(screen, R.id.til_account, "alice");
        type(screen, R.id.til_secret, "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ");
        screen.findViewById(R.id.tv_save).performClick();
        idle();
        // The add screen asks for the key and disables save until one comes.
        assertTrue(texts(screen.getWindow().getDecorView()).contains("Please tap or insert your key"));
        assertFalse(screen.findViewById(R.id.tv_save).isEnabled());
        tap(new StandInKey());
        added(screen);
        // No issuer was typed, so the account is listed under an empty issuer and row("") finds
        // it.
        assertEquals(Arrays.asList(""), issuers());
        assertEquals("alice", ((TextView) row("").findViewById(R.id.tv_account)).getText().toString());
    }

    @Test
    public void swipeLeftDeletesAfterConfirmOnly() {
        openMain();
        tap(key("Alpha", "Beta"));
        swipe(row("Beta"), -1);
        // Closing the confirm dialog keeps the account.
        dialog().findViewById(R.id.iv_close).performClick();
        idle();
        assertEquals(Arrays.asList("Alpha", "Beta"), issuers());
        swipe(row("Beta"), -1);
        dialog().findViewById(R.id.btn_delete).performClick();
        settle();
        assertEquals(Arrays.asList("Alpha"), issuers());
        assertTrue(texts(main.getWindow().getDecorView()).contains("1/50 used"));
        // Reading the key anew shows the delete reached the key, not only the list.
        retap();
        assertEquals(Arrays.asList("Alpha"), issuers());
    }

    @Test
    public void hotpRefreshAndTouchCodesComeFromTheKey() throws Exception {
        openMain();
        tap(new StandInKey()
                .withOtpAccount("HOTP", "SHA1", 0, 6, false, "Mid", "mo.refresh", SECRET)
                .withOtpAccount("TOTP", "SHA1", 30, 6, true, "Bank", "bob.refresh", SECRET));
        // Each refresh asks the key for the next counter's code: first counter 0, then counter 1.
        row("Mid").findViewById(R.id.ib_refresh_hotp).performClick();
        settle();
        assertEquals("755 224", code("Mid"));
        // The refresh button hides after use, and the test waits for it to come back before
        // pressing it again.
        assertEquals(View.GONE, row("Mid").findViewById(R.id.ib_refresh_hotp).getVisibility());
        until("the refresh button back", () -> row("Mid").findViewById(R.id.ib_refresh_hotp).isShown());
        row("Mid").findViewById(R.id.ib_refresh_hotp).performClick();
        settle();
        assertEquals("287 082", code("Mid"));

        // A touch account's code comes from the key after the touch, and its ring then shows as on
        // any TOTP row.
        row("Bank").findViewById(R.id.ib_require_token).performClick();
        settle();
        assertTotp(code("Bank"));
        assertEquals(View.VISIBLE, row("Bank").findViewById(R.id.cs_timing).getVisibility());
    }

    @Test
    public void untouchedKeyGivesAnErrorAndNoCode() {
        openMain();
        // With touched(false) the refresh fails, so an error dialog shows and the mask stays.
        tap(new StandInKey().touched(false)
                .withOtpAccount("TOTP", "SHA1", 30, 6, true, "Bank", "bob.untouched", SECRET));
        row("Bank").findViewById(R.id.ib_require_token).performClick();
        settle();
        Dialog error = dialog();
        assertNotNull(error);
        assertTrue(texts(error.getWindow().getDecorView()).contains("Failed to refresh OTP token!"));
        assertEquals("*** ***", code("Bank"));
    }

    private void openWithHiddenCodesAndTapAlpha() {
        // The hide-code choice is saved and loaded into the app's settings before main opens, so
        // the list starts hidden.
        new SharedPreferencesHelper(RuntimeEnvironment.getApplication()).saveHideCodeState(true);
        MyApplication.updateSettings(RuntimeEnvironment.getApplication());
        openMain();
        tap(key("Alpha"));
    }

    @Test
    public void tapCopiesTheCodeAndHiddenCodesAreFirstRevealed() throws Exception {
        openWithHiddenCodesAndTapAlpha();
        assertEquals("*** ***", code("Alpha"));
        // The first tap only reveals the code; nothing is copied yet.
        row("Alpha").performClick();
        idle();
        assertTotp(code("Alpha"));
        assertNull(clipboard().getPrimaryClip());
        row("Alpha").performClick();
        idle();
        // The second tap copies the code without its grouping space.
        assertEquals(code("Alpha").replace(" ", ""), clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Code copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hiddenCodeIsRevealedAfterSettingsAreApplied() throws Exception {
        openWithHiddenCodesAndTapAlpha();
        // The settings screen's result after iv_add is handed back to main by hand. The OTPOptions
        // sheet that main then shows is dismissed so the row can be tapped.
        Activity settings = startSettings().get();
        settings.findViewById(R.id.iv_add).performClick();
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), null);
        idle();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("OTPOptions")).dismiss();
        idle();
        row("Alpha").performClick();
        idle();
        assertTotp(code("Alpha"));
    }

    @Test
    public void swipeRightStarsAFavouriteThatStaysOnTopAfterARestart() {
        openMain();
        tap(key("Alpha", "Bank", "Zeta"));
        // A right swipe stars Zeta and moves it above the A-to-Z rows.
        swipe(row("Zeta"), 1);
        assertEquals("Zeta set as favorite", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Zeta", "Alpha", "Bank"), issuers());
        assertTrue(row("Zeta").findViewById(R.id.iv_fav).isShown());

        // The key is taken away and the activity destroyed. A new main screen with the same key
        // still shows Zeta on top, so the favourite outlives the activity.
        takeAway();
        controller.pause().stop().destroy();
        openMain();
        tap(key);
        assertEquals(Arrays.asList("Zeta", "Alpha", "Bank"), issuers());
        assertTrue(row("Zeta").findViewById(R.id.iv_fav).isShown());
        swipe(row("Zeta"), 1);
        assertEquals("Zeta removed from favorites", ShadowToast.getTextOfLatestToast());
        assertFalse(row("Zeta").findViewById(R.id.iv_fav).isShown());
        // After unstarring, a fresh read puts Zeta back in its A-to-Z place.
        retap();
        assertEquals(Arrays.asList("Alpha", "Bank", "Zeta"), issuers());
    }

    @Test
    public void searchFiltersAndComesBackAfterAnotherTab() {
        openMain();
        tap(key("Alpha", "Bank", "Zeta"));
        EditText search = main.findViewById(R.id.et_search);
        search.requestFocus();
        // "AN" matches Bank only, so matching ignores case, and the other two rows are counted as
        // ignored. The 600 ms idle lets the filter run before the list is read.
        search.setText("AN");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Arrays.asList("Bank"), issuers());
        List<String> shown = texts(main.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("2 ignored"));
        // With no match, the empty view shows the query in curly quotes.
        search.setText("xyz");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(new ArrayList<String>(), issuers());
        assertTrue(texts(main.getWindow().getDecorView()).contains("\u201cxyz\u201d"));
        // Cancel clears the search and hides the no-results view.
        main.findViewById(R.id.tv_cancel).performClick();
        idle();
        assertEquals(Arrays.asList("Alpha", "Bank", "Zeta"), issuers());
        assertFalse(main.findViewById(R.id.ll_no_results).isShown());

        // With the key away, switching to another tab hides the search box. Coming back to the OTP
        // tab shows the box and the whole list again.
        takeAway();
        main.findViewById(R.id.item3).performClick();
        idle();
        assertFalse(main.findViewById(R.id.til_search).isShown());
        main.findViewById(R.id.item2).performClick();
        idle();
        assertTrue(main.findViewById(R.id.til_search).isShown());
        assertEquals(Arrays.asList("Alpha", "Bank", "Zeta"), issuers());
    }

    @Test
    public void deleteAskedWithNoKeyRunsOnTheNextTapAndCancelDropsARefresh() {
        openMain();
        tap(key("Alpha", "Beta").withOtpAccount("HOTP", "SHA1", 0, 6, false, "Mid", "mo.wait", SECRET));
        // The key is away before the delete, so confirming only holds the delete. The snackbar
        // asks for the key, and the next tap runs the delete.
        takeAway();
        swipe(row("Beta"), -1);
        dialog().findViewById(R.id.btn_delete).performClick();
        idle();
        assertEquals("Please tap or insert your key", snackbar());
        tap(key);
        assertNull(snackbar());
        assertEquals(Arrays.asList("Alpha", "Mid"), issuers());

        takeAway();
        // A refresh with no key also waits for one. The snackbar's action drops it, so the next
        // tap leaves Mid masked.
        row("Mid").findViewById(R.id.ib_refresh_hotp).performClick();
        idle();
        assertEquals("Please tap or insert your key", snackbar());
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertNull(snackbar());
        tap(key);
        assertEquals("*** ***", code("Mid"));
    }

    @Test
    public void nfcListStaysWhenTheKeyIsGoneAndClearsAfterTheSetMinutes() throws Exception {
        ShadowChoreographer.setPaused(true);
        openMain();
        // Main starts settings, and the test builds it here from the recorded intent. Four presses
        // of minus set the clear time to 1 minute.
        main.findViewById(R.id.iv_settings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        for (int i = 0; i < 4; i++) {
            settings.findViewById(R.id.btn_minus_time).performClick();
        }
        assertEquals("1 min", ((TextView) settings.findViewById(R.id.tv_time)).getText().toString());
        // The home button is pressed, and the settings result code goes back to main by hand.
        settings.findViewById(R.id.iv_home).performClick();
        shadowOf(main).receiveResult(intent, shadowOf(settings).getResultCode(), null);
        tap(key("Alpha"));
        frames();
        // With the key gone, the list stays shown until the time runs out.
        takeAway();
        assertEquals(Arrays.asList("Alpha"), issuers());
        // The list's clearing runs on a java.util.Timer, which counts real time.
        for (int i = 0; i < 140 && !issuers().isEmpty(); i++) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The search box fades out, and the fade ends on the app's clock.
        frames();
        assertEquals(new ArrayList<String>(), issuers());
        assertTrue(texts(main.getWindow().getDecorView()).contains("Please tap or insert your key"));
        assertFalse(main.findViewById(R.id.cl_account_info).isShown());
    }

    /**
     * Set by addScreen and read by added, so it always holds the intent of the add screen last
     * opened.
     */
    private Intent addIntent;

    /** "+" and then "Enter manually", which starts the add screen. */
    private Activity addScreen() {
        main.findViewById(R.id.iv_add).performClick();
        idle();
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("OTPOptions");
        sheet.requireDialog().findViewById(R.id.btn_option_2).performClick();
        idle();
        // Robolectric records the started add screen without running it, so the test checks its
        // class and builds the activity from the intent.
        addIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(AddAccountActivity.class.getName(), addIntent.getComponent().getClassName());
        return Robolectric.buildActivity(AddAccountActivity.class, addIntent).setup().get();
    }

    /** Waits until the add screen has written the account and hands its result to the main screen. */
    private void added(Activity screen) {
        // Save finishes the add screen once the account is written. Its result code, with no data,
        // then goes to main together with the intent that started it.
        until("the add screen done", screen::isFinishing);
        shadowOf(main).receiveResult(addIntent, shadowOf(screen).getResultCode(), null);
        settle();
        assertEquals("Account added", ShadowToast.getTextOfLatestToast());
    }

    private static void pick(Activity screen, int button, int option) {
        screen.findViewById(button).performClick();
        idle();
        // The picker lives in the add screen's own fragment manager, so the screen is cast to
        // FragmentActivity to reach it.
        DialogFragment picker = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentByTag("ItemPickerBottomSheetDialog");
        // The option is picked and then the sheet's close button is pressed, before the caller
        // checks the buttons.
        picker.requireDialog().findViewById(option).performClick();
        picker.requireDialog().findViewById(R.id.btn_picker_close).performClick();
        idle();
    }

    private static void type(Activity screen, int field, String text) {
        ((TextInputLayout) screen.findViewById(field)).getEditText().setText(text);
    }

    private static String error(Activity screen, int field) {
        CharSequence error = ((TextInputLayout) screen.findViewById(field)).getError();
        // null when the field shows no error.
        return error == null ? null : error.toString();
    }

    private RecyclerView list() {
        return main.findViewById(R.id.rv_accounts);
    }

    /** The issuers of the rows shown, top to bottom. */
    private List<String> issuers() {
        // Only rows the RecyclerView has laid out as children are read, so the screen size in
        // @Config limits how many can appear. Rows with no issuer view, or not shown, are skipped.
        List<String> issuers = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView issuer = list.getChildAt(i).findViewById(R.id.tv_issuer);
            if (issuer != null && list.getChildAt(i).isShown()) {
                issuers.add(issuer.getText().toString());
            }
        }
        return issuers;
    }

    private View row(String issuer) {
        RecyclerView list = list();
        // Unlike issuers, this matches a row even if it is not shown; the first child with that
        // exact issuer text wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(R.id.tv_issuer);
            if (shown != null && shown.getText().toString().equals(issuer)) {
                return list.getChildAt(i);
            }
        }
        // The failure lists the visible issuers to show what was there instead.
        throw new AssertionError("no row " + issuer + " in " + issuers());
    }

    private String code(String issuer) {
        // Returns the code as displayed, with its grouping space or mask.
        return ((TextView) row(issuer).findViewById(R.id.tv_code)).getText().toString();
    }

    /** Lifts the key and lays it on the phone again, so that the list is read from the key anew. */
    private void retap() {
        takeAway();
        tap(key);
    }

    private String snackbar() {
        TextView text = main.findViewById(com.google.android.material.R.id.snackbar_text);
        // null when there is no snackbar text view or it is hidden.
        return text != null && text.isShown() ? text.getText().toString() : null;
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /** A finger drags the row across most of the list's width, left (-1) or right (1). */
    private void swipe(View row, int direction) {
        RecyclerView list = list();
        // The event times are made up, 10 ms apart, without moving the clock. The idle at the end
        // runs the swipe's animation and any dialog it opens.
        long t = SystemClock.uptimeMillis();
        // Starts at the list's centre and moves width/25 per step, 0.4 of the width in all. On a
        // 1000 px list, a left swipe goes from 500 to 100.
        float x = list.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x + direction * i * list.getWidth() / 25f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP,
                x + direction * 10 * list.getWidth() / 25f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** With frames paused: gives the key's threads time and lets a few frames pass. */
    private static void frames() {
        // Eight rounds of settle and 50 ms of looper time, 400 ms in all.
        for (int i = 0; i < 8; i++) {
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The current code of the RFC secret, or the one before it if the period rolled over. */
    private static List<String> totp(int period, int digits, String algorithm) throws Exception {
        // Two candidates, because the period may roll over between the key's read and this check;
        // for period 30, they are now and 30 s before.
        TimeBasedOneTimePasswordGenerator generator = new TimeBasedOneTimePasswordGenerator(
                Duration.ofSeconds(period), digits, algorithm);
        SecretKeySpec secret = new SecretKeySpec(SECRET, algorithm);
        Instant now = Instant.now();
        return Arrays.asList(generator.generateOneTimePasswordString(secret, now),
                generator.generateOneTimePasswordString(secret, now.minusSeconds(period)));
    }

    private static void assertTotp(String shown) throws Exception {
        // The spaces of the shown grouping are stripped, and the shown text is the failure
        // message.
        assertTrue(shown, totp(30, 6, "HmacSHA1").contains(shown.replace(" ", "")));
    }
}
