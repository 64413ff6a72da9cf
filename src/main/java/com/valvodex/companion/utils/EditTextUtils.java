/*
 * Debounces edits to an EditText: the added watcher replaces one pending callback on every text
 * change, so the listener gets the text only after typing has paused for the given delay. The
 * Handler is created on the calling thread, which must have a Looper, and the listener runs on
 * that thread.
 */
package com.valvodex.companion.utils;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class EditTextUtils {

    public static void onTextChangedWithDelay(EditText editText, final long delayMillis, final OnTextChangedListener listener) {
        final Handler handler = new Handler();
        // A one-element array lets the anonymous watcher swap the pending Runnable, since captured
        // locals must be effectively final.
        final Runnable[] runnable = {null};
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Remove the previous Runnable, if any, so we only fire one
                if (runnable[0] != null) {
                    handler.removeCallbacks(runnable[0]);
                }

                // Create a new Runnable to be executed after the delay
                runnable[0] = new Runnable() {
                    @Override
                    public void run() {
                        // The text is read when the callback runs, not when the change happened.
                        listener.onTextChanged(s.toString());
                    }
                };

                handler.postDelayed(runnable[0], delayMillis);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public interface OnTextChangedListener {
        void onTextChanged(String text);
    }
}
