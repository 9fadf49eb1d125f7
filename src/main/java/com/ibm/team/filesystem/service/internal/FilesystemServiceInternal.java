/*
 * Serves the filesystem service interface by passing each request to SCM services from one shared
 * ServiceHelper, or to an operation object built for that call and run with the caller's progress
 * monitor. Many entry points first validate the caller's synchronization times. The conflict
 * methods group item conflict reports by component item id. They then run a ConflictUtilsNew per
 * component against that component's workspace configuration and merge its conflicts, pending
 * changes and deferred changes into one logical report. Mark-as-merged and apply-accepted lock the
 * workspace, read its current physical conflicts, interpret them into a logical report, and hand
 * both reports to their operation.
 */
package com.ibm.team.filesystem.service.internal;

import com.ibm.team.filesystem.common.IChangeSetSummary;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.IFilesystemService;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.common.IWorkspaceCompareReport;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolution;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOFactory;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.filesystem.common.internal.dto.LogicalConflictReport;
import com.ibm.team.filesystem.common.internal.dto.OverlapRequest;
import com.ibm.team.filesystem.common.internal.dto.OverlapResponse;
import com.ibm.team.filesystem.common.internal.dto.SharePoint;
import com.ibm.team.filesystem.service.internal.conflicts.ConflictUtilsNew;
import com.ibm.team.filesystem.service.internal.operations.ApplyAcceptedOperation;
import com.ibm.team.filesystem.service.internal.operations.BlameOperation;
import com.ibm.team.filesystem.service.internal.operations.CompareOperation;
import com.ibm.team.filesystem.service.internal.operations.DetectOverlapOperation;
import com.ibm.team.filesystem.service.internal.operations.FileTreeOperation;
import com.ibm.team.filesystem.service.internal.operations.IncrementalUpdateOperation;
import com.ibm.team.filesystem.service.internal.operations.InterpretChangesOperation;
import com.ibm.team.filesystem.service.internal.operations.MarkAsMergedOperation;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.SyncTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FilesystemServiceInternal implements IFilesystemService {

    /**
     * Used by every method except getCompatabilityLevel, and handed to each operation object, so
     * all of them reach the SCM, filesystem-SCM and repository item services through the same
     * helper.
     */
    private ServiceHelper services;

    public FilesystemServiceInternal(ServiceHelper services) {
        this.services = services;
    }

    /**
     * Builds a logical conflict report from conflict reports the caller already holds.
     * markAsMerged and applyAccepted also call it, passing the workspace's current physical
     * conflicts.
     */
    @Override
    public ILogicalConflictReport interpretConflicts(IWorkspaceHandle workspaceHandle,
            IItemConflictReport[] conflictReports, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException {
        services.getScmFsService().validateSyncTimes(syncTimes);

        LogicalConflictReport result = FilesystemDTOFactory.eINSTANCE.createLogicalConflictReport();

        // Keys the grouping on the component's item id, so handles with the same item id share one
        // list; components keeps first-seen order, so the result follows input order. For reports
        // on components A, B, A, components becomes [A, B], A maps to the first and third reports,
        // and B maps to the second.
        HashMap componentConflictMap = new HashMap();
        ArrayList components = new ArrayList();
        for (int i = 0; i < conflictReports.length; i++) {
            IComponentHandle component = conflictReports[i].getComponent();
            ArrayList conflicts = (ArrayList) componentConflictMap.get(component.getItemId());
            // A null list means this is the first report for the component, which is the only time
            // the component joins the ordered components list.
            if (conflicts == null) {
                components.add(component);
                conflicts = new ArrayList();
                componentConflictMap.put(component.getItemId(), conflicts);
            }
            conflicts.add(conflictReports[i]);
        }

        for (Iterator iComponents = components.iterator(); iComponents.hasNext();) {
            IComponentHandle component = (IComponentHandle) iComponents.next();
            ArrayList conflicts = (ArrayList) componentConflictMap.get(component.getItemId());
            // Each component gets its own ConflictUtilsNew over just that component's conflicts
            // and its configuration in the workspace. Its three result lists are appended to the
            // one shared report in component order.
            ConflictUtilsNew conflictUtils = new ConflictUtilsNew(workspaceHandle, component,
                    conflicts, services, syncTimes);
            ConfigurationHandle configHandle = services.getScmFsService()
                    .retrieveConfigHandleFromWorkspace(workspaceHandle, component);
            // The conflicts, pending work and deferred work are read only after this call returns.
            conflictUtils.calcLogicalConflicts(configHandle, monitor);
            result.getConflicts().addAll(conflictUtils.getConflicts());
            result.getPendingChanges().addAll(conflictUtils.getPendingWork());
            result.getDeferredChanges().addAll(conflictUtils.getDeferredWork());
        }

        return result;
    }

    /**
     * Works like interpretConflicts, but fetches the workspace's current conflict report from the
     * SCM service itself and also stores that physical report in the result.
     */
    @Override
    public ILogicalConflictReport conflictReport(IWorkspaceHandle workspaceHandle,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException {

        services.getScmFsService().validateSyncTimes(syncTimes);

        LogicalConflictReport result = FilesystemDTOFactory.eINSTANCE.createLogicalConflictReport();

        IUpdateReport conflictRpt = services.getScmService().conflictReport(workspaceHandle,
                syncTimes, monitor);
        result.setConflictReport(conflictRpt);

        Collection<IItemConflictReport> conflictReports = conflictRpt.conflicts();
        HashMap componentConflictMap = new HashMap();
        // The loop below walks the report's affected components rather than the grouped conflicts.
        // An affected component with no conflict entry therefore gets a null list from the map.
        Collection<? extends IComponentHandle> components = conflictRpt.getAffectedComponents();
        for (IItemConflictReport conflictReport : conflictReports) {
            IComponentHandle component = conflictReport.getComponent();
            ArrayList conflicts = (ArrayList) componentConflictMap.get(component.getItemId());
            if (conflicts == null) {
                conflicts = new ArrayList();
                componentConflictMap.put(component.getItemId(), conflicts);
            }
            conflicts.add(conflictReport);
        }

        for (Iterator iComponents = components.iterator(); iComponents.hasNext();) {
            IComponentHandle component = (IComponentHandle) iComponents.next();
            ArrayList conflicts = (ArrayList) componentConflictMap.get(component.getItemId());
            ConflictUtilsNew conflictUtils = new ConflictUtilsNew(workspaceHandle, component,
                    conflicts, services, syncTimes);
            ConfigurationHandle configHandle = services.getScmFsService()
                    .retrieveConfigHandleFromWorkspace(workspaceHandle, component);
            conflictUtils.calcLogicalConflicts(configHandle, monitor);
            result.getConflicts().addAll(conflictUtils.getConflicts());
            result.getPendingChanges().addAll(conflictUtils.getPendingWork());
            result.getDeferredChanges().addAll(conflictUtils.getDeferredWork());
        }

        return result;

    }

    /**
     * Passes every argument straight to the incremental update operation; getIncrementalUpdates is
     * read only after run has returned.
     */
    @Override
    public FileAreaUpdateReport incrementalFileLoadStream(IWorkspaceHandle workspaceHandle,
            IUpdateReport delta, IComponentHandle[] excludedComponents, SharePoint[] currentShares,
            boolean includeFileContents, int updatesToProcess, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException {

        services.getScmFsService().validateSyncTimes(syncTimes);

        IncrementalUpdateOperation op = new IncrementalUpdateOperation(workspaceHandle, delta,
                excludedComponents, currentShares, includeFileContents, updatesToProcess, services,
                syncTimes);

        op.run(monitor);
        return op.getIncrementalUpdates();
    }

    /**
     * Blame is computed against a baseline, with no workspace lookup, so validation is the only
     * step before the baseline-scoped BlameOperation answers for the file and change set.
     */
    @Override
    public IChangeSetHandle[] getBlame(IBaselineHandle baselineHandle,
            IFileItemHandle fileItemHandle, IChangeSetHandle changeSetHandle,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException {
        services.getScmFsService().validateSyncTimes(syncTimes);
        BlameOperation op = new BlameOperation(baselineHandle, services);
        return op.getBlame(fileItemHandle, changeSetHandle, monitor);
    }

    @Override
    public IChangeSetHandle[] getBlameWS(IWorkspaceHandle workspaceHandle,
            IComponentHandle component, IFileItemHandle fileItemHandle,
            IChangeSetHandle changeSetHandle, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        services.getScmFsService().validateSyncTimes(syncTimes);

        // When the handle names no particular state and no change set narrows the question, the
        // file's current state in the workspace component is looked up, so that blame starts from
        // a concrete state.
        if (!fileItemHandle.hasStateId() && changeSetHandle == null) {
            // Fetches the one requested versionable in full through a workspace-and-component
            // configuration, so index 0 is the entry for fileItemHandle. A null entry means the
            // file was not found in that configuration, and it is reported as a
            // TeamRepositoryException.
            IFileItem fi = (IFileItem) services.getScmService().configurationFetch(
                    ServiceConfigurationProvider.FACTORY.create(workspaceHandle, component),
                    new IVersionableHandle[] { fileItemHandle }, IRepositoryItemService.COMPLETE,
                    syncTimes, null)[0];
            if (fi == null)
                throw new TeamRepositoryException(Messages
                        .getString("FilesystemServiceInternal.0")); //$NON-NLS-1$
            // Rebuilds the handle with the same item id plus the fetched state id. The caller's
            // handle is replaced only in this local variable.
            fileItemHandle = (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(fileItemHandle
                    .getItemId(), fi.getStateId());

        }
        BlameOperation op = new BlameOperation(workspaceHandle, component, services);
        return op.getBlame(fileItemHandle, changeSetHandle, monitor);
    }

    /**
     * Runs its steps in this order: lock the workspace and check sync times, read the physical
     * conflict report, interpret it into logical conflicts, then give both reports and the chosen
     * changes to MarkAsMergedOperation.
     */
    @Override
    public ConflictResolutionReport markAsMerged(IWorkspaceHandle workspaceHandle,
            ILogicalChange[] changesToMarkAsMerged, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException {

        lockWorkspace(workspaceHandle, changesToMarkAsMerged, syncTimes);

        IUpdateReport physicalConflictReport = services.getScmService().conflictReport(
                workspaceHandle, syncTimes, monitor);
        // The conflict collection is copied into an array because interpretConflicts takes
        // IItemConflictReport[]; it validates the sync times again on the way.
        Collection conflicts = physicalConflictReport.conflicts();
        ILogicalConflictReport logicalConflictReport = interpretConflicts(workspaceHandle,
                (IItemConflictReport[]) conflicts.toArray(new IItemConflictReport[conflicts.size()]),
                syncTimes, monitor);

        // Arrays.asList wraps the caller's array in a fixed-size list backed by that array, rather
        // than copying it.
        List changes = Arrays.asList(changesToMarkAsMerged);

        MarkAsMergedOperation op = new MarkAsMergedOperation(services, workspaceHandle, changes,
                physicalConflictReport, logicalConflictReport, null);
        return op.run(monitor);
    }

    /**
     * Locks through the filesystem SCM service, naming this workspace both as the single workspace
     * to lock and as the only key of the component map, whose value is null. Sync times are
     * validated only after the lock call returns.
     */
    private void lockWorkspace(IWorkspaceHandle workspaceHandle,
            ILogicalChange[] changesToOverride, ISynchronizationTimes[] syncTimes)
            throws TeamRepositoryException {
        HashMap<IWorkspaceHandle, Collection<IComponentHandle>> componentsToLock = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();

        componentsToLock.put(workspaceHandle, null);
        services.getScmFsService().lock(Collections.singleton(workspaceHandle), componentsToLock);

        services.getScmFsService().validateSyncTimes(syncTimes);
    }

    /**
     * Uses the same lock, read and interpret sequence as markAsMerged. The caller's conflict
     * resolutions are also passed on, as a list in their array order.
     */
    @Override
    public ConflictResolutionReport applyAccepted(IWorkspaceHandle workspaceHandle,
            ILogicalChange[] changesToOverride, ConflictResolution[] resolutions,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException {

        lockWorkspace(workspaceHandle, changesToOverride, syncTimes);

        IUpdateReport physicalConflictReport = services.getScmService().conflictReport(
                workspaceHandle, syncTimes, monitor);
        Collection conflicts = physicalConflictReport.conflicts();
        ILogicalConflictReport logicalConflictReport = interpretConflicts(workspaceHandle,
                (IItemConflictReport[]) conflicts.toArray(new IItemConflictReport[conflicts.size()]),
                syncTimes, monitor);

        List changes = Arrays.asList(changesToOverride);
        List resolutionInfo = Arrays.asList(resolutions);
        ApplyAcceptedOperation op = new ApplyAcceptedOperation(services, workspaceHandle, changes,
                resolutionInfo, physicalConflictReport, logicalConflictReport, null);
        return op.run(monitor);

    }

    /**
     * Chooses the configuration from the kind of context. A workspace handle is resolved together
     * with the component, and any other context is cast to IBaselineHandle, so a context of
     * another kind fails with ClassCastException. The component is not used for the baseline
     * lookup but is still passed to the operation.
     */
    @Override
    public LoadTree getFileTreeByVersionable(IContextHandle connectionHandle,
            IComponentHandle component, IVersionableHandle[] versionableHandles, int depth,
            boolean includeFileContents, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        ConfigurationHandle configHandle = null;
        if (connectionHandle instanceof IWorkspaceHandle) {
            configHandle = services.getScmFsService()
                    .retrieveConfigHandleFromWorkspace((IWorkspaceHandle) connectionHandle,
                            component);
        } else {
            configHandle = services.getScmFsService()
                    .retrieveConfigHandleFromBaseline((IBaselineHandle) connectionHandle);
        }
        FileTreeOperation op = new FileTreeOperation(services, configHandle, connectionHandle,
                component, versionableHandles, depth, includeFileContents, syncTimes);
        // The operation is run before its file area updates are read.
        op.run(monitor);
        return op.getFileAreaUpdates();
    }

    @Override
    public IChangeSetSummary[] interpretChanges(IContextHandle connectionHandle,
            IChangeSetHandle[] changeSets, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        InterpretChangesOperation op = new InterpretChangesOperation(connectionHandle, changeSets,
                services, syncTimes);
        return op.run(monitor);
    }

    @Override
    public OverlapResponse[] detectOverlap(OverlapRequest[] overlapRequests,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException {
        DetectOverlapOperation op = new DetectOverlapOperation(services, overlapRequests, syncTimes);
        return op.run(monitor);
    }

    /**
     * Workspaces are delegated to the SCM service. Any other context is fetched in full and cast
     * to Baseline, which yields a one-element array.
     */
    @Override
    public IComponentStateSummary[] getComponentStateSummaries(IContextHandle context,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        if (context instanceof IWorkspaceHandle) {
            return services.getScmService()
                    .getWorkspaceComponentStateSummaries((IWorkspaceHandle) context, monitor);
        } else {
            Baseline baseline = (Baseline) services.getRepoItemService().fetchItem(context,
                    IRepositoryItemService.COMPLETE);
            ComponentStateSummary summary = ScmDtoFactory.eINSTANCE.createComponentStateSummary();
            summary.setComponent(baseline.getComponent());
            // Both the configuration state and the change-history state are set to the same long
            // taken from the baseline's config sync time; the cast to SyncTime is what exposes
            // that value.
            ISyncTime syncTime = ISyncTime.FACTORY.getConfigTimeFor(baseline, null);
            long value = ((SyncTime) syncTime).getValue();
            summary.setConfigurationState(value);
            summary.setChangeHistoryState(value);
            return new IComponentStateSummary[] { summary };
        }
    }
    
	@Override
	public IWorkspaceCompareReport compareWorkspaces(
			IWorkspaceHandle localWorkspaceHandle,
			IWorkspaceHandle remoteWorkspaceHandle,
			RemoteRepoDescriptor remoteRepositoryDescriptor,
			IComponentHandle[] componentFilter,
			int flags,
			IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		// Local and remote workspaces, the remote repository descriptor, the component filter and
		// the flags all go to CompareOperation unchanged; the monitor goes only to run.
		CompareOperation compareOperation = new CompareOperation(services, localWorkspaceHandle, remoteWorkspaceHandle,
                remoteRepositoryDescriptor, componentFilter, flags); 
		return compareOperation.run(monitor);
	}
	
    /**
     * Returns the fixed value 1 without consulting any service or using the monitor.
     */
    @Override
    public int getCompatabilityLevel(IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        return 1; 
    } 
}
