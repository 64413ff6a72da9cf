/*
 * Drives the Passkeys tab of the main screen against a StandInKey that holds PIN 1234 and two
 * credentials, and checks what a user would see after each step. Most tests begin with listed(),
 * which opens the tab, taps the key and enters the PIN. Rows, the used count and dialogs are read
 * back from the views, and the tab's fragment and view model are found through the activity's
 * fragment manager. OnMainScreen's settle and until give worker threads time to talk to the key
 * before the main looper runs what they post, and its closeMain lifts the key and destroys the
 * activity after each test.
 */
package com.valvodex.companion.ui.passkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.mividex.authenticatorsdk.ESFIDOKeyImpl;
import com.mividex.authenticatorsdk.standin.StandInKey;
import com.valvodex.companion.R;
import com.valvodex.companion.ui.CredentialActivity;
import com.valvodex.companion.ui.OnMainScreen;
import com.valvodex.companion.ui.SettingsActivity;
import com.valvodex.companion.viewmodel.PassKeyViewModel;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PasskeysTabTest extends OnMainScreen {
    private static final String PIN = "1234";

    /**
     * Builds a new key on every call, so a deletion in one test cannot shrink the next test's
     * list.
     */
    private static StandInKey keyWithPasskeys() {
        return new StandInKey().withPin(PIN)
                .withCredential("example.com", new byte[]{1, 2}, "alice", "Alice")
                .withCredential("login.example.org", new byte[]{3}, "bob", "Bob");
    }

    /**
     * Expects the tap to bring up the PIN dialog; if none shows, dialog() returns null and
     * enterPin throws a NullPointerException.
     */
    private void listed() {
        tapOnTab(R.id.item3, keyWithPasskeys());
        enterPin(dialog(), PIN);
    }

    /**
     * Searches only the fragments attached right now, so it works only after openMain; throwing an
     * AssertionError makes a missing tab fail the test instead of returning null.
     */
    private View tab() {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PassKeyFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no Passkeys tab");
    }

    /**
     * For the same fragment, ViewModelProvider returns the one stored PassKeyViewModel, so
     * consecutive model() calls in a test share its state.
     */
    private PassKeyViewModel model() {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PassKeyFragment) {
                return new ViewModelProvider(fragment).get(PassKeyViewModel.class);
            }
        }
        throw new AssertionError("no Passkeys tab");
    }

    /** Rp id and "display name  (name)" of each row the list shows. */
    private List<String> rows() {
        RecyclerView list = main.findViewById(R.id.rv_credentials);
        List<String> rows = new ArrayList<>();
        // Checking isShown in the loop condition means a hidden list yields no rows even if it
        // still holds child views. Only children that are laid out are read, and both credentials
        // fit.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            for (int id : new int[]{R.id.tv_rp_id, R.id.tv_display_user_name}) {
                rows.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
            }
        }
        return rows;
    }

    private String used() {
        return ((TextView) main.findViewById(R.id.tv_passkey_used)).getText().toString();
    }

    private Activity openDetail(int row) {
        RecyclerView list = main.findViewById(R.id.rv_credentials);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
        // must be on screen.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
        // Takes the intent the click started. The test builds the activity from it itself because
        // Robolectric does not launch it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CredentialActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CredentialActivity.class, intent).setup().get();
    }

    private void search(String query) {
        EditText field = main.findViewById(R.id.et_search);
        field.requestFocus();
        field.setText(query);
        // Moves the main looper's clock 600 ms ahead, so work the field posts with a delay of up
        // to that long runs before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        settle();
    }

    @Test
    public void passkeysAreListedAfterThePin() {
        listed();
        // Each credential gives two entries: its rp id, then the display name, two spaces and the
        // name in brackets.
        assertEquals(Arrays.asList("example.com", "Alice  (alice)", "login.example.org", "Bob  (bob)"), rows());
        assertEquals("2/25 used", used());
    }

    @Test
    public void keyInfoDroppedForANewKeyIsNotNeededToListOrToAskForThePin() {
        tapOnTab(R.id.item3, keyWithPasskeys());
        // A key coming in drops the cached key info, as onFidoKeyInNFC and onFidoKeyInUSB do.
        model().resetForNewKey();
        model().enumCredentials(PIN, true);
        settle();
        assertEquals(Arrays.asList("example.com", "Alice  (alice)", "login.example.org", "Bob  (bob)"), rows());
        assertEquals("2/25 used", used());
        // After a second reset, asking to toggle always-UV with no PIN must still bring up the PIN
        // field.
        model().resetForNewKey();
        model().toggleAlwaysUv(null, true);
        settle();
        assertTrue(dialog().findViewById(R.id.et_enter_pin).isShown());
    }

    @Test
    public void wrongPinTellsTheRetriesLeftAndListsNothing() {
        tapOnTab(R.id.item3, keyWithPasskeys());
        enterPin(dialog(), "9999");
        assertEquals(Arrays.asList("Error", "Invalid PIN, retries:7", "OK"), texts(dialog().getWindow().getDecorView()));
        assertEquals(Collections.emptyList(), rows());
        // The used count must be absent from the whole tab, not only from its own view.
        assertFalse(texts(tab()).contains("2/25 used"));
    }

    @Test
    public void touchedFingerprintListsThePasskeysWithNoPin() throws Exception {
        openMain();
        SettingsActivity settings = startSettings().get();
        // Toggles fingerprint verification in Settings, then iv_home goes back to the main screen.
        settings.findViewById(R.id.tb_fp_verification).performClick();
        settings.findViewById(R.id.iv_home).performClick();
        main.findViewById(R.id.item3).performClick();
        idle();
        key = keyWithPasskeys().withFingerprint("Thumb");
        key.tap();
        // The screen takes each turn while the key is held still: a finger on a real key takes
        // longer than the stand-in, and the dialog shows while it waits.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(50);
            synchronized (key) {
                idle();
            }
        }
        assertEquals(Arrays.asList("Verify Fingerprint",
                "If fingerprint verification fails, disable it in Settings to fall back to PIN authentication"),
                texts(dialog().getWindow().getDecorView()));
        // The passkeys are listed even though no PIN was entered in this test.
        assertEquals(Arrays.asList("example.com", "Alice  (alice)", "login.example.org", "Bob  (bob)"), rows());
    }

    @Test
    public void rowOpensTheDetailWhereALongPressCopies() {
        listed();
        Activity detail = openDetail(0);
        List<String> seen = texts(detail.getWindow().getDecorView());
        assertTrue(seen.containsAll(Arrays.asList("example.com", "Alice", "alice", "0102")));
        TextView credentialId = detail.findViewById(R.id.tv_credential_id);
        // 32 hex digits, that is a 16-byte credential id.
        assertTrue(credentialId.getText().toString().matches("[0-9A-Fa-f]{32}"));
        detail.findViewById(R.id.tv_user_id).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        // The long press copies the user id bytes {1, 2} as the hex text "0102".
        assertEquals("0102", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        detail.findViewById(R.id.iv_credential_back).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void deletedPasskeyLeavesTheKeyAndTheList() throws Exception {
        listed();
        Activity detail = openDetail(0);
        detail.findViewById(R.id.iv_credential_delete).performClick();
        idle();
        enterPin(dialog(), PIN);
        until("the detail to close", detail::isFinishing);
        // Hands the detail's result to the main activity, as Android would when the detail
        // finishes, so the list can refresh.
        shadowOf(main).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        settle();
        assertEquals(Arrays.asList("login.example.org", "Bob  (bob)"), rows());
        assertEquals("1/25 used", used());
        // Asks the key itself through the SDK instance, not only the screen, so the deletion must
        // have reached the key.
        assertEquals(1, ESFIDOKeyImpl.getInstance().enumFidoCredentials(PIN).size());
    }

    @Test
    public void searchFiltersShowsIgnoredAndNoResultsAndCancelRestores() {
        listed();
        // "ALI" matches "Alice" regardless of case; the other credential is counted as ignored.
        search("ALI");
        assertEquals(Arrays.asList("example.com", "Alice  (alice)"), rows());
        assertEquals("1 ignored", ((TextView) main.findViewById(R.id.tv_passkey_used_ignored)).getText().toString());
        search("login");
        assertEquals(Arrays.asList("login.example.org", "Bob  (bob)"), rows());
        search("zzz");
        assertEquals(Collections.emptyList(), rows());
        // The query is shown inside curly quotes.
        assertEquals(Arrays.asList("No results for", "\u201czzz\u201d"), texts(tab().findViewById(R.id.ll_no_results)));
        main.findViewById(R.id.tv_cancel).performClick();
        settle();
        // Four entries are the two rows restored in full.
        assertEquals(4, rows().size());
    }

    @Test
    public void listEmptiesAfterTheAutoClearMinutesOverNfc() throws Exception {
        openMain();
        SettingsActivity settings = startSettings().get();
        // Clicks the minus button four times, as the counter runs from 5 down to 2.
        for (int minutes = 5; minutes > 1; minutes--) {
            settings.findViewById(R.id.btn_minus_time).performClick();
        }
        settings.findViewById(R.id.iv_home).performClick();
        main.findViewById(R.id.item3).performClick();
        idle();
        tap(keyWithPasskeys());
        enterPin(dialog(), PIN);
        takeAway();
        assertEquals(4, rows().size());
        // Polls for at most 140 × 500 ms = 70 seconds, running the main looper each time.
        for (int i = 0; i < 140 && !rows().isEmpty(); i++) {
            Thread.sleep(500);
            idle();
        }
        assertEquals(Collections.emptyList(), rows());
        // Once cleared, the tab shows only the prompt to tap or insert the key.
        assertEquals(Collections.singletonList("Please tap or insert your key"), texts(tab()));
    }
}
