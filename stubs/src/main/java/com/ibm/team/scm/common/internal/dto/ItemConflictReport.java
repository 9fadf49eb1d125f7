// Stand-in for the host: a conflict on one item: the common ancestor, the selected (current) and the proposed state.
package com.ibm.team.scm.common.internal.dto;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;

public class ItemConflictReport implements IItemConflictReport {

    private final IComponentHandle component;
    private final IVersionableHandle item;
    private final IVersionableHandle commonAncestorState;
    private final IVersionableHandle selectedContributorState;
    private final IVersionableHandle proposedContributorState;
    private final List<String> mergeDetails = new ArrayList<String>();

    /** The state handles carry state ids; the ancestor and the selected state may be null. */
    public ItemConflictReport(IComponentHandle component, IVersionableHandle item, IVersionableHandle commonAncestorState,
            IVersionableHandle selectedContributorState, IVersionableHandle proposedContributorState) {
        this.component = component;
        this.item = item;
        this.commonAncestorState = commonAncestorState;
        this.selectedContributorState = selectedContributorState;
        this.proposedContributorState = proposedContributorState;
    }

    public IVersionableHandle item() {
        return item;
    }

    public IVersionableHandle getItem() {
        return item;
    }

    public IComponentHandle getComponent() {
        return component;
    }

    public IVersionableHandle getCommonAncestorState() {
        return commonAncestorState;
    }

    public IVersionableHandle getSelectedContributorState() {
        return selectedContributorState;
    }

    public IVersionableHandle getProposedContributorState() {
        return proposedContributorState;
    }

    /** Null when there is no common ancestor. */
    public UUID getCommonAncestorStateId() {
        return commonAncestorState == null ? null : commonAncestorState.getStateId();
    }

    /** Null when the workspace does not hold the item. */
    public UUID getSelectedContributorStateId() {
        return selectedContributorState == null ? null : selectedContributorState.getStateId();
    }

    /** The merge details that the property participants added as merges changed the conflict (live list). */
    public List<String> getMergeDetails() {
        return mergeDetails;
    }
}
