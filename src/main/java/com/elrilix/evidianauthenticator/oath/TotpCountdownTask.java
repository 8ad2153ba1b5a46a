package com.elrilix.evidianauthenticator.oath;

import android.os.Handler;
import android.os.Looper;

/**
 * Tells a listener, on the main thread, how long the current TOTP code stays valid, every
 * remainingTimeNotificationPeriodMillis, and when the counter moves to a new value.
 */
public class TotpCountdownTask implements Runnable {

    public interface Listener {
        /** Milliseconds until the next counter value, in (0, time step]. */
        void onTotpCountdown(long millisRemaining);

        /** The counter has a new value (also called on the first tick), so codes must be redone. */
        void onTotpCounterValueChanged();
    }

    private final TotpCounter mCounter;
    private final TotpClock mClock;
    private final long mPeriodMillis;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Listener mListener;
    private long mLastValue = Long.MIN_VALUE;
    private boolean mStopped;

    public TotpCountdownTask(TotpCounter counter, TotpClock clock, long remainingTimeNotificationPeriodMillis) {
        mCounter = counter;
        mClock = clock;
        mPeriodMillis = remainingTimeNotificationPeriodMillis;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /** Notifies the listener at once, then every period until stop(). */
    public void startAndNotifyListener() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run();
        } else {
            mHandler.post(this);
        }
    }

    /** No callback is made after this. */
    public void stop() {
        mStopped = true;
        mHandler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (mStopped) {
            return;
        }
        long now = mClock.currentTimeMillis();
        long value = mCounter.getValueAtTime(now / 1000);
        long stepMillis = mCounter.getTimeStep() * 1000;
        long millisRemaining = (value + 1) * stepMillis - now;
        if (value != mLastValue) {
            mLastValue = value;
            if (mListener != null) {
                mListener.onTotpCounterValueChanged();
            }
        }
        if (!mStopped && mListener != null) {
            mListener.onTotpCountdown(millisRemaining);
        }
        if (!mStopped) {
            mHandler.postDelayed(this, mPeriodMillis);
        }
    }
}
