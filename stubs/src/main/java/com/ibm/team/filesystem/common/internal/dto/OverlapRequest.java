// Stand-in for the host: a group of shared items of one component in a workspace, to check for overlaps.
package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

public class OverlapRequest {

    private final List<IVersionableHandle> group = new ArrayList<IVersionableHandle>();
    private IWorkspaceHandle context;
    private IComponentHandle component;

    public IWorkspaceHandle getContext() {
        return context;
    }

    public void setContext(IWorkspaceHandle context) {
        this.context = context;
    }

    public IComponentHandle getComponent() {
        return component;
    }

    public void setComponent(IComponentHandle component) {
        this.component = component;
    }

    /** The shared items (live list). */
    public List<IVersionableHandle> getGroup() {
        return group;
    }
}
