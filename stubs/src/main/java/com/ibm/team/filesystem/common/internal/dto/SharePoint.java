// Stand-in for the host: a folder or file of a workspace's component shared into a copy file area at a relative path.
package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

public class SharePoint {

    private final List<String> relativePath = new ArrayList<String>();
    private IWorkspaceHandle context;
    private IComponentHandle component;
    private IVersionableHandle versionable;
    private String copyFileArea;

    public void setContext(IWorkspaceHandle context) {
        this.context = context;
    }

    public IComponentHandle getComponent() {
        return component;
    }

    public void setComponent(IComponentHandle component) {
        this.component = component;
    }

    /** The shared item; null for the component's root. */
    public IVersionableHandle getVersionable() {
        return versionable;
    }

    public void setVersionable(IVersionableHandle versionable) {
        this.versionable = versionable;
    }

    /** The copy file area (a local directory) the item is loaded into. */
    public String getCopyFileArea() {
        return copyFileArea;
    }

    public void setCopyFileArea(String copyFileArea) {
        this.copyFileArea = copyFileArea;
    }

    /** The path segments of the share inside the copy file area (live list). */
    public List<String> getRelativePath() {
        return relativePath;
    }
}
