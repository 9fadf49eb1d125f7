// Stand-in for the host: asks what changed in a workspace since a known state.
package com.ibm.team.scm.common.internal.dto;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.scm.common.IWorkspaceHandle;

public class WorkspaceRefreshParameter {

    private IWorkspaceHandle workspace;
    private final List<ComponentInfo> knownComponents = new ArrayList<ComponentInfo>();

    public IWorkspaceHandle getWorkspace() {
        return workspace;
    }

    public void setWorkspace(IWorkspaceHandle workspace) {
        this.workspace = workspace;
    }

    /** The live list of components with the configuration states already known; empty for a first refresh. */
    public List<ComponentInfo> getKnownComponents() {
        return knownComponents;
    }
}
