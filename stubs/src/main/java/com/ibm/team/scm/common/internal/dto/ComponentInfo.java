// Stand-in for the host: a component of a workspace and the state of its configuration, as a refresh reports it.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;

public class ComponentInfo {

    private final IComponentHandle component;
    private final long configurationState;

    public ComponentInfo(IComponentHandle component, long configurationState) {
        this.component = component;
        this.configurationState = configurationState;
    }

    public IComponentHandle getComponent() {
        return component;
    }

    public long getConfigurationState() {
        return configurationState;
    }
}
