package com.elrilix.evidianauthenticator.oath;

/**
 * TOTP time-step counter (RFC 6238, T0 = 0): the value at a time is the number of whole steps
 * since the Unix epoch.
 */
public class TotpCounter {

    private final long timeStep;

    public TotpCounter(long timeStepSeconds) {
        this.timeStep = timeStepSeconds;
    }

    /** Time step in seconds. */
    public long getTimeStep() {
        return timeStep;
    }

    /** Counter value at the given Unix time in seconds. */
    public long getValueAtTime(long timeSeconds) {
        return Math.floorDiv(timeSeconds, timeStep);
    }
}
