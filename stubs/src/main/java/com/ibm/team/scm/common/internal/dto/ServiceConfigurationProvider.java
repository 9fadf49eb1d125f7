// Stand-in for the host: names a configuration: a component in a workspace, or a baseline.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

public final class ServiceConfigurationProvider {

    public static final Factory FACTORY = new Factory();

    private final IWorkspaceHandle workspace;
    private final IComponentHandle component;
    private final IBaselineHandle baseline;

    private ServiceConfigurationProvider(IWorkspaceHandle workspace, IComponentHandle component, IBaselineHandle baseline) {
        this.workspace = workspace;
        this.component = component;
        this.baseline = baseline;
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

    public static final class Factory {

        private Factory() {
        }

        public ServiceConfigurationProvider create(IWorkspaceHandle workspace, IComponentHandle component) {
            return new ServiceConfigurationProvider(workspace, component, null);
        }

        public ServiceConfigurationProvider create(IBaselineHandle baseline) {
            return new ServiceConfigurationProvider(null, null, baseline);
        }
    }
}
