// Stand-in for the host: what changed in a workspace since the state a refresh parameter knew.
package com.ibm.team.scm.common.internal.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

/**
 * The host fills the live lists: getComponents() holds the components added or whose configuration
 * state differs from the parameter's known ones (every component for a first refresh), and
 * getRemovedComponents() the known components that are gone.
 */
public class WorkspaceRefreshResult {

    private final WorkspaceRefreshParameter parameter;
    private final IWorkspaceHandle workspace;
    private final List<ComponentInfo> components = new ArrayList<ComponentInfo>();
    private final List<IComponentHandle> removedComponents = new ArrayList<IComponentHandle>();

    /** workspace is a handle on the workspace's current state. */
    public WorkspaceRefreshResult(WorkspaceRefreshParameter parameter, IWorkspaceHandle workspace) {
        this.parameter = parameter;
        this.workspace = workspace;
    }

    public IWorkspaceHandle getWorkspace() {
        return workspace;
    }

    public List<ComponentInfo> getComponents() {
        return components;
    }

    public List<IComponentHandle> getRemovedComponents() {
        return removedComponents;
    }

    /** A parameter that asks for what changes after this result. */
    public WorkspaceRefreshParameter createRefreshParameter() {
        Map<UUID, ComponentInfo> known = new LinkedHashMap<UUID, ComponentInfo>();
        for (ComponentInfo info : parameter.getKnownComponents())
            known.put(info.getComponent().getItemId(), info);
        for (IComponentHandle removed : removedComponents)
            known.remove(removed.getItemId());
        for (ComponentInfo info : components)
            known.put(info.getComponent().getItemId(), info);
        WorkspaceRefreshParameter next = new WorkspaceRefreshParameter();
        next.setWorkspace(workspace);
        next.getKnownComponents().addAll(known.values());
        return next;
    }
}
