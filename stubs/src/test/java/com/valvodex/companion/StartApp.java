/*
 * StartApp plays the phone for this project: there is no device here, so Robolectric hosts the
 * app. It is not a test of the app. Run it with `mvn -q test -Dtest=StartApp`: it starts the
 * manifest's MAIN/LAUNCHER activity, follows the activities that are started, walks onboarding
 * with Next, taps an empty stand-in key (StandInKey) on the main screen over NFC, switches the
 * main screen's three tabs, and for each screen prints its visible texts and writes a PNG of it
 * under target/screens/.
 */
package com.valvodex.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mividex.authenticatorsdk.standin.StandInKey;
import com.valvodex.companion.ui.main.MainActivity;
import com.valvodex.companion.ui.onboarding.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private final File screens = new File("target/screens");
    private int count;

    @Test
    public void start() throws Exception {
        screens.mkdirs();
        StandInKey.turnOnNfc(RuntimeEnvironment.getApplication());
        StandInKey key = new StandInKey();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0).get(0).activityInfo;
        intent.setClassName(pkg, launcher.name);
        while (intent != null) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            idle();
            if (activity instanceof OnboardingActivity) {
                for (int page = 1; !activity.isFinishing(); page++) {
                    show(activity, "onboarding page " + page);
                    activity.findViewById(R.id.iv_onboarding_next).performClick();
                    idle();
                }
            } else if (activity instanceof MainActivity) {
                show(activity, "main: OTP tab");
                key.tap();
                settle();
                show(activity, "main: OTP tab, key tapped");
                activity.findViewById(R.id.item3).performClick();
                idle();
                show(activity, "main: Passkeys tab");
                activity.findViewById(R.id.item4).performClick();
                idle();
                show(activity, "main: Fingerprints tab");
                key.takeAway();
                settle();
            } else if (!activity.isFinishing()) {
                show(activity, activity.getClass().getSimpleName());
            }
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                System.out.println("-> " + intent.getComponent().getShortClassName());
            }
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives the app's worker threads time to talk to the key, and runs what they post. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            idle();
        }
    }

    private void show(Activity activity, String title) throws Exception {
        count++;
        System.out.println("== " + count + ". " + title + " (" + activity.getClass().getSimpleName() + ")");
        print(activity.getWindow().getDecorView(), "   ");
        save(activity.getWindow().getDecorView(), title);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog:");
            print(dialog.getWindow().getDecorView(), "     ");
            save(dialog.getWindow().getDecorView(), title + " dialog");
        }
    }

    private void print(View root, String indent) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        for (String text : texts) {
            System.out.println(indent + text);
        }
    }

    private void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        // A page the pager keeps beside the current one is laid out but off screen.
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private void save(View root, String title) throws Exception {
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(screens, String.format("%02d-%s.png", count, title.replaceAll("[^A-Za-z0-9]+", "-")));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screen: " + file);
    }
}
