/*
 * Starts the companion app's activities under Robolectric and checks where a launch leads, that a
 * stored night mode is applied, how onboarding ends, and that the bottom tabs switch fragments.
 * SplashActivity chooses between onboarding and main from a flag in SharedPreferencesHelper.
 * Onboarding, once finished by next or skip, saves that flag as false and opens main. Robolectric
 * gives each test a new application with empty preferences, so each test sees a first start unless
 * it saves otherwise.
 */
package com.valvodex.companion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager2.widget.ViewPager2;

import com.valvodex.companion.R;
import com.valvodex.companion.ui.fingerprint.FingerPrintFragment;
import com.valvodex.companion.ui.main.MainActivity;
import com.valvodex.companion.ui.onboarding.OnboardingActivity;
import com.valvodex.companion.ui.otp.HomeFragment;
import com.valvodex.companion.ui.passkey.PassKeyFragment;
import com.valvodex.companion.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The splash must finish at once; the intent it started shows the caller where a launch goes.
     */
    private Intent launch() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * Wraps the current test application's preferences, the same store the activities read.
     */
    private SharedPreferencesHelper prefs() {
        return new SharedPreferencesHelper(RuntimeEnvironment.getApplication());
    }

    @Test
    public void firstStartShowsOnboardingLaterStartsShowMain() {
        assertEquals(OnboardingActivity.class.getName(), launch().getComponent().getClassName());
        // The saved flag is the only change between the two launches.
        prefs().saveShowOnboarding(false);
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void storedAppearanceIsAppliedAtStart() {
        prefs().saveThemeMode(AppCompatDelegate.MODE_NIGHT_YES);
        // onCreate is run again after saving, so the application's start-up reads the stored mode.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void nextThroughThreePagesEndsOnMain() {
        // Started with the intent the splash produced, as a real first launch would be.
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, launch()).setup().get();
        ViewPager2 pager = onboarding.findViewById(R.id.vp2_onboarding);
        View next = onboarding.findViewById(R.id.iv_onboarding_next);
        // The first two clicks move from page 0 to 1 and from 1 to 2; the third, on the last page,
        // ends onboarding.
        for (int page = 0; page < 3; page++) {
            assertEquals(page, pager.getCurrentItem());
            assertFalse(onboarding.isFinishing());
            next.performClick();
            // The click's effects are posted to the main looper, so it is drained before the next
            // page check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertOnboardingDone(onboarding);
    }

    @Test
    public void skipEndsOnMain() {
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, launch()).setup().get();
        // Skip ends onboarding from the first page with one click and no paging.
        onboarding.findViewById(R.id.tv_onboarding_skip).performClick();
        assertOnboardingDone(onboarding);
    }

    /**
     * Onboarding counts as done when the activity is finishing, main is the next activity, and the
     * show-onboarding flag reads false.
     */
    private void assertOnboardingDone(Activity onboarding) {
        assertTrue(onboarding.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs().getShowOnboarding());
    }

    @Test
    public void tabsSwitchBetweenAccountsPasskeysAndFingerprints() {
        // HomeFragment is the tab shown at start.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertShown(main, HomeFragment.class);
        main.findViewById(R.id.item3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(main, PassKeyFragment.class);
        main.findViewById(R.id.item4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(main, FingerPrintFragment.class);
        main.findViewById(R.id.item2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(main, HomeFragment.class);
    }

    /**
     * Every fragment in the manager must be visible exactly when its class is the expected one, so
     * a stray visible fragment also fails the check; the assertion message names the fragment.
     */
    private void assertShown(FragmentActivity activity, Class<?> shown) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            assertEquals(fragment.getClass().getSimpleName(), fragment.getClass() == shown, fragment.isVisible());
        }
    }
}
