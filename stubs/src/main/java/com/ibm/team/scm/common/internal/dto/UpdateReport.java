// Stand-in for the host: the outcome of a workspace update: item updates and conflicts.
package com.ibm.team.scm.common.internal.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.IUpdateReport;

/** The host fills the live lists. */
public class UpdateReport implements IUpdateReport {

    private final List<IItemUpdateReport> updates = new ArrayList<IItemUpdateReport>();
    private final List<IItemUpdateReport> incidentalResolutionUpdates = new ArrayList<IItemUpdateReport>();
    private final List<IComponentHandle> affectedComponents = new ArrayList<IComponentHandle>();
    private final List<IItemConflictReport> conflicts = new ArrayList<IItemConflictReport>();

    public List<IItemUpdateReport> updates() {
        return updates;
    }

    public List<IItemUpdateReport> incidentalResolutionUpdates() {
        return incidentalResolutionUpdates;
    }

    public List<IComponentHandle> getAffectedComponents() {
        return affectedComponents;
    }

    public List<IItemConflictReport> conflicts() {
        return conflicts;
    }

    public Collection<IItemConflictReport> getConflictsForComponent(IComponentHandle component) {
        List<IItemConflictReport> result = new ArrayList<IItemConflictReport>();
        for (IItemConflictReport conflict : conflicts) {
            if (conflict.getComponent().sameItemId(component))
                result.add(conflict);
        }
        return result;
    }
}
