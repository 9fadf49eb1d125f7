// Stand-in for the host: an iterator over items fetched page by page from a host service.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IItemServiceIterator {

    boolean hasNext();

    /** The next item, or null when it could not be fetched. */
    IItem next() throws TeamRepositoryException;
}
