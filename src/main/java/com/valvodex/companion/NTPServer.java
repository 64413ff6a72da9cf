/*
 * Wraps TrueTime to get network-corrected time. init syncs with the NTP host on a single
 * background thread and reports success or failure to the listener; requestTime then reads the
 * corrected time on that same thread, so it queues behind any pending init. listenTimeChange ticks
 * on the Handler's thread, taking TrueTime.now() only once and then advancing a local Date by
 * interval seconds per tick. cancelTimeChangeListening stops the ticks and forgets that Date.
 */
package com.valvodex.companion;

import android.content.Context;
import android.os.Handler;

import com.instacart.library.truetime.TrueTime;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class NTPServer {

    private static final String NTP_HOST = "time.apple.com";

    private NTPListener mNTPListener;
    /**
     * One thread means init and requestTime tasks run strictly in the order they were submitted.
     */
    private Executor singleExecutor = Executors.newSingleThreadExecutor();

    /**
     * Bound to the looper of the thread that creates this object, which is where the time ticks
     * run.
     */
    private Handler mHandler = new Handler();
    private Date mDate;

    public void setNTPListener(NTPListener ntpListener) {
        mNTPListener = ntpListener;
    }

    public void init(final Context context) {
        singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    TrueTime.build()
                            .withSharedPreferencesCache(context.getApplicationContext())
                            .withConnectionTimeout(10 * 1000)
                            .withLoggingEnabled(true)
                            .withNtpHost(NTP_HOST)
                            .initialize();

                    // The listener is called on the executor thread, not on the Handler's thread.
                    if (mNTPListener != null) {
                        mNTPListener.onInitFinish(true);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mNTPListener != null) {
                        mNTPListener.onInitFinish(false);
                    }
                }
            }
        });
    }

    public void listenTimeChange(final int interval) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDate == null) {
                    mDate = TrueTime.now();
                }

                if (mNTPListener != null) {
                    mNTPListener.onTimeChange(mDate);
                }

                // For example, with interval 30 the next tick reports a Date 30000 ms later and is
                // posted 30 seconds from now.
                mDate = new Date(mDate.getTime() + interval * 1000);

                mHandler.postDelayed(this, interval * 1000);
            }
        });
    }

    public void cancelTimeChangeListening() {
        // A null token removes every pending callback on mHandler, which stops the tick loop;
        // clearing mDate makes the next listenTimeChange query TrueTime again.
        mHandler.removeCallbacksAndMessages(null);
        mDate = null;
    }

    public void requestTime() {
        // Without a listener there is nobody to receive the time, so no request is queued.
        if (mNTPListener == null) {
            return;
        }

        singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mNTPListener.onRequestTime(TrueTime.now());
            }
        });
    }

    public interface NTPListener {
        void onInitFinish(boolean isSuccess);

        void onTimeChange(Date date);

        void onRequestTime(Date date);
    }
}
