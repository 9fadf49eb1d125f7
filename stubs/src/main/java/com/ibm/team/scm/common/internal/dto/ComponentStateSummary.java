// Stand-in for the host: the state of one component in a workspace or baseline.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.ISyncTime;

public class ComponentStateSummary implements IComponentStateSummary {

    private IComponentHandle component;
    private long configurationState;
    private long changeHistoryState;

    public IComponentHandle getComponent() {
        return component;
    }

    public void setComponent(IComponentHandle component) {
        this.component = component;
    }

    /** The configuration state as a sync time. */
    public ISyncTime getConfigurationTime() {
        return new SyncTime(configurationState);
    }

    public void setConfigurationState(long configurationState) {
        this.configurationState = configurationState;
    }

    public long getChangeHistoryState() {
        return changeHistoryState;
    }

    public void setChangeHistoryState(long changeHistoryState) {
        this.changeHistoryState = changeHistoryState;
    }
}
