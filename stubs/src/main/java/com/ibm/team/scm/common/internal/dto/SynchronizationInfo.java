// Stand-in for the host: collects synchronization times, one per workspace and component.
package com.ibm.team.scm.common.internal.dto;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.team.scm.common.dto.ISynchronizationInfo;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;

public final class SynchronizationInfo implements ISynchronizationInfo {

    private final List<SynchronizationTimes> times = new ArrayList<SynchronizationTimes>();

    /** Adds each of the times (null adds nothing). */
    public void addAll(ISynchronizationTimes[] syncTimes) {
        if (syncTimes == null)
            return;
        for (ISynchronizationTimes t : syncTimes) {
            SynchronizationTimes s = (SynchronizationTimes) t;
            addConfigurationTime(s.getWorkspace(), s.getComponent(), s.getConfigurationTime());
        }
    }

    public void addConfigurationTime(IWorkspaceHandle workspace, IComponentHandle component, ISyncTime time) {
        times.removeIf(t -> t.getWorkspace().sameItemId(workspace) && t.getComponent().sameItemId(component));
        times.add(new SynchronizationTimes(workspace, component, time));
    }

    public ISynchronizationTimes[] getSyncTimes() {
        return times.toArray(new ISynchronizationTimes[times.size()]);
    }
}
