/*
 * Applies the accepted side of a conflict report to a workspace, one component at a time. For each
 * component, calcOps turns each logical change into per-item plans: inject a proposed state, save
 * a relocated working copy, delete an item or folder subtree, or mark an item as merged.
 * Caller-supplied ConflictResolution entries, keyed by item id, can override where an item lands.
 * saveItem, deleteFromConfig and injectVersionable keep an item out of plans that would contradict
 * each other. run then prunes mark-as-merge entries, groups the five plans by change set through
 * ChangeSetUtils, and commit issues one batch commit per component into a single shared
 * ConflictResolutionReport.
 */
package com.ibm.team.filesystem.service.internal.operations;

import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.common.internal.ConflictResolutionFailed;
import com.ibm.team.filesystem.common.internal.dto.BasicChange;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolution;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOFactory;
import com.ibm.team.filesystem.common.internal.dto.LogicalChange;
import com.ibm.team.filesystem.common.internal.dto.LogicalConflictReport;
import com.ibm.team.filesystem.common.internal.dto.Resolution;
import com.ibm.team.filesystem.service.internal.Messages;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.filesystem.service.internal.changes.ChangeSetUtils;
import com.ibm.team.filesystem.service.internal.changes.DiffUtil;
import com.ibm.team.filesystem.service.internal.conflicts.ConflictUtilsNew;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.dto.CommitParameter;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.PredecessorInfo;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.service.IScmItemService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ApplyAcceptedOperation extends ConflictsOperation {

	private ServiceHelper services;
	/**
	 * Caller-chosen resolutions keyed by the resolved item's id; calcOps looks them up to replace
	 * the parent and name a change would otherwise land at.
	 */
	private HashMap resolutions;
	private IWorkspaceHandle workspaceHandle;
	/**
	 * Passed unchanged to ChangeSetUtils, to change set creation and to the batch commit.
	 */
	private ISynchronizationTimes[] syncTimes;

	public ApplyAcceptedOperation(ServiceHelper services, IWorkspaceHandle workspaceHandle,
			List changesToOverride, List conflictResolutions,
			IUpdateReport conflictReport,
			ILogicalConflictReport logicalConflictReport, ISynchronizationTimes[] syncTimes) {
		// The logical report must be a LogicalConflictReport, or this cast throws
		// ClassCastException before any field is set.
		super(changesToOverride, (LogicalConflictReport) logicalConflictReport, conflictReport);
		this.services = services;
		this.workspaceHandle = workspaceHandle;
		resolutions = new HashMap();
		Iterator i = conflictResolutions.iterator();
		while (i.hasNext()) {
			ConflictResolution conflictResolution = (ConflictResolution)i.next();
			// Each resolution needs a non-null item; if two resolutions name the same item, the
			// later one in the list replaces the earlier.
			resolutions.put(conflictResolution.getItem().getItemId(), conflictResolution);
		}
		this.syncTimes = syncTimes;
	}

	/**
	 * Components are processed in the order organizeChanges put them in components, and every
	 * per-component map below is looked up by the component's item id.
	 */
	public ConflictResolutionReport run(
			IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		// Starts empty; each component that commits anything adds one Resolution to this shared
		// report.
		ConflictResolutionReport result = ConflictUtilsNew.emptyResolutionReport(services, workspaceHandle);
		HashMap<UUID, ArrayList<ILogicalChange>> allChangesByComponent = new HashMap();
		HashMap<UUID, HashMap<UUID, Integer>> proposedChangesByComponent = new HashMap();
		HashMap<UUID, HashMap<UUID, ILogicalChange>> allChangesByIdByComponent = new HashMap();
		HashMap<UUID, HashSet<UUID>> unappliedModifiesByComponent = new HashMap();
		HashMap<UUID, HashSet<UUID>> unappliedMovesByComponent = new HashMap();
		ArrayList<IComponentHandle> components = new ArrayList();
		organizeChanges(allChangesByComponent, proposedChangesByComponent, unappliedModifiesByComponent, unappliedMovesByComponent, components);
		organizeChangesById(allChangesByIdByComponent);
		ChangeSetUtils changeSetUtils = new ChangeSetUtils(services, workspaceHandle, syncTimes);
		Iterator iComponents = components.iterator();
		while (iComponents.hasNext()) {
			IComponentHandle component = (IComponentHandle)iComponents.next();
			// The one ChangeSetUtils instance is reused, so reset is called with the current
			// component before any change is planned against it.
			changeSetUtils.reset(component);
			// Raw item conflict reports for this component keyed by item id; calcOps skips an item
			// missing here as a change from another component.
			HashMap rawConflictByItemId = organizeRawConflicts(component);
			ArrayList<ILogicalChange> changesForComponent = allChangesByComponent.get(component.getItemId());
			// The five plans are keyed by item id, so an item appears at most once per map and a
			// later put replaces an earlier plan for it.
			HashMap injectVersionables = new HashMap();
			HashMap deleteVersionables = new HashMap();
			HashMap saveVersionables = new HashMap();
			HashMap markAsMergeVersionables = new HashMap();
			HashMap subtreeDeletes = new HashMap();
			HashSet<UUID> unappliedModifies = unappliedModifiesByComponent.get(component.getItemId());
			HashSet<UUID> unappliedMoves = unappliedMovesByComponent.get(component.getItemId());
			HashMap<UUID, ILogicalChange> allChangesById = allChangesByIdByComponent.get(component.getItemId());
			HashMap<UUID, Integer> proposedChanges = proposedChangesByComponent.get(component.getItemId());
			// Cancellation is checked once per component, not between individual changes.
			services.checkCancelled(monitor);
			for (ILogicalChange change : changesForComponent) {
				// Changes are planned in list order, and order matters: saveItem and
				// deleteFromConfig drop earlier inject or save entries, while injectVersionable
				// only refuses items already scheduled for deletion.
				calcOps(component, proposedChanges, unappliedModifies, unappliedMoves, change, rawConflictByItemId, changeSetUtils, injectVersionables, deleteVersionables, saveVersionables, markAsMergeVersionables, subtreeDeletes);
				// Relations are recorded for every change, including those calcOps returned early
				// on.
				recordRelation(change, allChangesById, changeSetUtils);
			}
			// Mark-as-merge entries are pruned only after every change is planned, since a later
			// change may schedule a save, delete, inject or subtree delete for the same item;
			// deleteFromConfig never touches this map, so this pass is what removes such items.
			Iterator i = markAsMergeVersionables.entrySet().iterator();
			while (i.hasNext()) {
				IVersionableHandle markAsMerged = (IVersionableHandle)((Map.Entry)i.next()).getValue();
				// only mark as merged when no other operation touches the item
				if (!saveVersionables.containsKey(markAsMerged.getItemId()) && !deleteVersionables.containsKey(markAsMerged.getItemId()) && !injectVersionables.containsKey(markAsMerged.getItemId()) && !subtreeDeletes.containsKey(markAsMerged.getItemId())) {
					// keep it
				} else {
					// Removing through the iterator keeps the walk free of
					// ConcurrentModificationException.
					i.remove();
				}			
			}
			// The order save, delete, inject, merge, subtree-delete must match indexes 0 to 4 that
			// commit reads from each grouped entry.
			HashMap changeSetsToCommit = changeSetUtils.organizeChangeSets(new Collection[] {saveVersionables.values(), deleteVersionables.values(), injectVersionables.values(), markAsMergeVersionables.values(), subtreeDeletes.values()});
			// A failure here propagates out of the loop, so components already processed stay
			// committed.
			commit(component, changeSetsToCommit, changeSetUtils.getDefaultChangeset(component), rawConflictByItemId, unappliedModifies, unappliedMoves, result, monitor);
		}
		return result;
	}
	/**
	 * Records in ChangeSetUtils a relation from the change's item to the item of each change
	 * listed in getRelatedChanges, skipping relations of an item to itself. The change must be a
	 * LogicalChange, and each related id must be present in allChangesById for this component.
	 */
	private void recordRelation(ILogicalChange change, HashMap<UUID, ILogicalChange> allChangesById, ChangeSetUtils changeSetUtils) {
		Iterator i = ((LogicalChange)change).getRelatedChanges().iterator();
		while (i.hasNext()){
			UUID requiredChangeId = (UUID)i.next();
			ILogicalChange requiredChange = allChangesById.get(requiredChangeId);
			if (!change.item().sameItemId(requiredChange.item())) {
				changeSetUtils.saveRelation(change.item(), requiredChange.item());
			}
		}
	}

	/**
	 * Turns the grouped plans into commit parameters, one per distinct change set id, and submits
	 * them all in a single batchCommit. A null change-set key means no existing change set was
	 * chosen. Those items go to the component's default change set or, when there is none, to a
	 * newly created one, sharing any parameter already made for that change set.
	 */
	private void commit(IComponentHandle component, HashMap changeSetsToCommit, IChangeSetHandle defaultChangeSet,
			HashMap rawConflictByItemId, HashSet<UUID> unappliedModifies, HashSet<UUID> unappliedMoves,
			ConflictResolutionReport result, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		try {
			// collect the operations by change set.
			HashMap<UUID, ICommitParameter> commitParameters = new HashMap(changeSetsToCommit.size());
			Resolution resolution = FilesystemDTOFactory.eINSTANCE.createResolution();
			Iterator iChangeSets = changeSetsToCommit.entrySet().iterator();
			while (iChangeSets.hasNext()) {
				Map.Entry entry = (Map.Entry)iChangeSets.next();
				// Each grouped value is an array of five lists, in the order run passed to
				// organizeChangeSets.
				ArrayList[] toCommit = (ArrayList[])entry.getValue();
				ArrayList<IVersionable> savedItems = toCommit[0];
				ArrayList<IVersionableHandle> deletedItemHandles = toCommit[1];
				ArrayList<IVersionableHandle> injectedItemHandles = toCommit[2];
				ArrayList<IVersionableHandle> mergedItemHandles = toCommit[3];
				ArrayList<IFolderHandle> deleteSubtreeHandles = toCommit[4];
				ArrayList<PredecessorInfo> predecessorInfo = new ArrayList();
				// Items whose id is in unappliedModifies or unappliedMoves get no predecessor
				// information; the set is the same for every entry but is rebuilt on each pass.
				HashSet<UUID> incompleteMerges = new HashSet(unappliedModifies);
				incompleteMerges.addAll(unappliedMoves);
				setPredecessorInfo(savedItems, rawConflictByItemId, incompleteMerges, predecessorInfo);
				setPredecessorInfo(deletedItemHandles, rawConflictByItemId, incompleteMerges, predecessorInfo);
				setPredecessorInfo(injectedItemHandles, rawConflictByItemId, incompleteMerges, predecessorInfo);
				setPredecessorInfo(mergedItemHandles, rawConflictByItemId, incompleteMerges, predecessorInfo);
				setPredecessorInfo(deleteSubtreeHandles, rawConflictByItemId, incompleteMerges, predecessorInfo);
				// An entry with no operations and no predecessor info is skipped before any change
				// set is created for it.
				if (savedItems.isEmpty() && deletedItemHandles.isEmpty() && injectedItemHandles.isEmpty() && mergedItemHandles.isEmpty() && deleteSubtreeHandles.isEmpty() && predecessorInfo.isEmpty()) {
					continue;
				}
				IChangeSetHandle changeSetHandle = (IChangeSetHandle)entry.getKey();
				if (changeSetHandle == null) {
					if (defaultChangeSet != null) {
						changeSetHandle = defaultChangeSet;
					} else {
						// The change set is created in the repository right away, before the batch
						// commit below runs.
						changeSetHandle = services.getScmService().createChangeSet(workspaceHandle, component, Messages.getString("ApplyAcceptedOperation.0"), true, IScmService.DELTA_PER_INVOCATION, syncTimes, monitor).getItem(); //$NON-NLS-1$
					}
				}
				ICommitParameter commitParameter = commitParameters.get(changeSetHandle.getItemId());
				if (commitParameter == null) {
					// A change set is added to the resolution only on first use, even when several
					// grouped entries resolve to it.
					resolution.getChangeSet().add(changeSetHandle);
					commitParameter = ICommitParameter.FACTORY.create(changeSetHandle);
					commitParameters.put(changeSetHandle.getItemId(), commitParameter);
				}
				commitParameter.addFoldersToDeleteSubtree(deleteSubtreeHandles);
				commitParameter.addItemsToDelete(deletedItemHandles);
				commitParameter.addItemsToMarkAsMerge(mergedItemHandles);
				commitParameter.addItemsToRevert(injectedItemHandles);
				commitParameter.addItemsToSave(savedItems);
				commitParameter.addPredecessorInformation(predecessorInfo);
			}
			// The parameters made by ICommitParameter.FACTORY are collected into the
			// CommitParameter array that batchCommit takes.
			CommitParameter[] instructions = commitParameters.values().toArray(new CommitParameter[commitParameters.size()]);
			// A component with nothing to commit adds no Resolution to the report.
			if (instructions.length > 0) {
				WorkspaceUpdateReportResult report = services.getScmService().batchCommit(workspaceHandle, instructions, IScmService.DELTA_PER_INVOCATION, syncTimes, monitor);
				resolution.setUpdateReport(report.getReport());
				result.getResolutions().add(resolution);
			}
		} catch (TeamRepositoryException e) {
			// The report is shared across components, so a non-empty list means earlier components
			// already committed; the failure then carries that partial report as data, otherwise
			// the original exception is rethrown unchanged.
			if (!result.getResolutions().isEmpty()) {
				ConflictResolutionFailed failure = new ConflictResolutionFailed(Messages.getString("ApplyAcceptedOperation.1"), e); //$NON-NLS-1$
				failure.setData(result);
				throw failure;
			}
			throw e;
		}
	}

	/**
	 * Appends predecessor information through the inherited addPredecessorInfo for each handle
	 * whose item id is not in incompleteMerges; an empty list adds nothing.
	 */
	private void setPredecessorInfo(
			ArrayList<? extends IVersionableHandle> versionableHandles,
			Map rawConflictByItemId, HashSet incompleteMerges,
			ArrayList mergePredecessorInfo) {
		for (IVersionableHandle versionableHandle : versionableHandles) {
			UUID itemId = versionableHandle.getItemId();
			if (!incompleteMerges.contains(itemId)) {
				addPredecessorInfo(itemId, rawConflictByItemId, mergePredecessorInfo);
			}
		}
	}

	/**
	 * Plans one logical change by adding entries to the five item-id-keyed maps; apart from
	 * fetching states it does no repository work. The branches test change types 1, 2, 16, 8 and 4
	 * in that order, and only the first matching branch runs.
	 */
	private void calcOps(IComponentHandle component, HashMap<UUID, Integer> proposedChanges, HashSet<UUID> unappliedModifies, HashSet<UUID> unappliedMoves, ILogicalChange change, HashMap rawConflictByItemId, ChangeSetUtils changeSetUtils, Map injectVersionables, Map deleteVersionables, Map saveVersionables, Map markAsMergeVersionables, Map deleteSubtrees) throws TeamRepositoryException {
		if (change.isChangeType(1)) {
			// update content as proposed
			IItemConflictReport conflictReport = (IItemConflictReport)rawConflictByItemId.get(change.item().getItemId());
			if (conflictReport == null) {
				// this must be a change that was only in a different component
				return;
			}
			// destinationParent is consulted only for a conflict that has no resolution.
			IFolderHandle destinationParent = change.parent();
			ConflictResolution resolution = (ConflictResolution)resolutions.get(change.item().getItemId());
			// A caller resolution takes priority over the conflict analysis: the after state is
			// saved under the resolution's parent and name, or injected if it already sits there
			// (see saveItem).
			if (resolution != null) {
				saveItem(change.afterState(), resolution.getParent(),
						resolution.getName(), saveVersionables,
						injectVersionables, deleteVersionables, deleteSubtrees);
			} else if (!(change instanceof ILogicalConflict)) {
				// normal case, no conflict
				injectVersionable(injectVersionables, deleteVersionables, deleteSubtrees, conflictReport.getProposedContributorState());
			} else if (destinationParent == null) {
				// and item without a proposed parent has only one
				// possible resolution and this is it.
				return;
			} else {
				ILogicalConflict conflict = (ILogicalConflict)change;
				// For conflict type 1 the proposed state is always injected; only the first
				// conflicting item is examined, to decide whether another item must also be
				// removed.
				if (conflict.conflictType() == 1) {
					IVersionableHandle conflictingItem = (IVersionableHandle)conflict.conflictingItems().iterator().next();
					if (conflictingItem.sameItemId(conflict.item())) {
						injectVersionable(injectVersionables, deleteVersionables, deleteSubtrees, conflictReport.getProposedContributorState());
					} else {
						// otherwise there must be a naming conflict
						injectVersionable(injectVersionables, deleteVersionables, deleteSubtrees, conflictReport.getProposedContributorState());
						if (!isBeingUndone(conflictingItem, proposedChanges)) {
							// We need to remove the client's version of an item with same location
							// but if we are undoing it then we don't change it but rather let the inject override it.
							deleteFromConfig(deleteVersionables, deleteSubtrees, conflictingItem, saveVersionables, injectVersionables);
							// Records in ChangeSetUtils a relation between the removed item and
							// the item whose proposed state is injected.
							changeSetUtils.saveRelation(conflictingItem, conflictReport.item());
						}
					}
				} else if (conflict.conflictType() == 2) {
					injectVersionable(injectVersionables, deleteVersionables, deleteSubtrees, conflictReport.getProposedContributorState());
				}
			}
		} else if (change.isChangeType(2)) {
			// Outside a conflict the delete is planned without checking for a raw conflict report,
			// unlike conflict type 5.
			if (!(change instanceof ILogicalConflict)) {
				deleteVersionable(deleteVersionables, change.item());
			} else {
				ILogicalConflict conflict = (ILogicalConflict)change;
                // other conflict types need no operation for the delete
                switch (conflict.conflictType()) {
                    case 5:
                        IItemConflictReport conflictReport = (IItemConflictReport)rawConflictByItemId.get(change.item().getItemId());
                        if (conflictReport == null) {
                            // this must be a change that was only in a different component
                            break;
                        }
                        deleteVersionable(deleteVersionables, change.item());
                        break;
                    case 3:
                        // Conflict type 3: every conflicting item gets a relation to the deleted
                        // item, only those not being undone are removed, and the deleted item
                        // itself is always scheduled for deletion.
                        Iterator i = conflict.conflictingItems().iterator();
                        while (i.hasNext()) {
                            IVersionableHandle itemAdded = (IVersionableHandle)i.next();
                            if (!isBeingUndone(itemAdded, proposedChanges)) {
                                // if not undoing then remove incoming when the container is deleted
                                deleteFromConfig(deleteVersionables, deleteSubtrees, itemAdded, saveVersionables, injectVersionables);                                
                            }
                            changeSetUtils.saveRelation(itemAdded, change.item());
                        }
                        deleteVersionable(deleteVersionables, change.item());
                        break;
                    case 4:
                        deleteVersionable(deleteVersionables, change.item());
                        break;
                    default:
                        break;
                }
			}
		} else if (change.isChangeType(16)) {
			// Planned unconditionally; run later drops it if any other plan touches the same item.
			markAsMergeVersionables.put(change.item().getItemId(), change.item());
		} else if (change.isChangeType(8)) {
			// A change of type 8 lacking either its new or its old parent plans nothing.
			if (change.parent() == null || change.oldParent() == null) {
				return;
			}
			IItemConflictReport conflictReport = (IItemConflictReport)rawConflictByItemId.get(change.item().getItemId());
			if (conflictReport == null) {
				// this must be a change that was only in a different component
				return;
			}
			// The target location starts as the change's own parent and name; conflict types 7 and
			// 8 may replace it with a resolution's.
			IFolderHandle proposedParent = change.parent();
			String proposedName = ((BasicChange)change).getName();
			if (change instanceof ILogicalConflict) {
				ILogicalConflict conflict = (ILogicalConflict)change;
				int conflictType = conflict.conflictType();
				if (conflictType == 7) {
					ConflictResolution resolution = (ConflictResolution)resolutions.get(change.item().getItemId());
					// With no resolution, or one that keeps the change's own parent and name, the
					// target stays and the first conflicting item is removed unless it is being
					// undone; a differing resolution instead supplies the target and nothing is
					// removed.
					if (resolution == null || (resolution.getParent().sameItemId(change.parent()) && resolution.getName().equals(((LogicalChange)change).getName()))) {
						IVersionableHandle conflictingItem = (IVersionableHandle)conflict.conflictingItems().iterator().next();
						if (!isBeingUndone(conflictingItem, proposedChanges)) {
							// We need to remove the client's version of an item with same location
							// but if we are undoing it then we don't change it but rather let the inject override it.
							deleteFromConfig(deleteVersionables, deleteSubtrees, conflictingItem, saveVersionables, injectVersionables);
							changeSetUtils.saveRelation(conflictingItem, change.item());
						}
					} else {
						// the destination requires a parent that is not
						// related to its original location and a name of
						// the target parent.
						proposedParent = resolution.getParent();
						proposedName = resolution.getName();
					}
				}
				else if (conflictType == 8) {
					ConflictResolution resolution = (ConflictResolution)resolutions.get(change.item().getItemId());
					if (resolution == null) {
						// then no choice with there is only one target.
					} else {
						// the destination requires a parent that is not
						// related to its original location and a name of
						// the target parent.
						proposedParent = resolution.getParent();
						proposedName = resolution.getName();
					}
				}
			}
			if (conflictReport.getSelectedContributorState() == null) {
				// simple case. change was only made by one party.
				if (change.parent().sameItemId(proposedParent) && ((BasicChange)change).getName().equals(proposedName)) {
					// Without a replacing resolution the target equals the change's own parent and
					// name, so the proposed state is injected as is; a differing resolution leads
					// to a saved working copy at the resolution's location.
					injectVersionable(injectVersionables, deleteVersionables, deleteSubtrees, conflictReport.getProposedContributorState());
				} else {
					saveItem(conflictReport.getProposedContributorState(), proposedParent, proposedName, saveVersionables, injectVersionables, deleteVersionables, deleteSubtrees);
				}
			} else {
				// The three states are fetched in one call and read back by position: common
				// ancestor, selected, proposed.
				IVersionable[] versionables = services.getScmItemService().fetchStates(new IVersionableHandle[] {
						conflictReport.getCommonAncestorState(),
						conflictReport.getSelectedContributorState(),
						conflictReport.getProposedContributorState()
				}, IScmItemService.COMPLETE);
				IVersionable common = versionables[0];
				IVersionable selected = versionables[1];
				IVersionable proposed = versionables[2];
				int selectedDiff = DiffUtil.compare(common, selected);
				int proposedDiff = DiffUtil.compare(common, proposed);
				// The proposed state wins unless the item id is in unappliedModifies, or
				// proposedDiff is 8 while selectedDiff is not 16; for example proposedDiff 8 with
				// selectedDiff 16 still takes the proposed branch.
				if (!unappliedModifies.contains(change.item().getItemId()) && (!(proposedDiff == 8) || selectedDiff == 16)) {
					// The proposed state is injected when it already sits at the target location,
					// otherwise saved there as a working copy.
					if (proposed.getParent().sameItemId(proposedParent) && proposed.getName().equals(proposedName)) {
						injectVersionable(injectVersionables, deleteVersionables, deleteSubtrees, conflictReport.getProposedContributorState());
					} else {
						saveItem(proposed, proposedParent, proposedName, saveVersionables, injectVersionables, deleteVersionables, deleteSubtrees);
					}
				} else {
					// Otherwise the selected state is saved at the target location.
					saveItem(selected, proposedParent, proposedName, saveVersionables, injectVersionables, deleteVersionables, deleteSubtrees);
				}
			}
		} else if (change.isChangeType(4)) {
			// update attributes as proposed
			IItemConflictReport conflictReport = (IItemConflictReport)rawConflictByItemId.get(change.item().getItemId());
			if (conflictReport == null) {
				// this must be a change that was only in a different component
				return;
			}
			if (conflictReport.getSelectedContributorState() == null) {
				// simple case. change was only made on the client.
				IFolderHandle proposedParent = change.parent();
				String proposedName = ((BasicChange)change).getName();
				// Here any resolution overrides the target, without the conflict-type test used
				// for type 8 changes.
				ConflictResolution resolution = (ConflictResolution)resolutions.get(change.item().getItemId());
				if (resolution != null) {
					// the destination requires a parent that is not
					// related to its original location and a name of
					// the target parent.
					proposedParent = resolution.getParent();
					proposedName = resolution.getName();
				} 
				
				if (change.parent().sameItemId(proposedParent) && ((BasicChange)change).getName().equals(proposedName)) {
					injectVersionable(injectVersionables, deleteVersionables, deleteSubtrees, conflictReport.getProposedContributorState());
				} else {
					saveItem(conflictReport.getProposedContributorState(), proposedParent, proposedName, saveVersionables, injectVersionables, deleteVersionables, deleteSubtrees);
				}
			} else {
				IVersionable[] versionables = services.getScmItemService().fetchStates(new IVersionableHandle[] {
						conflictReport.getCommonAncestorState(),
						conflictReport.getSelectedContributorState(),
						conflictReport.getProposedContributorState()
				}, IScmItemService.COMPLETE);
				IVersionable common = versionables[0];
				IVersionable selected = versionables[1];
				IVersionable proposed = versionables[2];
				int selectedDiff = DiffUtil.compare(common, selected);
				int proposedDiff = DiffUtil.compare(common, proposed);
				// Mirrors the type 8 test using unappliedMoves and proposedDiff 4. When it passes,
				// the proposed state is injected unless a resolution names a different location.
				if (!unappliedMoves.contains(change.item().getItemId()) && (!(proposedDiff == 4) || selectedDiff == 16)) {
					IFolderHandle proposedParent = change.parent();
					String proposedName = ((BasicChange)change).getName();
					ConflictResolution resolution = (ConflictResolution)resolutions.get(change.item().getItemId());
					if (resolution != null && (!resolution.getParent().sameItemId(proposedParent) || !resolution.getName().equals(proposedName))) {
						// the destination requires a parent that is not
						// related to its original location and a name of
						// the target parent.
						saveItem(proposed, resolution.getParent(), resolution.getName(), saveVersionables, injectVersionables, deleteVersionables, deleteSubtrees);
					} else {
						injectVersionable(injectVersionables, deleteVersionables, deleteSubtrees, conflictReport.getProposedContributorState());
					}
				} else {
					// The proposed content is saved at the selected state's parent and name.
					saveItem(proposed, selected.getParent(), selected.getName(), saveVersionables, injectVersionables, deleteVersionables, deleteSubtrees);
				}				
			}
		}
	}

	/**
	 * Plans a save of afterState at parent and name, first dropping any inject planned for the
	 * item; if the item is already in either delete plan nothing is planned and the dropped inject
	 * is not restored. A repeated save moves the existing working copy, so the last call decides
	 * the location.
	 */
	private void saveItem(IVersionableHandle afterState, IFolderHandle parent,
			String name, Map saveVersionables,
			Map injectVersionables, Map deleteVersionables, Map deleteSubtrees)
			throws TeamRepositoryException {
		UUID itemId = afterState.getItemId();
		injectVersionables.remove(itemId);
		if (deleteSubtrees.containsKey(itemId) || deleteVersionables.containsKey(itemId)) {
			// skip because the item or its parent is being deleted
		} else {
			// A value found here is a working copy from an earlier call, so it is updated in place
			// without the location check below.
			IVersionable item = (IVersionable)saveVersionables.get(afterState.getItemId());
			if (item != null) {
				item.setParent(parent);
				item.setName(name);
			} else {
				// States that already carry full data are used directly; otherwise the complete
				// state is fetched from the repository.
				if (afterState.hasFullState()) {
					item = (IVersionable)afterState;
				} else {
					item = services.getScmItemService().fetchState(afterState, IScmItemService.COMPLETE);
				}
				// Example: a state in folder F named a.txt, with target F and a.txt, matches, so
				// it is injected instead of saved unchanged.
				if (sameLocation(item, parent, name)) {
					injectVersionable(injectVersionables, deleteVersionables, deleteSubtrees, afterState);
				} else {
					// The setters act on a working copy, never on the passed or fetched state.
					item = (IVersionable)item.getWorkingCopy();
					item.setName(name);
					item.setParent(parent);
					saveVersionables.put(item.getItemId(), item);
				}
			}
		}
	}

	/**
	 * Compares parent by item id and name with equals, treating null on both sides as a match; a
	 * null target parent matches only an item whose parent is also null.
	 */
	private boolean sameLocation(IVersionable item, IFolderHandle parent, String name) {
		if ((parent == null && item.getParent() != null) ||
			(parent != null && !parent.sameItemId(item.getParent())) ||
			(name == null && item.getName() != null) ||
			(name != null && !name.equals(item.getName()))) {
				return false;
		} else {
			return true;
		}
	}

	/**
	 * Removes an item standing in the way: folders go to the subtree-delete plan, other items to
	 * the item-delete plan. Pending inject or save plans for the item are dropped so it is only
	 * scheduled for removal; any mark-as-merge entry is dropped later in run.
	 */
	private void deleteFromConfig(Map deleteVersionables, Map deleteSubtrees,
			IVersionableHandle itemInWay, Map saveVersionables, Map injectVersionables) {
		if (itemInWay instanceof IFolderHandle) {
			deleteSubtrees.put(itemInWay.getItemId(), itemInWay);
		} else {
			deleteVersionable(deleteVersionables, itemInWay);
		}
		// drop any other operation planned on the same item
		injectVersionables.remove(itemInWay.getItemId());
		saveVersionables.remove(itemInWay.getItemId());
	}

	/**
	 * True when the item's flags in proposedChanges include bit 8 or bit 2; an item absent from
	 * the map gives false. For example, flags 10 give true and flags 4 give false.
	 */
	private boolean isBeingUndone(IVersionableHandle conflictingItem, HashMap<UUID, Integer> proposedChanges) {
		Integer changeType = proposedChanges.get(conflictingItem.getItemId());
		if (changeType == null) {
			return false;
		} else if ((changeType & 8) == 8 || (changeType & 2) == 2) {
			return true;
		}
		return false;
	}

	/**
	 * commit passes these entries as items to revert. The entry is skipped if the item is in
	 * either delete plan, and a repeated inject replaces the earlier state.
	 */
	private void injectVersionable(Map injectVersionables, Map deleteVersionables, Map deleteSubtrees, IVersionableHandle proposedState) {
		UUID itemId = proposedState.getItemId();
		if (deleteSubtrees.containsKey(itemId) || deleteVersionables.containsKey(itemId)) {
			// skip because the item or its parent is being deleted
		} else {
			injectVersionables.put(itemId, proposedState);
		}
	}

	/**
	 * Records a delete keyed by item id; unlike deleteFromConfig it leaves any inject or save
	 * already planned for the item in place.
	 */
	private void deleteVersionable(Map deleteVersionables, IVersionableHandle versionable) {
		deleteVersionables.put(versionable.getItemId(), versionable);
	}

}
