/*
 * Marks the items of selected conflict changes as merged by committing them into workspace change
 * sets, one component at a time. run groups the changes per component and filters them with
 * calcOps. It then lets ChangeSetUtils split the chosen versionables among change sets, and commit
 * sends them in one batchCommit per component. Each component that commits adds one Resolution to
 * the shared ConflictResolutionReport. That report is attached to any failure raised after earlier
 * components succeeded.
 */
package com.ibm.team.filesystem.service.internal.operations;

import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.common.internal.ConflictResolutionFailed;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOFactory;
import com.ibm.team.filesystem.common.internal.dto.LogicalConflictReport;
import com.ibm.team.filesystem.common.internal.dto.Resolution;
import com.ibm.team.filesystem.service.internal.Messages;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.filesystem.service.internal.changes.ChangeSetUtils;
import com.ibm.team.filesystem.service.internal.conflicts.ConflictUtilsNew;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.dto.CommitParameter;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.PredecessorInfo;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MarkAsMergedOperation extends ConflictsOperation {
			
	
	private ServiceHelper services;
	private IWorkspaceHandle workspaceHandle;
	/**
	 * Passed unchanged to ChangeSetUtils, createChangeSet and batchCommit, so every server call in
	 * the operation uses the same synchronization times.
	 */
	private ISynchronizationTimes[] syncTimes;
	
	public MarkAsMergedOperation(ServiceHelper services, IWorkspaceHandle workspaceHandle, List changesToMarkAsMerged, IUpdateReport conflictReport, ILogicalConflictReport logicalConflictReport, ISynchronizationTimes[] syncTimes) {
		super(changesToMarkAsMerged, (LogicalConflictReport)logicalConflictReport, conflictReport);
		this.services = services;
		this.workspaceHandle = workspaceHandle;
		this.syncTimes = syncTimes;
	}
	
	public ConflictResolutionReport run(IRepositoryProgressMonitor monitor) throws TeamRepositoryException {		
		// Starts empty; commit appends one Resolution per component whose batch commit runs, so a
		// run with nothing to merge returns a report with no resolutions.
		ConflictResolutionReport result = ConflictUtilsNew.emptyResolutionReport(services, workspaceHandle);
		
		HashMap<UUID, ArrayList<ILogicalChange>> allChangesByComponent = new HashMap<UUID, ArrayList<ILogicalChange>>();
		HashMap<UUID, HashMap<UUID, Integer>> proposedChangesByComponent = new HashMap<UUID, HashMap<UUID,Integer>>();
		HashMap<UUID, HashSet<UUID>> unappliedModifiesByComponent = new HashMap<UUID, HashSet<UUID>>();
		HashMap<UUID, HashSet<UUID>> unappliedMovesByComponent = new HashMap<UUID, HashSet<UUID>>();
		ArrayList<IComponentHandle> components = new ArrayList<IComponentHandle>();
		// Fills the maps keyed by component item id and the list of components to visit; the loop
		// reads each map with component.getItemId().
		organizeChanges(allChangesByComponent, proposedChangesByComponent, unappliedModifiesByComponent, unappliedMovesByComponent, components);
		
		ChangeSetUtils changeSetUtils = new ChangeSetUtils(services, workspaceHandle, syncTimes);
		Iterator iComponents = components.iterator();
		while(iComponents.hasNext()) {
			IComponentHandle component = (IComponentHandle)iComponents.next();
			// ChangeSetUtils keeps state for one component, so it is reset before that component's
			// change sets are organized and its default change set is read.
			changeSetUtils.reset(component);

			//build operation list
			HashMap rawConflictByItemId = organizeRawConflicts(component);
			ArrayList<ILogicalChange> changesForComponent = allChangesByComponent.get(component.getItemId());
			// Keyed by item id, so several changes to one item give a single entry and the item is
			// marked as merged at most once.
			HashMap<UUID, IVersionableHandle> markAsMergeVersionables = new HashMap<UUID, IVersionableHandle>();
			HashSet<UUID> unappliedModifies = unappliedModifiesByComponent.get(component.getItemId());
			HashSet<UUID> unappliedMoves = unappliedMovesByComponent.get(component.getItemId());
			services.checkCancelled(monitor);
			
			for(ILogicalChange change : changesForComponent) {
				calcOps(change, unappliedModifies, unappliedMoves, markAsMergeVersionables);
			}
	
			//commit proposed changes
			HashMap changeSetsToCommit = changeSetUtils.organizeChangeSets(new Collection[]{markAsMergeVersionables.values()});
			commit(component, changeSetsToCommit, changeSetUtils.getDefaultChangeset(component), rawConflictByItemId, result, monitor);
		}
		
		return result;
	}

	/**
	 * Entries with a null key go to the default change set, or to a newly created one when there
	 * is none. Entries that resolve to the same change set share one commit parameter, looked up
	 * by the change set's item id. Empty entries are skipped, and with no parameters left nothing
	 * is committed and no Resolution is added.
	 */
	private void commit(IComponentHandle component, HashMap changeSetsToCommit, IChangeSetHandle defaultChangeSet, HashMap rawConflictByItemId, ConflictResolutionReport result, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		try {
			HashMap<UUID, ICommitParameter> commitParameters = new HashMap<UUID, ICommitParameter>(changeSetsToCommit.size());
			Resolution resolution = FilesystemDTOFactory.eINSTANCE.createResolution();
			
			//set the change sets on the parameter
			Iterator iChangeSets = changeSetsToCommit.entrySet().iterator();
			while(iChangeSets.hasNext()) {
				Map.Entry entry = (Map.Entry)iChangeSets.next();
				ArrayList<IVersionableHandle> proposedMerges = (((ArrayList[])entry.getValue())[0]);
				ArrayList<PredecessorInfo> mergePredecessorInfo = new ArrayList<PredecessorInfo>(proposedMerges.size());
				Iterator i = proposedMerges.iterator();
				while(i.hasNext()) {
					IVersionableHandle proposedMerge = (IVersionableHandle)i.next();
					addPredecessorInfo(proposedMerge.getItemId(), rawConflictByItemId, mergePredecessorInfo);
				}
				
				if(!proposedMerges.isEmpty()) {
					IChangeSetHandle changeSetHandle = (IChangeSetHandle)entry.getKey();
					if(changeSetHandle == null) {
						if(defaultChangeSet != null) {
							changeSetHandle = defaultChangeSet;
						} else {
							changeSetHandle = services.getScmService().createChangeSet(workspaceHandle, component, Messages.getString("MarkAsMergedOperation.0"), true, IScmService.DELTA_PER_INVOCATION, syncTimes, monitor).getItem(); //$NON-NLS-1$
						}
					}
					
					ICommitParameter commitParameter = commitParameters.get(changeSetHandle.getItemId());
					if(commitParameter == null) {
						// Each distinct change set is recorded in the Resolution once, when its
						// parameter is first created.
						resolution.getChangeSet().add(changeSetHandle);
						commitParameter = ICommitParameter.FACTORY.create(changeSetHandle);
						commitParameters.put(changeSetHandle.getItemId(), commitParameter);
					} 
					commitParameter.addItemsToMarkAsMerge(proposedMerges);
					commitParameter.addPredecessorInformation(mergePredecessorInfo);
				}
			}
			
			CommitParameter[] instructions = commitParameters.values().toArray(new CommitParameter[commitParameters.size()]);
			if(instructions.length > 0) {
				WorkspaceUpdateReportResult report = services.getScmService().batchCommit(workspaceHandle, instructions, IScmService.DELTA_PER_INVOCATION, syncTimes, monitor);
				resolution.setUpdateReport(report.getReport());
				result.getResolutions().add(resolution);
			}
		} catch(TeamRepositoryException e) {
			// Resolutions already in the report come from components committed earlier in this
			// run. The exception is therefore wrapped with that partial report as data; with none
			// it is rethrown unchanged.
			if(!result.getResolutions().isEmpty()) {
				ConflictResolutionFailed failure = new ConflictResolutionFailed(Messages.getString("MarkAsMergedOperation.1"), e); //$NON-NLS-1$
				failure.setData(result);
				throw failure;
			}
			throw e;
		}
	}
	
	
	/**
	 * Type 4 is added unless its item id is in unappliedMoves, and type 8 unless it is in
	 * unappliedModifies. Types 1, 2 and 16 are always added, and any other type adds nothing. The
	 * branches are tried in order, so a change for which isChangeType(4) holds is decided by the
	 * first branch alone. Example: a type 8 change to an item in unappliedModifies is dropped,
	 * while a type 2 change to that item still adds it.
	 */
	private void calcOps(ILogicalChange change, HashSet<UUID> unappliedModifies, HashSet<UUID> unappliedMoves, Map markAsMergeVersionables) {
		if(change.isChangeType(4)) {
			if(!unappliedMoves.contains(change.item().getItemId())) {
				markAsMergeVersionables.put(change.item().getItemId(), change.item()); 
			}
		} else if(change.isChangeType(1) || change.isChangeType(2) || change.isChangeType(16)) {
			markAsMergeVersionables.put(change.item().getItemId(), change.item());
		} else if(change.isChangeType(8)) {
			if(!unappliedModifies.contains(change.item().getItemId())) {
				markAsMergeVersionables.put(change.item().getItemId(), change.item());
			}
		}
	}	

}
