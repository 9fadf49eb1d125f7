// Stand-in for the host: the filesystem service (logical changes, conflicts, load trees, blame, compare).
package com.ibm.team.filesystem.common;

import com.ibm.team.filesystem.common.internal.dto.ConflictResolution;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.filesystem.common.internal.dto.OverlapRequest;
import com.ibm.team.filesystem.common.internal.dto.OverlapResponse;
import com.ibm.team.filesystem.common.internal.dto.SharePoint;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;

public interface IFilesystemService {

    ILogicalConflictReport interpretConflicts(IWorkspaceHandle workspace, IItemConflictReport[] conflictReports,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    ILogicalConflictReport conflictReport(IWorkspaceHandle workspace, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    FileAreaUpdateReport incrementalFileLoadStream(IWorkspaceHandle workspace, IUpdateReport delta,
            IComponentHandle[] excludedComponents, SharePoint[] currentShares, boolean includeFileContents,
            int updatesToProcess, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException;

    IChangeSetHandle[] getBlame(IBaselineHandle baseline, IFileItemHandle file, IChangeSetHandle changeSet,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    IChangeSetHandle[] getBlameWS(IWorkspaceHandle workspace, IComponentHandle component, IFileItemHandle file,
            IChangeSetHandle changeSet, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException;

    ConflictResolutionReport markAsMerged(IWorkspaceHandle workspace, ILogicalChange[] changesToMarkAsMerged,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    ConflictResolutionReport applyAccepted(IWorkspaceHandle workspace, ILogicalChange[] changesToOverride,
            ConflictResolution[] resolutions, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException;

    LoadTree getFileTreeByVersionable(IContextHandle context, IComponentHandle component,
            IVersionableHandle[] versionables, int depth, boolean includeFileContents,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    IChangeSetSummary[] interpretChanges(IContextHandle context, IChangeSetHandle[] changeSets,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    OverlapResponse[] detectOverlap(OverlapRequest[] requests, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    IComponentStateSummary[] getComponentStateSummaries(IContextHandle context, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException;

    IWorkspaceCompareReport compareWorkspaces(IWorkspaceHandle localWorkspace, IWorkspaceHandle remoteWorkspace,
            RemoteRepoDescriptor remoteRepository, IComponentHandle[] componentFilter, int flags,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    int getCompatabilityLevel(IRepositoryProgressMonitor monitor) throws TeamRepositoryException;
}
