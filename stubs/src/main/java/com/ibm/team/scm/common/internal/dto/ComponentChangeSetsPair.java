// Stand-in for the host: a component and change sets of it.
package com.ibm.team.scm.common.internal.dto;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;

public class ComponentChangeSetsPair {

    private final IComponentHandle component;
    private final List<IChangeSetHandle> changeSets;

    public ComponentChangeSetsPair(IComponentHandle component, List<? extends IChangeSetHandle> changeSets) {
        this.component = component;
        this.changeSets = new ArrayList<IChangeSetHandle>(changeSets);
    }

    public IComponentHandle getComponent() {
        return component;
    }

    public List<IChangeSetHandle> getChangeSets() {
        return changeSets;
    }
}
