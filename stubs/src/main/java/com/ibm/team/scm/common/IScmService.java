// Stand-in for the host: the SCM service (workspaces, configurations, change sets, comparisons).
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.dto.ChangeSetResult;
import com.ibm.team.scm.common.internal.dto.ComponentChangeSetsPair;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;

/**
 * Results that are arrays come back in the order of the input array. Sync times and monitors may
 * be null.
 */
public interface IScmService {

    /** Asks for every property of the fetched items (as does a null properties array). */
    String[] COMPLETE = null;

    /** Delta mode of createChangeSet and batchCommit: each call records one delta. */
    int DELTA_PER_INVOCATION = 1;

    /** The workspace's current conflicts. */
    IUpdateReport conflictReport(IWorkspaceHandle workspace, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    /** The states selected in the configuration, one per handle; null for an item not in it. */
    IVersionable[] configurationFetch(ServiceConfigurationProvider configuration, IVersionableHandle[] items,
            String[] properties, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException;

    /** One summary per component of the workspace. */
    IComponentStateSummary[] getWorkspaceComponentStateSummaries(IWorkspaceHandle workspace,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    /** The workspace's active change sets, grouped by component. */
    ComponentChangeSetsPair[] activeChangeSetsByComponent(IWorkspaceHandle workspace,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    /** The component's current change set in the workspace, or null when there is none. */
    IChangeSetHandle getCurrentChangeSet(IWorkspaceHandle workspace, IComponentHandle component,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    /** For each folder, its children (name to child) in the configuration. */
    FolderEntryReport[] configurationChildEntriesMultiple(ServiceConfigurationProvider configuration,
            IFolderHandle[] folders, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException;

    /** For each item, its path (root to item) from the configuration's history; empty when unknown. */
    IAncestorReport[] configurationDetermineAncestorsInHistory(ServiceConfigurationProvider configuration,
            IVersionableHandle[] items, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException;

    /** Creates an active change set with the comment; makeCurrent makes it the component's current one. */
    ChangeSetResult createChangeSet(IWorkspaceHandle workspace, IComponentHandle component, String comment,
            boolean makeCurrent, int deltaMode, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException;

    /** Applies every commit parameter to the workspace in one call. */
    WorkspaceUpdateReportResult batchCommit(IWorkspaceHandle workspace, ICommitParameter[] parameters, int deltaMode,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    /** One result per parameter. */
    WorkspaceRefreshResult[] refreshWorkspaces(WorkspaceRefreshParameter[] parameters,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    /** The sync report between two workspaces; a null descriptor means the remote one is in this repository. */
    IChangeHistorySyncReport compareWorkspaces(IWorkspaceHandle local, IWorkspaceHandle remote,
            RemoteRepoDescriptor remoteRepository, int flags, IComponentHandle[] excludedComponents,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    /** The change sets still active in the workspace. */
    IChangeSetHandle[] activeChangeSets(IWorkspaceHandle workspace, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Accepts the baselines and change sets of the source workspace into the workspace. Flag bit 1
     * is a preview: the report is computed and the workspace is left unchanged. componentsToAdd may
     * be null (none).
     */
    WorkspaceUpdateReportResult acceptCombined(IWorkspaceHandle workspace, int flags, IWorkspaceHandle source,
            RemoteRepoDescriptor sourceRepository, IBaselineHandle[] baselines, IChangeSetHandle[] changeSets,
            IComponentHandle[] componentsToAdd, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException;

    /** The full states, in order; null entries for states that could not be fetched. */
    IVersionable[] fetchStates(IVersionableHandle[] states, String[] properties, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException;

    /** The full state. */
    IVersionable fetchState(IVersionableHandle state, String[] properties, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException;

    /** The components of the workspace. */
    IComponentHandle[] getComponentsForWorkspace(IWorkspaceHandle workspace, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException;
}
