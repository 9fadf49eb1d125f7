/*
 * Adapts a single SCM change and the component it belongs to into the update interface used to
 * classify changes. The prior component always equals the component, so these updates never take
 * the cross-component move path.
 */
package com.ibm.team.filesystem.service.internal.changes;

import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public class ChangeWrapper implements IUpdateWrapper {
	private IComponentHandle component;
	private IChange change;
	
	public ChangeWrapper(IComponentHandle component, IChange change){
		this.component = component;
		this.change = change;
	}
	public IVersionableHandle getAfterState() {
		return change.afterState();

	}

	public IVersionableHandle getBeforeState() {
		return change.beforeState();
	}

	public IComponentHandle getComponent() {
		return component;
	}

	public IVersionableHandle getItem() {
		return change.item();
	}

	public IComponentHandle getPriorComponent() {
		return component;
	}
}
