// Stand-in for the host: how one item changed in a workspace update.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemUpdateReport;

public class ItemUpdateReport implements IItemUpdateReport {

    private final IComponentHandle component;
    private final IComponentHandle priorComponent;
    private final IVersionableHandle item;
    private final IVersionableHandle previousState;
    private final IVersionableHandle newCurrentState;

    /** previousState is null for an addition, newCurrentState for a deletion. */
    public ItemUpdateReport(IComponentHandle component, IComponentHandle priorComponent, IVersionableHandle item,
            IVersionableHandle previousState, IVersionableHandle newCurrentState) {
        this.component = component;
        this.priorComponent = priorComponent;
        this.item = item;
        this.previousState = previousState;
        this.newCurrentState = newCurrentState;
    }

    public IVersionableHandle item() {
        return item;
    }

    public IVersionableHandle getNewCurrentState() {
        return newCurrentState;
    }

    public IVersionableHandle getPreviousState() {
        return previousState;
    }

    public IComponentHandle getComponent() {
        return component;
    }

    public IComponentHandle getPriorComponent() {
        return priorComponent;
    }
}
