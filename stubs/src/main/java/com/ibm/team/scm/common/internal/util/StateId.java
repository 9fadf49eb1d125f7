// Stand-in for the host: the id of one state of an item, as a typed value.
package com.ibm.team.scm.common.internal.util;

import java.util.Objects;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

/**
 * An item id and a state id. A null state id means "no state" (the before state of an addition,
 * the after state of a deletion). Equal when both ids are equal.
 */
public final class StateId<T> {

    private final ItemId<T> itemId;
    private final UUID stateId;

    private StateId(ItemId<T> itemId, UUID stateId) {
        this.itemId = itemId;
        this.stateId = stateId;
    }

    public static <T extends IItem> StateId<T> forItem(T item) {
        return new StateId<T>(ItemId.<T>create(item), item.getStateId());
    }

    /** The state that the handle names (no state when the handle has no state id). */
    public static <T> StateId<T> create(IItemHandle handle) {
        return new StateId<T>(ItemId.<T>create(handle), handle.getStateId());
    }

    public static <T> StateId<T> create(IItemType itemType, UUID itemId, UUID stateId) {
        return new StateId<T>(ItemId.<T>create(itemType, itemId), stateId);
    }

    public ItemId<T> getItemId() {
        return itemId;
    }

    /** Null for no state. */
    public UUID getStateId() {
        return stateId;
    }

    /** A handle on this state; null when there is no state. */
    public IItemHandle toHandle() {
        return stateId == null ? null : itemId.getItemType().createItemHandle(itemId.getItemId(), stateId);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StateId))
            return false;
        StateId<?> other = (StateId<?>) o;
        return other.itemId.equals(itemId) && Objects.equals(other.stateId, stateId);
    }

    @Override
    public int hashCode() {
        return 31 * itemId.hashCode() + Objects.hashCode(stateId);
    }

    @Override
    public String toString() {
        return itemId + "/" + stateId; //$NON-NLS-1$
    }
}
