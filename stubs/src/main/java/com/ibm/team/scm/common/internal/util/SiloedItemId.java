// Stand-in for the host: the id of an item within one component, as a typed value.
package com.ibm.team.scm.common.internal.util;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;

/** Equal when the item ids and the component ids are equal, whichever factory made them. */
public final class SiloedItemId<T> {

    private final ItemId<T> itemId;
    private final ItemId<IComponent> componentId;

    private SiloedItemId(ItemId<T> itemId, ItemId<IComponent> componentId) {
        this.itemId = itemId;
        this.componentId = componentId;
    }

    public static <T> SiloedItemId<T> create(ItemId<T> itemId, ItemId<IComponent> componentId) {
        return new SiloedItemId<T>(itemId, componentId);
    }

    public static <T> SiloedItemId<T> create(IItemHandle item, IComponentHandle component) {
        return new SiloedItemId<T>(ItemId.<T>create(item), ItemId.<IComponent>create(component));
    }

    public ItemId<T> getItemId() {
        return itemId;
    }

    public ItemId<IComponent> getComponentId() {
        return componentId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SiloedItemId))
            return false;
        SiloedItemId<?> other = (SiloedItemId<?>) o;
        return other.itemId.equals(itemId) && other.componentId.equals(componentId);
    }

    @Override
    public int hashCode() {
        return 31 * itemId.hashCode() + componentId.hashCode();
    }

    @Override
    public String toString() {
        return itemId + "@" + componentId; //$NON-NLS-1$
    }
}
