// Stand-in for the host: reads the states and the component of changes and change sets as typed ids.
package com.ibm.team.filesystem.common.internal.util;

import java.util.Collection;
import java.util.Collections;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.StateId;

public class ChangeSetUtil {

    /**
     * The states the change starts from: the last merge state followed by any merged-in states.
     * Changes carry no merge states here, so this is the last merge state alone.
     */
    public static Collection<StateId<IVersionable>> getBeforeStates(IChange change) {
        return Collections.singletonList(getLastMergeState(change));
    }

    /** The before state of the change; for an addition, the item with no state (toHandle() is null). */
    public static StateId<IVersionable> getLastMergeState(IChange change) {
        return stateOf(change, change.beforeState());
    }

    /** The after state of the change; for a deletion, the item with no state (toHandle() is null). */
    public static StateId<IVersionable> getAfterState(IChange change) {
        return stateOf(change, change.afterState());
    }

    public static ItemId<IComponent> getComponent(IChangeSet changeSet) {
        return ItemId.create(changeSet.getComponent());
    }

    private static StateId<IVersionable> stateOf(IChange change, IItemHandle state) {
        IItemHandle item = change.item();
        return StateId.create(item.getItemType(), item.getItemId(), state == null ? null : state.getStateId());
    }
}
