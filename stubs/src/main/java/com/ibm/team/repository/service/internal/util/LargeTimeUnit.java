// Stand-in for the host: time units too long for java.util.concurrent.TimeUnit.
package com.ibm.team.repository.service.internal.util;

public enum LargeTimeUnit {
    /** A month of 30 days. */
    months(30L * 24 * 60 * 60 * 1000);

    private final long millis;

    LargeTimeUnit(long millis) {
        this.millis = millis;
    }

    /** The length of count units in milliseconds. */
    public long millis(long count) {
        return Math.multiplyExact(count, millis);
    }
}
