// Stand-in for the host: the SCM service's configuration reads for the filesystem.
package com.ibm.team.scm.service.internal;

import java.util.Collection;
import java.util.Map;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;

/** Results that are arrays come back in the order of the input array. */
public interface IScmFsService {

    /** Throws when the sync times are stale; null passes. */
    void validateSyncTimes(ISynchronizationTimes[] syncTimes) throws TeamRepositoryException;

    ConfigurationHandle retrieveConfigHandleFromWorkspace(IWorkspaceHandle workspace, IComponentHandle component)
            throws TeamRepositoryException;

    ConfigurationHandle retrieveConfigHandleFromBaseline(IBaselineHandle baseline) throws TeamRepositoryException;

    /** Locks the workspaces for writing; a null component collection locks all of the workspace's components. */
    void lock(Collection<IWorkspaceHandle> workspaces, Map<IWorkspaceHandle, Collection<IComponentHandle>> components)
            throws TeamRepositoryException;

    /** The current path of each item (root to item); empty when not found. */
    IAncestorReport[] locateAncestors(ConfigurationHandle configuration, IVersionableHandle[] items)
            throws TeamRepositoryException;

    /** The selected states; null, or a DELETED_UUID state, for an item absent or deleted. */
    IVersionable[] retrieveItemsFromConfig(ConfigurationHandle configuration, IVersionableHandle[] items,
            String[] properties, ISynchronizationTimes[] syncTimes) throws TeamRepositoryException;

    /** The children of each folder; the child handles carry state ids. */
    FolderEntryReport[] retrieveChildrenOfItemsFromConfig(ConfigurationHandle configuration, IFolderHandle[] folders,
            ISynchronizationTimes[] syncTimes) throws TeamRepositoryException;

    /** The change sets in the configuration's history that change the item, oldest first. */
    IChangeSetHandle[] retrieveHistoryOfItemFromConfig(ConfigurationHandle configuration, IVersionableHandle item)
            throws TeamRepositoryException;
}
