// Stand-in for the host: a reference to a configuration: a component in a workspace, or a baseline.
package com.ibm.team.scm.common.internal;

import java.util.Objects;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

/** Two handles are equal when they name the same workspace and component, or the same baseline. */
public final class ConfigurationHandle {

    private final IWorkspaceHandle workspace;
    private final IComponentHandle component;
    private final IBaselineHandle baseline;

    private ConfigurationHandle(IWorkspaceHandle workspace, IComponentHandle component, IBaselineHandle baseline) {
        this.workspace = workspace;
        this.component = component;
        this.baseline = baseline;
    }

    public static ConfigurationHandle forWorkspace(IWorkspaceHandle workspace, IComponentHandle component) {
        return new ConfigurationHandle(workspace, component, null);
    }

    public static ConfigurationHandle forBaseline(IBaselineHandle baseline) {
        return new ConfigurationHandle(null, null, baseline);
    }

    /** Null for a baseline. */
    public IWorkspaceHandle getWorkspace() {
        return workspace;
    }

    /** Null for a baseline. */
    public IComponentHandle getComponent() {
        return component;
    }

    /** Null for a workspace. */
    public IBaselineHandle getBaseline() {
        return baseline;
    }

    private static UUID id(IItemHandle handle) {
        return handle == null ? null : handle.getItemId();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConfigurationHandle))
            return false;
        ConfigurationHandle other = (ConfigurationHandle) o;
        return Objects.equals(id(workspace), id(other.workspace)) && Objects.equals(id(component), id(other.component))
                && Objects.equals(id(baseline), id(other.baseline));
    }

    @Override
    public int hashCode() {
        return Objects.hash(id(workspace), id(component), id(baseline));
    }

    @Override
    public String toString() {
        return baseline != null ? "baseline " + id(baseline) : "workspace " + id(workspace) + ", component " + id(component); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
