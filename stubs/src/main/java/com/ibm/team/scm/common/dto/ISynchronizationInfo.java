// Stand-in for the host: a builder of synchronization times.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.SynchronizationInfo;

public interface ISynchronizationInfo {

    Factory FACTORY = new Factory();

    /** Records the time for the workspace and component, replacing any earlier time for them. */
    void addConfigurationTime(IWorkspaceHandle workspace, IComponentHandle component, ISyncTime time);

    ISynchronizationTimes[] getSyncTimes();

    final class Factory {

        private Factory() {
        }

        public ISynchronizationInfo newInstance() {
            return new SynchronizationInfo();
        }

        /** Starts from the given times. */
        public ISynchronizationInfo newInstance(ISynchronizationTimes[] syncTimes) {
            SynchronizationInfo info = new SynchronizationInfo();
            info.addAll(syncTimes);
            return info;
        }
    }
}
