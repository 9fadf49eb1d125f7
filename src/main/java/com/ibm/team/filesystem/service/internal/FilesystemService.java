/*
 * Exposes the filesystem service operations as a thin front that checks arguments and hands the
 * work to FilesystemServiceInternal inside a transaction. Every operation except
 * getCompatabilityLevel first calls checkValidTransaction, then rejects bad arguments, so nothing
 * reaches the internal implementation until validation passes. It then builds a ServiceHelper
 * around this service, which an anonymous ITransactionRunnable captures; its run method creates a
 * fresh FilesystemServiceInternal and forwards the same arguments unchanged. The runnable's result
 * comes back through runInTransaction and is cast to the interface's return type. The class
 * declares no fields of its own.
 */
package com.ibm.team.filesystem.service.internal;

import com.ibm.team.filesystem.common.IChangeSetSummary;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.IFilesystemService;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.common.IWorkspaceCompareReport;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolution;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.filesystem.common.internal.dto.OverlapRequest;
import com.ibm.team.filesystem.common.internal.dto.OverlapResponse;
import com.ibm.team.filesystem.common.internal.dto.SharePoint;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.WorkspaceComparisonFlags;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;

public class FilesystemService extends AbstractService implements
		IFilesystemService {

	/**
	 * Forwards an incremental load request; workspace, delta, excluded components and current
	 * shares must be non-null, while syncTimes and monitor pass through unchecked.
	 */
	public FileAreaUpdateReport incrementalFileLoadStream(
			final IWorkspaceHandle workspaceHandle, final IUpdateReport delta,
			final IComponentHandle[] excludedComponents,
			final SharePoint[] currentShares, final boolean includeFileContents,
			final int updatesToProcess,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitor monitor)
			throws TeamRepositoryException {
		// checkValidTransaction runs before any argument check, so it is the first thing that can
		// fail.
		checkValidTransaction(7);

		// Each check throws a TeamRepositoryException wrapping an IllegalArgumentException, so
		// callers see one exception type for bad input.
		if (workspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (delta == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (excludedComponents == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (currentShares == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		// bit mask of all supported update options
		int allUpdateOptions = 3;
		// updatesToProcess must be a non-empty subset of the two bits in the mask 3: OR-ing with
		// the mask leaves 3 unchanged only when no other bit is set. So 1, 2 and 3 pass, 0 fails
		// the second test, and 4 gives 4 | 3 = 7, which is rejected.
		if ((updatesToProcess | allUpdateOptions) != allUpdateOptions
				|| updatesToProcess == 0)
			throw new TeamRepositoryException(new IllegalArgumentException());

		// The helper is built once, outside the runnable, and the final parameters are captured so
		// the anonymous run method can read them.
		final ServiceHelper services = new ServiceHelper(this);
		// The runnable is a raw type returning Object, so this cast to FileAreaUpdateReport is the
		// only type check on the result.
		return (FileAreaUpdateReport) runInTransaction(
				true,
				new ITransactionRunnable() {

					public Object run() throws TeamRepositoryException {
						// A new FilesystemServiceInternal wraps the captured helper on each run
						// and does the actual work under the same interface.
						IFilesystemService internal = new FilesystemServiceInternal(
								services);
						return internal
								.incrementalFileLoadStream(workspaceHandle,
										delta, excludedComponents,
										currentShares, includeFileContents,
										updatesToProcess, syncTimes, monitor);
					}
				});
	}

	/**
	 * Forwards a blame query against a baseline; only the baseline and file item are required, and
	 * changeSetHandle, syncTimes and monitor pass through even when null.
	 */
	public IChangeSetHandle[] getBlame(final IBaselineHandle baselineHandle,
			final IFileItemHandle fileItemHandle,
			final IChangeSetHandle changeSetHandle,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitor monitor)
			throws TeamRepositoryException {
		checkValidTransaction(7);

		if (baselineHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (fileItemHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		final ServiceHelper services = new ServiceHelper(this);
		return (IChangeSetHandle[]) runInTransaction(
				true,
				new ITransactionRunnable() {

					public Object run() throws TeamRepositoryException {
						IFilesystemService internal = new FilesystemServiceInternal(
								services);
						return internal.getBlame(baselineHandle,
								fileItemHandle, changeSetHandle, syncTimes,
								monitor);
					}
				});
	}

	/**
	 * Same shape as getBlame but keyed by workspace and component; workspace, component and file
	 * item must all be non-null, while changeSetHandle, syncTimes and monitor are not checked.
	 */
	public IChangeSetHandle[] getBlameWS(
			final IWorkspaceHandle workspaceHandle,
			final IComponentHandle component,
			final IFileItemHandle fileItemHandle,
			final IChangeSetHandle changeSetHandle,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitor monitor)
			throws TeamRepositoryException {
		checkValidTransaction(7);

		if (workspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (component == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (fileItemHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		final ServiceHelper services = new ServiceHelper(this);
		return (IChangeSetHandle[]) runInTransaction(
				true,
				new ITransactionRunnable() {

					public Object run() throws TeamRepositoryException {
						IFilesystemService internal = new FilesystemServiceInternal(
								services);
						return internal.getBlameWS(workspaceHandle,
								component, fileItemHandle, changeSetHandle,
								syncTimes, monitor);
					}
				});
	}

	/**
	 * Both the report array and each of its elements are checked; an empty array passes and is
	 * forwarded as is.
	 */
	public ILogicalConflictReport interpretConflicts(
			final IWorkspaceHandle workspaceHandle,
			final IItemConflictReport[] itemConflictReports,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitor monitor)
			throws TeamRepositoryException {
		checkValidTransaction(7);

		if (workspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (itemConflictReports == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		for (int i = 0; i < itemConflictReports.length; i++) {
			if (itemConflictReports[i] == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
		}

		final ServiceHelper services = new ServiceHelper(this);
		return (ILogicalConflictReport) runInTransaction(
				true,
				new ITransactionRunnable() {

					public Object run() throws TeamRepositoryException {
						IFilesystemService internal = new FilesystemServiceInternal(
								services);
						return internal
								.interpretConflicts(workspaceHandle,
										itemConflictReports, syncTimes, monitor);
					}
				});
	}

	/**
	 * Only the workspace is required; no conflict reports are passed in, unlike
	 * interpretConflicts.
	 */
	public ILogicalConflictReport conflictReport(
			final IWorkspaceHandle workspaceHandle,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitor monitor)
			throws TeamRepositoryException {
		checkValidTransaction(7);

		if (workspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		final ServiceHelper services = new ServiceHelper(this);
		return (ILogicalConflictReport) runInTransaction(
				true,
				new ITransactionRunnable() {

					public Object run() throws TeamRepositoryException {
						IFilesystemService internal = new FilesystemServiceInternal(
								services);
						return internal
								.conflictReport(workspaceHandle, syncTimes,
										monitor);
					}
				});
	}

	/**
	 * The workspace and the changes array must be non-null, but the individual changes are not
	 * checked here, unlike the element loops of interpretConflicts.
	 */
	public ConflictResolutionReport markAsMerged(
			final IWorkspaceHandle workspaceHandle,
			final ILogicalChange[] changes,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitor monitor)
			throws TeamRepositoryException {
		// This method and applyAccepted pass 5 where most other wrappers pass 7, and both give
		// false rather than true to runInTransaction; those two arguments are their only setup
		// differences from the other wrappers.
		checkValidTransaction(5);

		if (workspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (changes == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		final ServiceHelper services = new ServiceHelper(this);
		return (ConflictResolutionReport) runInTransaction(
				false,
				new ITransactionRunnable() {

					public Object run() throws TeamRepositoryException {
						IFilesystemService internal = new FilesystemServiceInternal(
								services);
						return internal.markAsMerged(workspaceHandle,
								changes, syncTimes, monitor);
					}
				});
	}

	/**
	 * The workspace, changes and resolutions must be non-null; the two arrays are neither compared
	 * in length nor checked element by element before forwarding.
	 */
	public ConflictResolutionReport applyAccepted(
			final IWorkspaceHandle workspaceHandle,
			final ILogicalChange[] changes,
			final ConflictResolution[] resolutions,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitor monitor)
			throws TeamRepositoryException {
		checkValidTransaction(5);

		if (workspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (changes == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (resolutions == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		final ServiceHelper services = new ServiceHelper(this);
		return (ConflictResolutionReport) runInTransaction(
				false,
				new ITransactionRunnable() {

					public Object run() throws TeamRepositoryException {
						IFilesystemService internal = new FilesystemServiceInternal(
								services);
						return internal.applyAccepted(
								workspaceHandle, changes, resolutions,
								syncTimes, monitor);
					}
				});
	}

	/**
	 * connectionHandle must be a workspace or a baseline handle; a null fails both instanceof
	 * tests and is rejected the same way. Every versionable handle must be non-null, and depth
	 * must lie from -1 to 1, so 2 or -2 is refused.
	 */
	public LoadTree getFileTreeByVersionable(
			final IContextHandle connectionHandle,
			final IComponentHandle componentHandle,
			final IVersionableHandle[] versionableHandles, final int depth,
			final boolean includeFileContents,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitor monitor)
			throws TeamRepositoryException {
		checkValidTransaction(7);

		if (componentHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (!(connectionHandle instanceof IWorkspaceHandle)
				&& !(connectionHandle instanceof IBaselineHandle))
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (versionableHandles == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		for (IVersionableHandle versionable : versionableHandles) {
			if (versionable == null)
				throw new TeamRepositoryException(
						new IllegalArgumentException());
		}
		if (depth < -1 || depth > 1)
			throw new TeamRepositoryException(new IllegalArgumentException());

		final ServiceHelper services = new ServiceHelper(this);
		return (LoadTree) runInTransaction(
				true,
				new ITransactionRunnable() {

					public Object run() throws TeamRepositoryException {
						IFilesystemService internal = new FilesystemServiceInternal(
								services);
						return internal.getFileTreeByVersionable(
								connectionHandle, componentHandle,
								versionableHandles, depth, includeFileContents,
								syncTimes, monitor);
					}
				});
	}

	/**
	 * As in getFileTreeByVersionable, the context must be a workspace or baseline handle, with
	 * null rejected by the instanceof tests, and every change set handle must be non-null; an
	 * empty array is accepted.
	 */
	public IChangeSetSummary[] interpretChanges(
			final IContextHandle connectionHandle,
			final IChangeSetHandle[] changeSets,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitor monitor)
			throws TeamRepositoryException {
		checkValidTransaction(7);

		if (!(connectionHandle instanceof IWorkspaceHandle)
				&& !(connectionHandle instanceof IBaselineHandle))
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (changeSets == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		for (IChangeSetHandle changeSet : changeSets) {
			if (changeSet == null)
				throw new TeamRepositoryException(
						new IllegalArgumentException());
		}

		final ServiceHelper services = new ServiceHelper(this);
		return (IChangeSetSummary[]) runInTransaction(
				true,
				new ITransactionRunnable() {

					public Object run() throws TeamRepositoryException {
						IFilesystemService internal = new FilesystemServiceInternal(
								services);
						return internal.interpretChanges(
								connectionHandle, changeSets, syncTimes,
								monitor);
					}
				});
	}

	/**
	 * Each overlap request must be non-null; no context handle is taken, so the requests alone
	 * carry what the internal service needs.
	 */
	public OverlapResponse[] detectOverlap(
			final OverlapRequest[] overlapRequests,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitor monitor)
			throws TeamRepositoryException {
		checkValidTransaction(7);

		if (overlapRequests == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		for (OverlapRequest request : overlapRequests) {
			if (request == null)
				throw new TeamRepositoryException(
						new IllegalArgumentException());
		}

		final ServiceHelper services = new ServiceHelper(this);
		return (OverlapResponse[]) runInTransaction(
				true,
				new ITransactionRunnable() {

					public Object run() throws TeamRepositoryException {
						IFilesystemService internal = new FilesystemServiceInternal(
								services);
						return internal.detectOverlap(
								overlapRequests, syncTimes, monitor);
					}
				});
	}

	/**
	 * Accepts only a non-null workspace or baseline handle and forwards it with the monitor.
	 */
	public IComponentStateSummary[] getComponentStateSummaries(
			final IContextHandle context,
			final IRepositoryProgressMonitor monitor)
			throws TeamRepositoryException {
		checkValidTransaction(7);

		if (context == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (!(context instanceof IWorkspaceHandle)
				&& !(context instanceof IBaselineHandle))
			throw new TeamRepositoryException(new IllegalArgumentException());

		final ServiceHelper services = new ServiceHelper(this);
		return (IComponentStateSummary[]) runInTransaction(
				true,
				new ITransactionRunnable() {

					public Object run() throws TeamRepositoryException {
						IFilesystemService internal = new FilesystemServiceInternal(
								services);
						return internal
								.getComponentStateSummaries(context, monitor);
					}
				});
	}

	/**
	 * Compares a local and a remote workspace; both handles and the component filter with all its
	 * elements must be non-null, flags must pass WorkspaceComparisonFlags.isValid, and the remote
	 * repository descriptor is not checked, so null may reach the internal layer.
	 */
	public IWorkspaceCompareReport compareWorkspaces(
			final IWorkspaceHandle localWorkspaceHandle,
			final IWorkspaceHandle remoteWorkspaceHandle,
			final RemoteRepoDescriptor remoteRepositoryDescriptor,
			final IComponentHandle[] componentFilter, final int flags,
			final IRepositoryProgressMonitor monitor)
			throws TeamRepositoryException {
		// Passes 1 here, where most other wrappers pass 7.
		checkValidTransaction(1);

		if (localWorkspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (remoteWorkspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (!WorkspaceComparisonFlags.isValid(flags))
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (componentFilter == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		for (IComponentHandle component : componentFilter) {
			if (component == null)
				throw new TeamRepositoryException(
						new IllegalArgumentException());
		}

		final ServiceHelper services = new ServiceHelper(this);
		// The runnable is typed with IWorkspaceCompareReport, so runInTransaction returns that
		// type directly and no cast is needed, unlike the other wrappers.
		return runInTransaction(
				true,
				new ITransactionRunnable<IWorkspaceCompareReport>() {

					public IWorkspaceCompareReport run()
							throws TeamRepositoryException {
						IFilesystemService internal = new FilesystemServiceInternal(
								services);
						return internal
								.compareWorkspaces(localWorkspaceHandle,
										remoteWorkspaceHandle,
										remoteRepositoryDescriptor,
										componentFilter, flags, monitor);
					}
				});
	}

	/**
	 * Returns the constant 1 without starting a transaction, checking it, or using the monitor.
	 */
	public int getCompatabilityLevel(IRepositoryProgressMonitor monitor)
			throws TeamRepositoryException {
		return 1;
	}

}
