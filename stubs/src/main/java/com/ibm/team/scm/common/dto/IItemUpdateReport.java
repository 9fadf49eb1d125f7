// Stand-in for the host: how one item changed in a workspace update.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public interface IItemUpdateReport {

    IVersionableHandle item();

    /** Null when the item was deleted. */
    IVersionableHandle getNewCurrentState();

    /** Null when the item was added. */
    IVersionableHandle getPreviousState();

    IComponentHandle getComponent();

    /** The component the item was in before the update. */
    IComponentHandle getPriorComponent();
}
