/*
 * Exposes an update's versionable item, its before and after states, and its current and prior
 * component as handles.
 */
package com.ibm.team.filesystem.service.internal.changes;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public interface IUpdateWrapper {

	IVersionableHandle getItem();

	IVersionableHandle getBeforeState();

	IVersionableHandle getAfterState();

    IComponentHandle getComponent();

    IComponentHandle getPriorComponent();
}
