package com.valvodex.companion.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mividex.authenticatorsdk.KeyOnPhone;
import com.mividex.authenticatorsdk.standin.StandInKey;
import com.valvodex.companion.R;
import com.valvodex.companion.ui.main.MainActivity;
import com.valvodex.companion.utils.SharedPreferencesHelper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Opens the main screen as the launcher does after onboarding, on a phone with NFC on, and lays
 * stand-in keys on the phone the way a user taps them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OnMainScreen {
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;
    protected StandInKey key;

    protected MainActivity openMain() {
        new SharedPreferencesHelper(RuntimeEnvironment.getApplication()).saveShowOnboarding(false);
        StandInKey.turnOnNfc(RuntimeEnvironment.getApplication());
        KeyOnPhone.forgetListeners();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        return main;
    }

    /** Opens the main screen on the tab with that id and taps the key there. */
    protected void tapOnTab(int tab, StandInKey key) {
        openMain();
        main.findViewById(tab).performClick();
        idle();
        tap(key);
    }

    /** Opens Settings from the main screen's icon. */
    protected ActivityController<SettingsActivity> startSettings() {
        main.findViewById(R.id.iv_settings).performClick();
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** Types the PIN into the dialog's PIN field and enters it. */
    protected static void enterPin(Dialog dialog, String pin) {
        ((EditText) dialog.findViewById(R.id.et_enter_pin)).setText(pin);
        dialog.findViewById(R.id.btn_enter_pin).performClick();
        settle();
    }

    /** Taps the key on the phone and lets the app read it. */
    protected StandInKey tap(StandInKey key) {
        this.key = key;
        key.tap();
        settle();
        return key;
    }

    /** Plugs the key into the phone's USB port and lets the app read it. */
    protected StandInKey attach(StandInKey key) {
        this.key = key;
        key.attach();
        settle();
        return key;
    }

    protected void takeAway() {
        key.takeAway();
        settle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives the app's worker threads time to talk to the key, and runs what they post. */
    protected static void settle() {
        for (int i = 0; i < 8; i++) {
            sleep();
            idle();
        }
    }

    /** Runs the app until what the user waits for is there, for at most five seconds. */
    protected static void until(String what, BooleanSupplier done) {
        for (int i = 0; i < 100; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            sleep();
        }
        fail("waited in vain for " + what);
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The dialog on top, or null when none shows. */
    protected static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts a user sees under the view, in order. */
    protected static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @After
    public void closeMain() {
        if (key != null) {
            key.takeAway();
            settle();
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }
}
