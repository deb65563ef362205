package com.zc.base.util;

import android.os.CountDownTimer;

/**
 * Countdown: onTick every interval until millisInFuture has passed, then onFinish; cancel stops it.
 */
public abstract class TimerUtil extends CountDownTimer {

    public TimerUtil(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }
}
