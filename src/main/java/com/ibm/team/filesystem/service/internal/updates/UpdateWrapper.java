/*
 * Adapts an IItemUpdateReport to IUpdateWrapper: each getter forwards to the wrapped report, so
 * after-state maps to its new current state and before-state to its previous state, and nothing is
 * cached.
 */
package com.ibm.team.filesystem.service.internal.updates;

import com.ibm.team.filesystem.service.internal.changes.IUpdateWrapper;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemUpdateReport;

public class UpdateWrapper implements IUpdateWrapper {

	private IItemUpdateReport update;

	/**
	 * No null check here, so a null report fails only later, with a NullPointerException on the
	 * first getter call.
	 */
	public UpdateWrapper(IItemUpdateReport update) {
		super();
		this.update = update;
	}
	
	
	public IVersionableHandle getItem() {
		return update.item();
	}

	public IVersionableHandle getAfterState() {
				
		return update.getNewCurrentState();
	}

	public IVersionableHandle getBeforeState() {		
		return update.getPreviousState();
	}


	public IComponentHandle getComponent() {
		return update.getComponent();
	}


	public IComponentHandle getPriorComponent() {
		return update.getPriorComponent();
	}

}
