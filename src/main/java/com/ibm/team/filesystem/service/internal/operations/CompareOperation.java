/*
 * Compares a local workspace with a remote one, repeating the comparison until both workspaces
 * stay unchanged for a whole pass. Each pass refreshes the workspaces to record starting points
 * and runs the SCM comparison. It then builds the baselines and change sets that would be
 * accepted, passes them to acceptCombined, and has the filesystem service interpret the resulting
 * conflicts. The workspaces are refreshed again from those starting points, and if either changed
 * meanwhile the pass is discarded and the loop repeats. The latest CompareResult is kept in a
 * field so that a failure can carry the sync report gathered so far.
 */
package com.ibm.team.filesystem.service.internal.operations;

import com.ibm.team.filesystem.common.CompareWorkspacesException;
import com.ibm.team.filesystem.common.IFilesystemService;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.common.IWorkspaceCompareReport;
import com.ibm.team.filesystem.common.internal.dto.CompareResult;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOFactory;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.dto.ComponentInfo;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("restriction")
public class CompareOperation {
	private ServiceHelper services;
	private IWorkspaceHandle localWorkspaceHandle;
	private IWorkspaceHandle remoteWorkspaceHandle;
	/**
	 * When null, run refreshes and watches both workspaces; otherwise only the local one is
	 * refreshed and checked for changes.
	 */
	private RemoteRepoDescriptor remoteDescriptor;
	/**
	 * Rebuilt at the start of each pass in run, and read by both exception paths to attach the
	 * sync report to the thrown exception.
	 */
	private CompareResult compareResult;
	private int flags;
	/**
	 * Components the comparison is limited to; an empty array means no limit. It must not be null,
	 * because run wraps it with Arrays.asList.
	 */
	private IComponentHandle[] filter;

	public CompareOperation(ServiceHelper services, IWorkspaceHandle localWorkspaceHandle, IWorkspaceHandle remoteWorkspaceHandle, RemoteRepoDescriptor remoteRepositoryDescriptor, IComponentHandle[] componentFilter, int flags) {
		this.services = services;
		this.localWorkspaceHandle = localWorkspaceHandle;
		this.remoteWorkspaceHandle = remoteWorkspaceHandle;
		this.flags = flags;
		remoteDescriptor = remoteRepositoryDescriptor;
		filter = componentFilter;
	}

	public IWorkspaceCompareReport run(IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		IScmService scm = services.getScmService();
		IFilesystemService filesystem = services.getFileSystemService();
		// One refresh parameter for the local workspace, plus one for the remote workspace when no
		// remote descriptor is given; startingPoints and endingPoints use the same indexing.
		int numberOfLocalWorkspaces = remoteDescriptor == null ? 2 : 1;
		WorkspaceRefreshParameter[] refreshParameters = new WorkspaceRefreshParameter[numberOfLocalWorkspaces];
		refreshParameters[0] = ScmDtoFactory.eINSTANCE.createWorkspaceRefreshParameter();
		refreshParameters[0].setWorkspace(localWorkspaceHandle);
		if (remoteDescriptor == null) {
			refreshParameters[1] = ScmDtoFactory.eINSTANCE.createWorkspaceRefreshParameter();
			refreshParameters[1].setWorkspace(remoteWorkspaceHandle);
		}
		Collection<IComponentHandle> filtration = Arrays.asList(filter);
		// Because of the pre-decrement, at most 99 passes run: the counter reaches 0 at the start
		// of the hundredth pass, which throws a CompareWorkspacesException carrying the stale-data
		// message and the previous pass's sync report.
		int retryCount = 100;
		while (true) {
			services.checkCancelled(monitor);
			if (--retryCount <= 0) {
				CompareWorkspacesException exception = new CompareWorkspacesException(new StaleDataException().getMessage());
				exception.setData(compareResult.getSyncReport());
				throw exception;
			}

			// A fresh result each pass, so nothing from a discarded pass leaks into the returned
			// one.
			compareResult = FilesystemDTOFactory.eINSTANCE.createCompareResult();
			WorkspaceRefreshResult[] startingPoints = scm.refreshWorkspaces(refreshParameters, monitor);
			// Components outside the filter are handed to compareWorkspaces as exclusions, so the
			// sync report covers only filtered components.
			Collection<IComponentHandle> exclusion = determineExcludedComponents(filtration, startingPoints);
			IChangeHistorySyncReport syncReport =
					scm.compareWorkspaces(localWorkspaceHandle, remoteWorkspaceHandle,
							remoteDescriptor, flags, exclusion.toArray(new IComponentHandle[exclusion.size()]), null,
							monitor);
			compareResult.setSyncReport(syncReport);
			IChangeSetHandle[] actives = scm.activeChangeSets(remoteWorkspaceHandle, null, monitor);
			List<IChangeSetHandle> toAcceptChangeSets = syncReport.incomingChangeSetsAfterBasis();
			List<IBaselineHandle> toAcceptBaselines = new ArrayList<IBaselineHandle>(syncReport
					.incomingBaselines().size());

			// Common components are those present on both sides, matched by item id, and further
			// narrowed to the filter when one is given; the local handle is kept as the map value.
			Map<UUID, IComponentHandle> commonComponents = new HashMap<UUID, IComponentHandle>();
			for (IComponentHandle local: compareResult.syncReport().localComponents()) {
				commonComponents.put(local.getItemId(), local);
			}
			Set<UUID> remote = new HashSet<UUID>();
			for (IComponentHandle r: compareResult.syncReport().remoteComponents()) {
				remote.add(r.getItemId());
			}
			commonComponents.keySet().retainAll(remote);
			if (!filtration.isEmpty()) {
				commonComponents.keySet().retainAll(ConfigUtil.getItemIds(filtration));
			}
			// Only the first incoming baseline of each common component is accepted; components
			// with no incoming baselines contribute nothing.
			for (IComponentHandle common: commonComponents.values()) {
				List<IBaselineHandle> incoming =
						compareResult.syncReport().incomingBaselines(common);
				if (incoming.isEmpty()) {
					continue;
				}
				toAcceptBaselines.add(incoming.get(0));
			}
			// Change sets still active in the remote workspace are dropped from the change sets to
			// accept, matched by item id.
			if (actives.length != 0) {
				Set<UUID> activeIds = new HashSet<UUID>();
				for (IChangeSetHandle cs : actives) {
					activeIds.add(cs.getItemId());
				}
				for (Iterator<IChangeSetHandle> i = toAcceptChangeSets.iterator(); i.hasNext();) {
					IChangeSetHandle cs = i.next();
					if (activeIds.contains(cs.getItemId())) {
						i.remove();
					}
				}
			}

			services.checkCancelled(monitor);
			// Only failures from here on are wrapped in CompareWorkspacesException with the sync
			// report attached; failures from the earlier refresh and compare calls propagate as
			// they are.
			try {
				IUpdateReport preflight =
						scm.acceptCombined(localWorkspaceHandle, 1, remoteWorkspaceHandle,
								remoteDescriptor,
								toAcceptBaselines.toArray(new IBaselineHandle[toAcceptBaselines.size()]),
								toAcceptChangeSets
								.toArray(new IChangeSetHandle[toAcceptChangeSets.size()]), null, null,
								monitor)
								.getReport();
				ILogicalConflictReport logical =
						filesystem.interpretConflicts(localWorkspaceHandle,
								preflight.conflicts().toArray(
										new IItemConflictReport[preflight.conflicts().size()]), null, monitor);


				// Refreshing from the starting points makes the ending points describe only what
				// changed since this pass began.
				WorkspaceRefreshParameter[] workspaceRefreshParameters = new WorkspaceRefreshParameter[numberOfLocalWorkspaces];
				workspaceRefreshParameters[0] = startingPoints[0].createRefreshParameter();
				if (remoteDescriptor == null) {
					workspaceRefreshParameters[1] = startingPoints[1].createRefreshParameter();
				}
				WorkspaceRefreshResult[] endingPoints = scm.refreshWorkspaces(workspaceRefreshParameters, monitor);

				// A change in either watched workspace means the sync report and conflicts may
				// describe different states, so the whole pass is redone.
				if (hasChanged(startingPoints[0], endingPoints[0])
						|| (remoteDescriptor == null && hasChanged(startingPoints[1], endingPoints[1]))) {
					continue;
				}

				// Reached only when the watched workspaces were unchanged, so the sync report and
				// the logical conflict report describe the same state.
				compareResult.setLogicalConflictReport(logical);
				return compareResult;

			} catch (TeamRepositoryException tre) {
				CompareWorkspacesException compare = new CompareWorkspacesException(tre);
				compare.setData(compareResult.getSyncReport());
				throw compare;
			}
		}

	}

	/**
	 * Builds the components to exclude: every component found in any non-null starting point,
	 * keyed by item id so a component seen in both workspaces appears once, minus the filter's
	 * ids. An empty filter excludes nothing. For example, workspaces holding A, B and C with
	 * filter {B} yield exclusions A and C.
	 */
	private Collection<IComponentHandle> determineExcludedComponents(Collection<IComponentHandle> filtration, WorkspaceRefreshResult[] startingPoints) {
		if (filtration.isEmpty()) {
			return Collections.emptyList();
		}
		Map<UUID, IComponentHandle> result = new HashMap<UUID, IComponentHandle>();
		for (int i = 0; i < startingPoints.length; i++) {
			if (startingPoints[i] != null) {
				List<ComponentInfo> infos = startingPoints[i].getComponents();
				for(ComponentInfo info : infos) {
					IComponentHandle component = info.getComponent();
					result.put(component.getItemId(), component);
				}
			}
		}
		result.keySet().removeAll(ConfigUtil.getItemIds(filtration));
		return result.values();
	}

	/**
	 * A different state id, or any removed or listed component in the later refresh, counts as a
	 * change. Two null results count as unchanged.
	 */
	private boolean hasChanged(WorkspaceRefreshResult before, WorkspaceRefreshResult after) {
		if (before == null && after == null) {
			return false;
		}
		if (!before.getWorkspace().sameStateId(after.getWorkspace())) {
			return true;
		}
		if (!after.getRemovedComponents().isEmpty()) {
			return true;
		}
		if (!after.getComponents().isEmpty()) {
			return true;
		}
		return false;
	}
}
