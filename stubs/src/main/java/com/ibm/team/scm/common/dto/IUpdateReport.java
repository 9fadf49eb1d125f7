// Stand-in for the host: the outcome of a workspace update: item updates and conflicts.
package com.ibm.team.scm.common.dto;

import java.util.Collection;
import java.util.List;

import com.ibm.team.scm.common.IComponentHandle;

public interface IUpdateReport {

    List<IItemUpdateReport> updates();

    /** Updates made as a side effect of resolving conflicts. */
    List<IItemUpdateReport> incidentalResolutionUpdates();

    List<? extends IComponentHandle> getAffectedComponents();

    List<IItemConflictReport> conflicts();

    /** The conflicts whose component is the given one. */
    Collection<IItemConflictReport> getConflictsForComponent(IComponentHandle component);
}
