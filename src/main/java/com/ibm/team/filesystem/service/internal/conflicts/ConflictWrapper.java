/*
 * Adapts a conflict report to the update-wrapper interface, reading each value from the held
 * report: the common-ancestor state serves as the before state and the proposed contributor state
 * as the after state.
 */
package com.ibm.team.filesystem.service.internal.conflicts;

import com.ibm.team.filesystem.service.internal.changes.IUpdateWrapper;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;

public class ConflictWrapper implements IUpdateWrapper {

	private IItemConflictReport conflict;

	public IVersionableHandle getItem() {
		return conflict.item();
	}

	public ConflictWrapper(IItemConflictReport conflict) {
		this.conflict = conflict;
	}

	public IVersionableHandle getAfterState() {
		return conflict.getProposedContributorState();
	}
	
	public IVersionableHandle getBeforeState() {
		return conflict.getCommonAncestorState();
	}

	public IComponentHandle getComponent() {
		return conflict.getComponent();
	}

	/**
	 * Returns the same component as getComponent, so for a conflict the prior and current
	 * component always match.
	 */
	public IComponentHandle getPriorComponent() {
		return conflict.getComponent();
	}
}
