package org.jalrenor.common;

/**
 * Reads the clock.
 */
public final class ClockUtils {

    private ClockUtils() {
    }

    /**
     * @return the current time in epoch millis
     */
    public static long epochMillis() {
        // Wall-clock time, so it can jump backwards or forwards when the system clock is adjusted.
        return System.currentTimeMillis();
    }
}
