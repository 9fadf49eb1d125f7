// Stand-in for the host: an item type, which makes handles of its item class.
package com.ibm.team.repository.common.model;

import java.util.function.Supplier;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

public final class ItemType implements IItemType {

    private final String namespaceURI;
    private final String name;
    private final Supplier<? extends Item> constructor;

    public ItemType(String namespaceURI, String name, Supplier<? extends Item> constructor) {
        this.namespaceURI = namespaceURI;
        this.name = name;
        this.constructor = constructor;
    }

    public IItemHandle createItemHandle(UUID itemId, UUID stateId) {
        Item handle = constructor.get();
        handle.setItemId(itemId);
        handle.setStateId(stateId);
        return handle;
    }

    /** A new, full item of this type with a new item id. */
    public Item createItem() {
        Item item = constructor.get();
        item.setItemId(UUID.generate());
        item.setFullState(true);
        return item;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return namespaceURI + "." + name; //$NON-NLS-1$
    }
}
