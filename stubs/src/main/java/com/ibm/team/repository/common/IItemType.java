// Stand-in for the host: the type of an item, which makes its handles.
package com.ibm.team.repository.common;

public interface IItemType {

    IItemHandle createItemHandle(UUID itemId, UUID stateId);

    String getNamespaceURI();

    String getName();
}
