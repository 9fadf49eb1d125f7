// Stand-in for the host: the id of an item, as a typed value.
package com.ibm.team.scm.common.internal.util;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

/** Equal when the item ids are equal. */
public final class ItemId<T> {

    private final IItemType itemType;
    private final UUID itemId;

    private ItemId(IItemType itemType, UUID itemId) {
        if (itemId == null)
            throw new IllegalArgumentException("No item id"); //$NON-NLS-1$
        this.itemType = itemType;
        this.itemId = itemId;
    }

    public static <T> ItemId<T> create(IItemHandle handle) {
        return new ItemId<T>(handle.getItemType(), handle.getItemId());
    }

    public static <T> ItemId<T> create(IItemType itemType, UUID itemId) {
        return new ItemId<T>(itemType, itemId);
    }

    public UUID getItemId() {
        return itemId;
    }

    public IItemType getItemType() {
        return itemType;
    }

    /** A handle on the item (no state). */
    public IItemHandle toHandle() {
        return itemType.createItemHandle(itemId, null);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemId && ((ItemId<?>) o).itemId.equals(itemId);
    }

    @Override
    public int hashCode() {
        return itemId.hashCode();
    }

    @Override
    public String toString() {
        return itemId.toString();
    }
}
