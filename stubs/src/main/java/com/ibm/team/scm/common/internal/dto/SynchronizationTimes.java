// Stand-in for the host: the configuration time a client has seen for one component of one workspace.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;

public final class SynchronizationTimes implements ISynchronizationTimes {

    private final IWorkspaceHandle workspace;
    private final IComponentHandle component;
    private final ISyncTime configurationTime;

    public SynchronizationTimes(IWorkspaceHandle workspace, IComponentHandle component, ISyncTime configurationTime) {
        this.workspace = workspace;
        this.component = component;
        this.configurationTime = configurationTime;
    }

    public IWorkspaceHandle getWorkspace() {
        return workspace;
    }

    public IComponentHandle getComponent() {
        return component;
    }

    public ISyncTime getConfigurationTime() {
        return configurationTime;
    }
}
