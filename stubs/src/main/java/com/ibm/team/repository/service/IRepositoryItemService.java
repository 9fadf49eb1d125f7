// Stand-in for the host: the service that fetches repository items.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IRepositoryItemService {

    /** Asks for every property of the items. */
    String[] COMPLETE = null;

    /** The item (the handle's state, else the current one), or null; null properties mean all. */
    IItem fetchItem(IItemHandle handle, String[] properties) throws TeamRepositoryException;

    /** The items in the order of the handles, null for one that cannot be fetched. */
    IItem[] fetchItems(IItemHandle[] handles, String[] properties) throws TeamRepositoryException;
}
