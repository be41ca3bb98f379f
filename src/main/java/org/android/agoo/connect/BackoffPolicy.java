/*
 * Supplies the delay lengths, in milliseconds, for connection timers, choosing between paired
 * constants by a fast flag fixed at construction. Some getters return a constant as is.
 * getPingDelay, getRetryDelay, getWaitDelay and getFastRetryDelay instead pass their constant,
 * with the stored configKey, through DelayUtils.adjustDelay, so their result can differ from the
 * constant. Of the delay getters, only getFixedDelay ignores the flag.
 */
package org.android.agoo.connect;

import java.util.concurrent.TimeUnit;

import org.android.agoo.util.DelayUtils;

class BackoffPolicy {
    private static final long longDelayBase = TimeUnit.SECONDS.toMillis(300);
    private static final long shortDelayBase = TimeUnit.SECONDS.toMillis(20);
    private static final long pingDelayBase = TimeUnit.SECONDS.toMillis(30);
    private static final long pingDelayFast = TimeUnit.SECONDS.toMillis(5);
    private static final long retryDelayNormal = TimeUnit.SECONDS.toMillis(10);
    private static final long retryDelayFast = TimeUnit.SECONDS.toMillis(5);
    private static final long longDelayAlt = TimeUnit.SECONDS.toMillis(300);
    private static final long shortDelayAlt = TimeUnit.SECONDS.toMillis(20);
    private static final long idleDelay = TimeUnit.SECONDS.toMillis(1800L);//30*60
    private static final long idleDelayFast = TimeUnit.SECONDS.toMillis(120);//2*60
    private static final long waitDelayNormal = TimeUnit.SECONDS.toMillis(15);
    private static final long waitDelayFast = TimeUnit.SECONDS.toMillis(5);
    private static final long waitDelayAlt = TimeUnit.SECONDS.toMillis(20);
    private static final long pingWaitFast = TimeUnit.SECONDS.toMillis(5);
    private static final long capDelayFast = TimeUnit.SECONDS.toMillis(5);
    private static final long capDelayNormal = TimeUnit.SECONDS.toMillis(40);
    private static final long fixedDelay = TimeUnit.SECONDS.toMillis(60);
    /**
     * Handed unchanged to DelayUtils.adjustDelay on each adjusted delay and read nowhere else.
     */
    private String configKey;
    /**
     * Set once by the constructor; true selects the shorter constant in every flag-dependent
     * getter, for example 5 s instead of 40 s for the cap delay.
     */
    private boolean fastMode = false;

    BackoffPolicy(boolean fast, String configKey) {
        this.fastMode = fast;
        this.configKey = configKey;
    }

    long getBaseDelay() {
        if (this.fastMode) {
            return shortDelayBase;
        }
        return longDelayBase;
    }

    long getShortDelay() {
        if (this.fastMode) {
            return retryDelayFast;//5 s
        }
        return retryDelayNormal;//10s
    }

    /**
     * Example: in fast mode shortDelayAlt, 20000 ms, goes to adjustDelay; otherwise longDelayAlt,
     * 300000 ms.
     */
    long getPingDelay() {
        if (this.fastMode) {
            return toAdjustedMillis(shortDelayAlt);
        }
        return toAdjustedMillis(longDelayAlt);
    }

    long getRetryDelay() {
        if (this.fastMode) {
            return toAdjustedMillis(waitDelayFast);
        }
        return toAdjustedMillis(waitDelayNormal);
    }

    long getWaitDelay() {
        if (this.fastMode) {
            return toAdjustedMillis(pingWaitFast);
        }
        return toAdjustedMillis(waitDelayAlt);
    }

    long getFastRetryDelay() {
        if (this.fastMode) {
            return toAdjustedMillis(pingDelayFast);
        }
        return toAdjustedMillis(pingDelayBase);
    }

    /**
     * Shared by the four adjusted getters, so per-key tuning of delays happens in DelayUtils
     * rather than in each getter.
     */
    long toAdjustedMillis(long millis) {
        return DelayUtils.adjustDelay(millis, this.configKey);
    }

    public long getCapDelay() {
        if (this.fastMode) {
            return capDelayFast;
        }
        return capDelayNormal;
    }

    /**
     * Starts from the same 20 s or 300 s constants as getPingDelay but skips the adjustDelay step.
     */
    long getRetryCap() {
        if (this.fastMode) {
            return shortDelayAlt;
        }
        return longDelayAlt;
    }

    /**
     * Fast mode gives 120000 ms and normal mode gives 1800000 ms.
     */
    long getIdleDelay() {
        if (this.fastMode) {
            return idleDelayFast;
        }
        return idleDelay;
    }

    long getFixedDelay() {
        return fixedDelay;
    }
}
