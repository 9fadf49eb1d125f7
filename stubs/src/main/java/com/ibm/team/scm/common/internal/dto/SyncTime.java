// Stand-in for the host: a configuration time value.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.dto.ISyncTime;

public final class SyncTime implements ISyncTime {

    private final long value;

    public SyncTime(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    public long toSynchronizationTime() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SyncTime && ((SyncTime) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
