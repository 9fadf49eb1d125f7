// Stand-in for the host: the time of a configuration, as the synchronization times record it.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.internal.dto.SyncTime;

public interface ISyncTime {

    Factory FACTORY = new Factory();

    long toSynchronizationTime();

    final class Factory {

        /** A baseline's configuration never changes, so every baseline has the same fixed time. */
        private static final long BASELINE_CONFIGURATION_TIME = 0L;

        private Factory() {
        }

        /** The configuration time of the baseline (a SyncTime). */
        public ISyncTime getConfigTimeFor(IBaselineHandle baseline, IRepositoryProgressMonitor monitor) {
            return new SyncTime(BASELINE_CONFIGURATION_TIME);
        }
    }
}
