package com.valvodex.companion.ui.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.mividex.authenticatorsdk.ESFIDOKeyImpl;
import com.mividex.authenticatorsdk.fp.FingerPrintInfo;
import com.mividex.authenticatorsdk.standin.StandInKey;
import com.mividex.authenticatorsdk.util.BytesUtil;
import com.valvodex.companion.R;
import com.valvodex.companion.ui.OnMainScreen;
import com.valvodex.companion.viewmodel.FingerPrintViewModel;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A phone tall enough to show four rows. */
@Config(qualifiers = "w411dp-h891dp")
public class FingerprintsTabTest extends OnMainScreen {
    private static final String PIN = "2468";

    /** The Fingerprints tab with the key tapped on it. */
    /** The Fingerprints tab with the key tapped and its PIN given: two fingerprints listed. */
    private void listed() {
        // The two fingerprints are added in this order, and the tests expect the rows in the same
        // order.
        tapOnTab(R.id.item4, new StandInKey().withPin(PIN).withFingerprint("Right thumb").withFingerprint("Left index"));
        until("the PIN dialog", () -> dialog() != null);
        enterPin(dialog(), PIN);
        until("the list", () -> names().size() == 2);
    }

    private RecyclerView list() {
        return main.findViewById(R.id.rv_fp);
    }

    /** The names in the list's rows, as drawn on the next frame. */
    private List<String> names() {
        // Advancing one frame lets pending layout run, so the children reflect the adapter's
        // latest data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        List<String> names = new ArrayList<>();
        // Yields an empty list while the RecyclerView is hidden, which
        // listComesBackWhenTheKeyIsTappedAgain relies on once the key is gone.
        for (int i = 0; list().isShown() && i < list().getChildCount(); i++) {
            names.add(name(i));
        }
        return names;
    }

    private String name(int row) {
        return ((TextView) list().getChildAt(row).findViewById(R.id.tv_friendly_name)).getText().toString();
    }

    private String id(int row) {
        return ((TextView) list().getChildAt(row).findViewById(R.id.tv_fp_id)).getText().toString();
    }

    private FingerPrintViewModel model() {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FingerPrintFragment) {
                // With the fragment as owner, ViewModelProvider returns the instance the fragment
                // already uses, so calls made here act on the tab's own state.
                return new ViewModelProvider(fragment).get(FingerPrintViewModel.class);
            }
        }
        throw new AssertionError("no Fingerprints tab");
    }

    private List<String> onKey() throws Exception {
        List<String> names = new ArrayList<>();
        // Asks the key itself with the PIN, independent of what the list shows.
        for (FingerPrintInfo info : ESFIDOKeyImpl.getInstance().enumFingerPrints(PIN)) {
            names.add(info.getFriendlyName());
        }
        return names;
    }

    /** "+" on the main screen, then "Enroll" in the sheet it opens. */
    private void enroll() {
        main.findViewById(R.id.iv_add).performClick();
        idle();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("FingerPrintOptions"))
                .requireDialog().findViewById(R.id.btn_option_2).performClick();
        settle();
    }

    private void swipeLeft(int row) {
        View item = list().getChildAt(row);
        float y = item.getTop() + item.getHeight() / 2f;
        // The drag starts at 90% of the list's width. For a 1000 px list it starts at x = 900 and
        // moves left in ten 90 px steps, 20 ms apart, reaching 0.
        float x = list().getWidth() * 0.9f;
        long start = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            list().dispatchTouchEvent(MotionEvent.obtain(start, start + step * 20, MotionEvent.ACTION_MOVE, x - step * x / 10, y, 0));
        }
        // The finger lifts at 220 ms; the one-second idle after it lets the swipe animation finish
        // before the PIN dialog is looked for.
        list().dispatchTouchEvent(MotionEvent.obtain(start, start + 220, MotionEvent.ACTION_UP, 0, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
    }

    @Test
    public void listIsShownAfterThePin() throws Exception {
        listed();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            rows.add(name(i) + " " + id(i));
        }
        List<String> keys = new ArrayList<>();
        for (FingerPrintInfo info : ESFIDOKeyImpl.getInstance().enumFingerPrints(PIN)) {
            // Each row must show the key's name and its id as 0x followed by hex, in the key's
            // order.
            keys.add(info.getFriendlyName() + " 0x" + BytesUtil.bytesToHexString(info.getId()));
        }
        assertEquals(keys, rows);
        assertEquals(Arrays.asList("Right thumb", "Left index"), names());
    }

    @Test
    public void keyWithoutFingerprintReaderIsNotSupported() {
        tapOnTab(R.id.item4, new StandInKey().withPin(PIN).withoutFingerprintReader());
        until("a message", () -> dialog() != null);
        // A key without a fingerprint reader gets this message in place of the list.
        assertEquals("Fingerprint authentication is not supported on this device.\nOnly PIN-based authentication is available.",
                ((TextView) dialog().findViewById(R.id.tv_message)).getText().toString());
    }

    @Test
    public void enrolledFingerprintIsListedAndAnotherOffered() throws Exception {
        listed();
        enroll();
        Dialog enrolling = dialog();
        assertEquals("Step 4 of 4", ((TextView) enrolling.findViewById(R.id.tv_enroll_steps)).getText().toString());
        until("the new fingerprint", () -> names().size() == 3);
        // The default name follows the count already on the key: with two it is FingerPrint02, and
        // in enrollBeforeAnyPinAsksForIt one gives FingerPrint01.
        assertEquals(Arrays.asList("Right thumb", "Left index", "FingerPrint02"), names());
        // Advancing 1.2 s lets the enrolling dialog close by itself, after which a dialog offering
        // btn_enroll_more is on top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertFalse(enrolling.isShowing());
        dialog().findViewById(R.id.btn_enroll_more).performClick();
        settle();
        until("one more", () -> names().size() == 4);
        assertEquals(Arrays.asList("Right thumb", "Left index", "FingerPrint02", "FingerPrint03"), onKey());
    }

    @Test
    public void enrollBeforeAnyPinAsksForIt() {
        tapOnTab(R.id.item4, new StandInKey().withPin(PIN).withFingerprint("Right thumb"));
        until("the PIN dialog", () -> dialog() != null);
        // The PIN dialog is closed without a PIN, so the later enrollment has to ask for it
        // itself.
        dialog().findViewById(R.id.iv_close).performClick();
        idle();
        enroll();
        Dialog pin = dialog();
        assertNotNull(pin.findViewById(R.id.et_enter_pin));
        enterPin(pin, PIN);
        until("the new fingerprint", () -> names().equals(Arrays.asList("Right thumb", "FingerPrint01")));
    }

    @Test
    public void closedEnrollmentStoresNothing() throws Exception {
        listed();
        // With touched(false), the key waits for a finger that never comes, so the enrollment
        // stays open.
        key.touched(false);
        enroll();
        // The key waits for a finger while the user closes the dialog; a finger laid later would
        // finish an enrollment that was not cancelled.
        Thread.sleep(1000);
        dialog().findViewById(R.id.iv_close_enroll).performClick();
        idle();
        // Touching only after the dialog is closed must not finish the enrollment; the key still
        // holds only the two fingerprints.
        key.touched(true);
        settle();
        assertEquals(Arrays.asList("Right thumb", "Left index"), onKey());
        assertEquals(Arrays.asList("Right thumb", "Left index"), names());
    }

    @Test
    public void renamedOnTheKeyAndInTheList() throws Exception {
        listed();
        list().getChildAt(1).findViewById(R.id.iv_edit).performClick();
        settle();
        Dialog rename = dialog();
        EditText name = rename.findViewById(R.id.et_enter_ext);
        // The rename field starts with the row's current name. enterPin then types the PIN into
        // the same dialog and submits it.
        assertEquals("Left index", name.getText().toString());
        name.setText("Left thumb");
        enterPin(rename, PIN);
        until("the new name", () -> names().equals(Arrays.asList("Right thumb", "Left thumb")));
        assertFalse(rename.isShowing());
        assertEquals(Arrays.asList("Right thumb", "Left thumb"), onKey());
    }

    @Test
    public void renameTellsItsListenerOnceThatItWorked() {
        listed();
        // Synchronized because the listener may be called from a worker thread. Exactly one true
        // must arrive.
        List<Boolean> told = Collections.synchronizedList(new ArrayList<>());
        model().renameFp(PIN, model().getFingerInfos().get(1), "Left thumb", true, told::add);
        until("the new name", () -> names().equals(Arrays.asList("Right thumb", "Left thumb")));
        assertEquals(Arrays.asList(true), told);
    }

    @Test
    public void deleteAndRenameAskedWhileTheKeyIsAwayEachTakeTheirOwnFingerprint() throws Exception {
        listed();
        List<FingerPrintInfo> infos = model().getFingerInfos();
        StandInKey tapped = key;
        takeAway();
        // Both requests are made while the key is away. Afterwards only "Left thumb" remains, so
        // the delete hit index 0 and the rename hit index 1.
        model().deleteFP(PIN, infos.get(0), true);
        model().renameFp(PIN, infos.get(1), "Left thumb", true, renamed -> {
        });
        // The key is tapped twice so that both pending requests get a chance to reach it.
        tap(tapped);
        takeAway();
        tap(tapped);
        assertEquals(Arrays.asList("Left thumb"), onKey());
    }

    @Test
    public void swipedRowIsDeletedAfterThePinAndComesBackWhenClosed() throws Exception {
        listed();
        swipeLeft(0);
        // Closing the PIN dialog cancels the delete and puts the swiped row back.
        dialog().findViewById(R.id.iv_close).performClick();
        settle();
        assertEquals(Arrays.asList("Right thumb", "Left index"), names());
        // Put back, the row takes a new swipe; one left swiped does not.
        swipeLeft(0);
        enterPin(dialog(), PIN);
        until("the row gone", () -> names().equals(Arrays.asList("Left index")));
        assertEquals(Arrays.asList("Left index"), onKey());
    }

    @Test
    public void searchFiltersByNameOrIdAndCancelRestores() {
        listed();
        String id = id(1);
        EditText search = main.findViewById(R.id.et_search);
        assertTrue(search.isShown());
        // The search is case-insensitive: "THUMB" matches "Right thumb" only.
        search.setText("THUMB");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Arrays.asList("Right thumb"), names());
        // The id without its 0x prefix, in lowercase, matches the row by id.
        search.setText(id.substring(2).toLowerCase());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Arrays.asList("Left index"), names());
        // Cancel clears the search and brings back both rows.
        main.findViewById(R.id.tv_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Arrays.asList("Right thumb", "Left index"), names());
    }

    @Test
    public void listComesBackWhenTheKeyIsTappedAgain() {
        listed();
        StandInKey tapped = key;
        takeAway();
        until("the list emptied", () -> names().isEmpty());
        // The tip sits next to the list in its parent view and shows tips_no_fingerprint while the
        // list is empty.
        assertEquals(main.getString(R.string.tips_no_fingerprint), ((TextView) ((View) list().getParent()).findViewById(R.id.tv_tips)).getText().toString());
        tap(tapped);
        // Tapping again asks for the PIN once more before the list comes back.
        until("the PIN dialog", () -> dialog() != null);
        enterPin(dialog(), PIN);
        until("the list", () -> names().equals(Arrays.asList("Right thumb", "Left index")));
    }
}
