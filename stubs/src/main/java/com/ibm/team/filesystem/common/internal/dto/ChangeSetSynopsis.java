// Stand-in for the host: the logical changes of one change set.
package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.filesystem.common.IChangeSetSummary;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;

public class ChangeSetSynopsis implements IChangeSetSummary {

    private final List<BasicChange> changes = new ArrayList<BasicChange>();
    private IChangeSetHandle underlyingChangeSet;
    private IComponentHandle component;

    public void setUnderlyingChangeSet(IChangeSetHandle changeSet) {
        this.underlyingChangeSet = changeSet;
    }

    public IComponentHandle getComponent() {
        return component;
    }

    public void setComponent(IComponentHandle component) {
        this.component = component;
    }

    /** The change set's changes, as ChangeSynopsis objects (live list). */
    public List<BasicChange> getChanges() {
        return changes;
    }
}
