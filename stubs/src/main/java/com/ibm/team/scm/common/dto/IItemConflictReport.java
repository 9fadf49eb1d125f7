// Stand-in for the host: a conflict on one item: the common ancestor, the selected (current) and the proposed state.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

/** Every instance is a com.ibm.team.scm.common.internal.dto.ItemConflictReport. */
public interface IItemConflictReport {

    IVersionableHandle item();

    IComponentHandle getComponent();

    /** The incoming state. */
    IVersionableHandle getProposedContributorState();

    IVersionableHandle getCommonAncestorState();

    /** The workspace's current state; null when the workspace does not hold the item. */
    IVersionableHandle getSelectedContributorState();
}
