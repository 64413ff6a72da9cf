/*
 * Follows one OTP account from a QR code to the main list. The test opens the add sheet and picks
 * the scan option. Robolectric only records started activities, so the test builds the scanner
 * from the recorded intent, gives it a surface and feeds it preview frames. The first frame is
 * blank and must not end the scan; the second is drawn from URI by frame. The scanner's result
 * goes back to the main screen, which starts the add screen prefilled from the URI. Saving there
 * and returning its result puts the account in the list with a code the key computed.
 */
package com.valvodex.companion.ui.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mividex.esqrscanner.QRScannerActivity;
import com.valvodex.companion.R;
import com.mividex.authenticatorsdk.standin.StandInKey;
import com.valvodex.companion.ui.AddAccountActivity;
import com.valvodex.companion.ui.OnMainScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class AddFromQrTest extends OnMainScreen {
    /**
     * The otpauth text the QR frame carries. Its issuer, account, type, algorithm and digits are
     * what the add screen's fields are checked against, and its counter is 0.
     */
    private static final String URI = "otpauth://hotp/Example:alice@example.com?secret=JBFHX9CSUMMI2IFV&issuer=Example&algorithm=SHA256&digits=8&counter=0&image=https://example.com/logo.png";

    @Test
    public void scannedQrPrefillsTheAddScreenAndTheAccountIsListed() throws Exception {
        // Camera permission is granted before the scan is chosen, so the camera the scanner needs
        // is allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openMain();
        tap(new StandInKey());
        main.findViewById(R.id.iv_add).performClick();
        idle();
        // The options sheet is found by its OTPOptions tag; option 1 is the one that starts the
        // scanner, as the next assertion checks.
        BottomSheetDialogFragment sheet = (BottomSheetDialogFragment) main.getSupportFragmentManager().findFragmentByTag("OTPOptions");
        sheet.requireDialog().findViewById(R.id.btn_option_1).performClick();
        idle();

        // getNextStartedActivity takes the intent off Robolectric's list, so it can be read only
        // once; the test then builds and sets up the scanner itself.
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(QRScannerActivity.class.getName(), scan.getComponent().getClassName());
        Activity scanner = Robolectric.buildActivity(QRScannerActivity.class, scan).setup().get();
        SurfaceView preview = find(scanner.getWindow().getDecorView(), SurfaceView.class);
        // Calls surfaceCreated on every callback registered with the preview's fake holder, so the
        // scanner acts as if its preview surface were ready.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        ((QRScannerActivity) scanner).onPreviewFrame(new byte[640 * 480 * 3 / 2], null);
        // An all-zero 640x480 NV21 buffer of 460800 bytes carries no QR code, so the scanner must
        // still be running.
        assertFalse(scanner.isFinishing());
        ((QRScannerActivity) scanner).onPreviewFrame(frame(URI, 640, 480), null);
        // The decoded frame gives the scanner result code 1811. The next line hands that code to
        // the main screen, with the scan intent and the scanner's result data.
        assertEquals(1811, shadowOf(scanner).getResultCode());
        shadowOf(main).receiveResult(scan, 1811, shadowOf(scanner).getResultIntent());
        idle();

        // The main screen answers the scan by starting the add screen, and its intent is built
        // into an activity the same way as the scanner's.
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(AddAccountActivity.class.getName(), add.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(AddAccountActivity.class, add).setup().get();
        assertEquals("Example", field(screen, R.id.til_issuer));
        assertEquals("alice@example.com", field(screen, R.id.til_account));
        assertEquals("JBFHX9CSUMMI2IFV", field(screen, R.id.til_secret));
        assertEquals("HOTP", ((Button) screen.findViewById(R.id.btn_type)).getText().toString());
        assertEquals("SHA256", ((Button) screen.findViewById(R.id.btn_algorithm)).getText().toString());
        assertEquals("8", ((Button) screen.findViewById(R.id.btn_digits)).getText().toString());
        // The period picker is gone for an HOTP account.
        assertTrue(screen.findViewById(R.id.btn_period).getVisibility() == View.GONE);

        screen.findViewById(R.id.tv_save).performClick();
        // Waits for the save to finish the add screen, then passes its result code back to main
        // with no data.
        until("the account written", screen::isFinishing);
        shadowOf(main).receiveResult(add, shadowOf(screen).getResultCode(), null);
        settle();
        // subList(1, 5) picks the issuer, the brackets and the account out of the list's texts;
        // index 5 follows with the code.
        assertEquals(Arrays.asList("Example", "(", "alice@example.com", ")"),
                texts(main.findViewById(R.id.rv_accounts)).subList(1, 5));
        // HOTP at counter 0 of the secret, SHA256, 8 digits: the key holds what the code said.
        assertEquals("9602 3015", texts(main.findViewById(R.id.rv_accounts)).get(5));
    }

    /**
     * Text of the EditText inside the TextInputLayout with that id.
     */
    private static String field(Activity activity, int id) {
        return ((TextInputLayout) activity.findViewById(id)).getEditText().getText().toString();
    }

    /** An NV21 camera frame showing the QR code of the text, black on white. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // ZXing scales the code, with its quiet margin, to fit width by height; get(x, y) is true
        // on dark modules.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        // NV21 is a width*height luma plane followed by interleaved chroma at half that size: for
        // 640x480, 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // 128 is neutral chroma, so the frame is grey scale and only the luma plane below carries
        // the picture.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Dark modules get luma 0 and the rest get 255, giving black on white.
                nv21[y * width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return nv21;
    }

    /**
     * Depth-first search in child order. It returns the view itself first when it matches, and
     * null when nothing in the tree is of the type.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
