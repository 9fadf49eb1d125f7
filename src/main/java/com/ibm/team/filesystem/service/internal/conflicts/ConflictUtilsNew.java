package com.ibm.team.filesystem.service.internal.conflicts;

import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.internal.dto.BasicChange;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOFactory;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOPackage;
import com.ibm.team.filesystem.common.internal.dto.LogicalChange;
import com.ibm.team.filesystem.common.internal.dto.LogicalConflict;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.filesystem.service.internal.changes.ChangeUtils;
import com.ibm.team.filesystem.service.internal.changes.DiffUtil;
import com.ibm.team.filesystem.service.internal.changes.PathCalculator;
import com.ibm.team.filesystem.service.internal.util.ScmServiceIteratorFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.dto.ItemConflictReport;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.service.IScmItemService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Sorts the changes that would merge the conflict reports into pending work, deferred work and
 * logical conflicts. calcLogicalConflicts must run before any getter is used, since the
 * collections it fills start unset.
 */
public class ConflictUtilsNew{
	
	private ChangeUtils changeUtils;
	private Collection<IItemConflictReport> conflictReports;
	private HashMap conflictReportMap;
	private HashMap<UUID, ILogicalChange> pendingWork; // list of changes that should be performed
	private Collection logicalConflicts;
	private Collection deferredWork; // changes held back by one or more conflicts
	/**
	 * Item ids of every change that became a conflict or was deferred.
	 */
	private HashSet incompleteMerges;
	private ServiceHelper services;
	private IWorkspaceHandle workspace;
	private IComponentHandle component;
	private HashMap<UUID, IVersionable> selectedVersionables;
	private ISynchronizationTimes[] syncTimes;
	private Map<UUID, IVersionable> cachedVersionables;
	
    public ConflictUtilsNew(IWorkspaceHandle workspace, IComponentHandle component, Collection<IItemConflictReport> conflictReports, ServiceHelper serviceHelper, ISynchronizationTimes[] syncTimes) {
		this.conflictReports = conflictReports;
		this.services = serviceHelper;
		this.workspace = workspace;
		this.component = component;
		this.syncTimes = syncTimes;
		selectedVersionables = new HashMap<UUID, IVersionable>();
		incompleteMerges = new HashSet();
		// Keyed by item id. If two reports share an item, the later one in iteration order
		// replaces the earlier.
		conflictReportMap = new HashMap(conflictReports.size());
		for (Iterator conflictIterator = conflictReports.iterator(); conflictIterator.hasNext();) {
			IItemConflictReport report = (IItemConflictReport) conflictIterator.next();
			conflictReportMap.put(report.item().getItemId(), report);
		}
	}
    
    /**
     * Key for a name slot inside a parent folder. equals and hashCode compare the same two fields,
     * with null allowed in either, so it works as a HashMap key.
     */
    private class NameParent {
		
    	public UUID parentItemId;
		public String name;
		
		public NameParent(String name, UUID parentItemId) {
			this.name = name;
			this.parentItemId = parentItemId;
		}
		
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result
					+ ((parentItemId == null) ? 0 : parentItemId.hashCode());
			return result;
		}
		
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			NameParent other = (NameParent) obj;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			if (parentItemId == null) {
				if (other.parentItemId != null)
					return false;
			} else if (!parentItemId.equals(other.parentItemId))
				return false;
			return true;
		}
	}
    
    /**
     * Runs after conflicted changes have left pendingWork. The lookup maps are filled from both
     * conflicts and pending work before any link is made, so a pending change can be linked to a
     * conflict regardless of iteration order.
     */
    private void calculateDependencies() {
		HashMap moveDeleteMap = new HashMap(); 
		HashMap addMap = new HashMap();
		HashMap deleteMap = new HashMap();
		buildTempMaps(moveDeleteMap, addMap, deleteMap, logicalConflicts);
		// pending changes may reference conflicts but we don't want to rebuild the maps
		buildTempMaps(moveDeleteMap, addMap, deleteMap, pendingWork.values()); 
		
		calcDependencies(moveDeleteMap, addMap, deleteMap, logicalConflicts);
		calcDependencies(moveDeleteMap, addMap, deleteMap, pendingWork.values());
		
		// calc deferred changes and incomplete merges
		this.deferredWork = new ArrayList();	
		
		// move the logical changes to a map. As we process each conflict, we'll
		// remove any deferred ones from the map.
		// Any remaining ones are our pending work.
		HashMap<UUID, ILogicalChange> pendingWorkMap = new HashMap<UUID, ILogicalChange>(pendingWork.size());		
		for (Iterator iter = pendingWork.values().iterator(); iter.hasNext();) {
			LogicalChange change = (LogicalChange) iter.next();
			pendingWorkMap.put(change.getId(), change);
		}
		
		// Anything reachable from a conflict through dependent or related ids is pulled out of
		// pending work, directly or transitively.
		for (Iterator iter = logicalConflicts.iterator(); iter.hasNext();) {
			LogicalChange conflict = (LogicalChange) iter.next();
			deferWork(conflict.getDependentChanges(), pendingWorkMap);
			deferWork(conflict.getRelatedChanges(), pendingWorkMap);
		}
		
		// remaining changes are our pending work		
		this.pendingWork = new HashMap<UUID, ILogicalChange>(pendingWorkMap.size());
		for (ILogicalChange change : pendingWorkMap.values()) {
			pendingWork.put(change.item().getItemId(), change);
		}
	}
    
    /**
     * Each change is removed from the map before recursing. Dependent and related links are added
     * in pairs, so the graph has cycles. Removal makes each change deferred once and ends the
     * recursion. Kind 3 marks deferred changes, as kind 2 marks pending and kind 1 conflicts.
     */
    private void deferWork(List dependentChanges, HashMap pendingWorkMap) {
		for (Iterator iter = dependentChanges.iterator(); iter.hasNext();) {
			UUID id = (UUID) iter.next();
			LogicalChange change = (LogicalChange) pendingWorkMap.remove(id);
			if (change != null) {
				change.setKind(3);
				deferredWork.add(change);
				incompleteMerges.add(change.getItem().getItemId());
				deferWork(change.getDependentChanges(), pendingWorkMap);
				deferWork(change.getRelatedChanges(), pendingWorkMap);
			}
		}
	}
    
	/**
	 * Links are written in both directions. The change that must happen first lists the later
	 * change's id among its dependents, and the later change lists the first among its related
	 * changes.
	 */
	private void calcDependencies(HashMap moveDeleteMap, HashMap addMap, HashMap deleteMap, Collection changes) {
				
		for (Iterator changeIterator = changes.iterator(); changeIterator.hasNext();) {
			LogicalChange change = (LogicalChange) changeIterator.next();
			if (change.isChangeType(1)) {
				// depends on any add of its destination parent
				LogicalChange parentAdd = (LogicalChange) addMap.get(change.getDestinationParent().getItemId());
				if (parentAdd != null) {
					parentAdd.getDependentChanges().add(change.getId());
					change.getRelatedChanges().add(parentAdd.getId());
				}
				// has a dependency on any move delete occupying its target
				NameParent key = new NameParent(change.getName(), change.getDestinationParent().getItemId());
				LogicalChange oldItem = (LogicalChange) moveDeleteMap.get(key);
				if (oldItem != null) {
					oldItem.getDependentChanges().add(change.getId());
					change.getRelatedChanges().add(oldItem.getId());
				}
			} else if (change.isChangeType(8)) {
				// depends on any add of its destination parent
				LogicalChange parentAdd = (LogicalChange) addMap.get(change.getDestinationParent().getItemId());
				if (parentAdd != null) {
					parentAdd.getDependentChanges().add(change.getId());
					change.getRelatedChanges().add(parentAdd.getId());
				}
				// depends on any move delete occupying its new name
				NameParent key = new NameParent(change.getName(), change.getDestinationParent().getItemId());
				LogicalChange oldItem = (LogicalChange) moveDeleteMap.get(key);
				if (oldItem != null) {
					oldItem.getDependentChanges().add(change.getId());
					change.getRelatedChanges().add(oldItem.getId());
				}
				// is depended upon by the deletion of its source parent
				LogicalChange delete = (LogicalChange) deleteMap.get(change.getSourceParent().getItemId());
				if (delete != null) {
					change.getDependentChanges().add(delete.getId());
					delete.getRelatedChanges().add(change.getId());
				}
			} else if (change.isChangeType(2)) {
				// the deletion of its source parent depends on it
				LogicalChange parentDelete = (LogicalChange) deleteMap.get(change.getSourceParent().getItemId());
				if (parentDelete != null) {
					change.getDependentChanges().add(parentDelete.getId());
					parentDelete.getRelatedChanges().add(change.getId());
				}
			}
		}
			
	}
	
	/**
	 * Indexes the given work by vacated name/parent, deleted item and added item.
	 * @param moveDeleteMap
	 * @param addMap
	 * @param deleteMap
	 * @param work
	 */
	private void buildTempMaps(HashMap moveDeleteMap, HashMap addMap, HashMap deleteMap, Collection work) {
		for (Iterator workIterator = work.iterator(); workIterator.hasNext();) {
			LogicalChange change = (LogicalChange) workIterator.next();
			if (change.isChangeType(8)) {
				NameParent key = new NameParent(change.getOldName(), change.getSourceParent().getItemId());
				moveDeleteMap.put(key, change);
				
			} else if (change.isChangeType(2)) {
				NameParent key = new NameParent(change.getName(), change.getSourceParent().getItemId());
				moveDeleteMap.put(key, change);
				deleteMap.put(change.getItem().getItemId(), change);
			} else if (change.isChangeType(1)) {
				addMap.put(change.getItem().getItemId(), change);
			}
		}
	}
	
	/**
	 * Null until calcLogicalConflicts has run.
	 */
	public Collection getConflicts() {
		return logicalConflicts;
	}
	
	/**
	 * Live view of the pending map's values, not a copy.
	 */
	public Collection getPendingWork() {
		return pendingWork.values();
	}
	
	public Collection getDeferredWork() {
		return deferredWork;
	}
	
	/**
	 * Calculates the pending, deferred and conflicting logical changes for the
	 * conflict reports.
	 * @throws TeamRepositoryException
	 */
	public void calcLogicalConflicts(ConfigurationHandle configHandle, IRepositoryProgressMonitor monitor) throws TeamRepositoryException{
		this.logicalConflicts = new ArrayList();
		services.checkCancelled(monitor);
		// calculate the ideal changes based on the conflict reports
		this.pendingWork = calcLogicalChanges();
		
		// initialize the selected cache to avoid making individual calls for other parts of the algorithm
		initSelectedCache(configHandle);
		
		// detect conflicts that would be introduced by these changes
		HashMap<UUID, ILogicalChange> allChanges = new HashMap<UUID, ILogicalChange>(pendingWork);
		
		services.checkCancelled(monitor);
		// The removal at the end of each pass goes through this iterator, so the map is not
		// modified behind it.
		for (Iterator changeIterator = pendingWork.values().iterator(); changeIterator.hasNext();) {
			LogicalChange proposedChange = (LogicalChange) changeIterator.next();			
			boolean changeConflicted = false;
			UUID itemId = proposedChange.getItem().getItemId();
			if (proposedChange.isChangeType(1)) {
				// can we add the item where it needs to go?
				LogicalConflict addAddConflict = null;
				IFolderHandle parentHandle = proposedChange.getDestinationParent();
				String proposedName = proposedChange.getName();
					
				// is the parent synced and still present?
				IVersionableHandle existingParent = getSelected(configHandle, parentHandle);
				// A missing or deleted parent is only a conflict when the parent has no report of
				// its own. With a report, the parent is part of the same merge.
				if (existingParent == null || existingParent.getStateId().equals(ItemUtil.DELETED_UUID)) {
					// selected parent has been deleted
						
					// check if the conflict reports have been resolved - so no conflict to report
					ItemConflictReport parentReport = (ItemConflictReport) conflictReportMap.get(parentHandle.getItemId());
					if (parentReport == null) {
						LogicalConflict conflict = createConflict(proposedChange, 2, parentHandle);
						changeConflicted = true;
						logicalConflicts.add(conflict);
					}
				} else {
					// is there actually a conflict?
					IVersionableHandle child = getChild(parentHandle, proposedName);
					if (child != null && !itemId.equals(child.getItemId())) {
						// is it blocked by one of the changes?
						ILogicalChange blockedChange = allChanges.get(child.getItemId());
						// The occupant of the target name is not a conflict if it is itself
						// leaving that same parent by a type 8 or type 2 change.
						if (blockedChange == null || !parentHandle.sameItemId(blockedChange.oldParent()) || (!blockedChange.isChangeType(8) && !blockedChange.isChangeType(2))) {
							// not blocked - a conflict
							if (addAddConflict == null) {
								addAddConflict = createConflict(proposedChange, 1, child);
								changeConflicted = true;
								logicalConflicts.add(addAddConflict);
							} else {
								addAddConflict.getConflicts().add(parentHandle);
							}							
						}
					}					
				}
				
				// does the selected item already exist with a different state or location?
				IVersionable current = getSelected(configHandle, proposedChange.getItem());
				if (current != null && !current.getStateId().equals(ItemUtil.DELETED_UUID)) {
					// A null afterState skips the state comparison. The location check below still
					// runs.
					if (!current.sameStateId(proposedChange.afterState()) && proposedChange.afterState() != null) {
						if (addAddConflict == null) {
							addAddConflict = createConflict(proposedChange, 1, proposedChange.getItem());
							changeConflicted = true;
							logicalConflicts.add(addAddConflict);
						} else {
							addAddConflict.getConflicts().add(proposedChange.getItem());
						}
					}
					// check destination
					String actualName = current.getName();
					IVersionableHandle actualParent = current.getParent();
					if (!proposedName.equals(actualName) || !parentHandle.sameItemId(actualParent)) {
						if (addAddConflict == null) {
							addAddConflict = createConflict(proposedChange, 1, proposedChange.getItem());
							changeConflicted = true;
							logicalConflicts.add(addAddConflict);
						} else {
							addAddConflict.getConflicts().add(actualParent);
						}	
					}					
				}
			} else if (proposedChange.isChangeType(2)) {
				// are we deleting something that needs to be deleted?
				// - make sure it exists and that it hasn't been modified since last sync
				// - a folder can only be deleted if its children can be deleted too
				
				// check the conflict report to see if there was an actual delete
				ItemConflictReport report = (ItemConflictReport) conflictReportMap.get(itemId);
				// A null selected state in the report skips every check for this delete.
				if (report != null && report.getSelectedContributorStateId() != null) {
					// there was an actual delete to contend with
					if (proposedChange.getItem() instanceof IFolderHandle) {
						// verify the children of the delete can be deleted
						LogicalConflict conflict = null;
						Collection<IVersionableHandle> children = services.getScmService().configurationChildEntriesMultiple(ServiceConfigurationProvider.FACTORY.create(workspace, component), new IFolderHandle[] {(IFolderHandle) proposedChange.getItem()}, syncTimes, null)[0].getEntries().values();
						for (IVersionableHandle child : children) {
							boolean childCausesConflict = false;
							ItemConflictReport childReport = (ItemConflictReport) conflictReportMap.get(child.getItemId());
							// Each child must also be going away. A child with a report but no
							// proposed state passes.
							if (childReport == null) {
								// no conflict report means the child is not being removed
								childCausesConflict = true;
							} else if(childReport.getProposedContributorState() != null) {
								if (childReport.getCommonAncestorStateId() == null) {
									// it was a delete add for the child - cannot delete a parent
									childCausesConflict = true;
								} else {
									// only ok if the child was originally in the folder we're deleting
									IVersionable before = fetchState(childReport.getCommonAncestorState());
									// Example: a child moved into this folder after the common
									// ancestor blocks the delete, while one that was already
									// inside does not.
									if (!before.getParent().sameItemId(proposedChange.item())) {
										childCausesConflict = true;
									}
								}
							}
							
							if (childCausesConflict) {
								if (conflict == null) {
									conflict = createConflict(proposedChange, 3, null);
									changeConflicted = true;
									logicalConflicts.add(conflict);
								}
								conflict.getConflicts().add(child);
							} 
						}						
					}
					
					// now check the report to see if the delete can be done
					if (!report.getSelectedContributorStateId().equals(report.getCommonAncestorStateId())) {
						// could not be an add
						IVersionable current = getSelected(configHandle, proposedChange.item());
						
						// Parent and name are compared with nulls on either side, so a null on
						// only one side also counts as a different extent.
						if (current.getParent() != null && current.getParent().sameItemId(proposedChange.getSourceParent()) == false
								|| (current.getName() != null && current.getName().equals(proposedChange.getName()) == false)
								|| current.getParent() == null && proposedChange.getSourceParent() != null
								|| current.getName() == null && proposedChange.getName() != null) {
							// not the same extent we intended to delete
							LogicalConflict conflict = createConflict(proposedChange, 4, current.getParent());
							changeConflicted = true;
							logicalConflicts.add(conflict);
						}
						
						// A new state alone is not a conflict. Only the bit-4 DiffUtil difference
						// between the expected before state and the selected state is reported.
						if (!current.sameStateId(proposedChange.beforeState())) {
							// state changed
							IVersionable beforeState = fetchState(proposedChange.beforeState());
							int diff = DiffUtil.compare(beforeState, current);
							if ((diff & 4) == 4) {
								// selected item had attributes changed
								LogicalConflict conflict = createConflict(proposedChange, 5, report.getItem());
								conflict.setSelectedChangeDetails(DiffUtil.getChangeDetails(beforeState, current));
								changeConflicted = true;
								logicalConflicts.add(conflict);
							}

						}						
					}
				}
			} else {
				// move modify
				boolean moveConflicted = false;
				boolean modifyConflicted = false;
				boolean moveApplied = false;
				if (proposedChange.isChangeType(4)) {
					// modifies can only contend with deletes
					ItemConflictReport report = (ItemConflictReport) conflictReportMap.get(itemId);
					// report is read without a null check, so every change of type 4 is expected
					// to have a report.
					if (report.getSelectedContributorStateId() == null) {
						// we were trying to do a baseless modify to prevent a delete
						LogicalConflict conflict = createConflict(proposedChange, 10, proposedChange.getItem());
						conflict.setChangeType(4);
						changeConflicted = true;
						modifyConflicted = true;
						logicalConflicts.add(conflict);
					} else if (!report.getSelectedContributorStateId().equals(report.getCommonAncestorStateId())) {
						// could be a move, add or delete modify - we're only interested in being able to modify the current one
						IVersionable selected = getSelected(configHandle, proposedChange.item());
						IVersionable before = fetchState(proposedChange.beforeState());
						int diffSelected = DiffUtil.compare(before, selected);
						// Conflicts only when the selected state differs in bit 4 from the before
						// state and the proposed state still differs from it. If the proposed
						// state already matches the selected state, nothing needs to be done.
						if ((diffSelected & 4) == 4) {
							IVersionable proposed = fetchState(proposedChange.afterState());
							int diffProposed = DiffUtil.compare(selected, proposed);
							if ((diffProposed & 4) == 4) {
								// we're not rolling back
								LogicalConflict conflict = createConflict(proposedChange, 9, proposedChange.getItem());
								conflict.setChangeType(4);
								conflict.setName(selected.getName());
								conflict.setSourceParent(selected.getParent());
								conflict.setDestinationParent(selected.getParent());
								conflict.setSelectedChangeDetails(DiffUtil.getChangeDetails(before, selected));
								changeConflicted = true;
								modifyConflicted = true;
								logicalConflicts.add(conflict);
							}
						}
					}					
				}
				if (proposedChange.isChangeType(8)) {
					// do we need to move the selected item around?
					IVersionable selected = getSelected(configHandle, proposedChange.getItem());
					IFolder destinationParent = (IFolder) getSelected(configHandle, proposedChange.getDestinationParent());
					
					// Selected item already at the target name and parent. Every move check is
					// skipped and moveApplied is set, which matters for the type 12 handling
					// below.
					if (selected != null 
							&& proposedChange.getDestinationParent().sameItemId(selected.getParent()) 
							&& proposedChange.getName().equals(selected.getName())) {
						// the selected item has already been moved to the destination position in a previous sync.
						moveApplied = true;
					} else {
							
						// can we move the item to its target name?
						LogicalConflict moveDeleteConflict = null;
						// selected item is deleted
						if (selected == null || selected.getStateId().equals(ItemUtil.DELETED_UUID)) {
							moveDeleteConflict = createConflict(proposedChange, 8, proposedChange.getItem());
							moveDeleteConflict.setChangeType(8);
							changeConflicted = true;
							moveConflicted = true;
							logicalConflicts.add(moveDeleteConflict);							
						} else {
							// this move is only valid if the item does not yet match the proposed 
							// destination name and path
							if ((proposedChange.getSourceParent().sameItemId(selected.getParent()) == false
									|| proposedChange.getOldName().equals(selected.getName()) == false)
									&& (proposedChange.getDestinationParent().sameItemId(selected.getParent()) == false ||
									proposedChange.getName().equals(selected.getName()) == false)) {
								LogicalConflict conflict = createConflict(proposedChange, 6, selected.getParent());
								conflict.setChangeType(8);
								changeConflicted = true;
								moveConflicted = true;
								logicalConflicts.add(conflict);
							}
						}
						
						// is the destination synced and still present?
						if (destinationParent == null || destinationParent.getStateId().equals(ItemUtil.DELETED_UUID)) {
							// destination parent appears to be deleted
							
							// check if the conflict report allows the move without a conflict (e.g. the parent is being resurrected)
							ItemConflictReport destParentReport = (ItemConflictReport) conflictReportMap.get(proposedChange.getDestinationParent().getItemId());
							// no report, or the selected side deleted a parent that has a common ancestor
							if (destParentReport == null || (destParentReport.getSelectedContributorStateId() == null && destParentReport.getCommonAncestorStateId() != null)) {
								if (moveDeleteConflict == null) {
									moveDeleteConflict = createConflict(proposedChange, 8, proposedChange.getDestinationParent());
									moveDeleteConflict.setChangeType(8);
									changeConflicted = true;
									moveConflicted = true;
									logicalConflicts.add(moveDeleteConflict);								
								} else {
									moveDeleteConflict.getConflicts().add(proposedChange.getDestinationParent());
								}
							}
						} else {
							IVersionableHandle existingEntry = getChild(destinationParent, proposedChange.getName());
							if (existingEntry != null && existingEntry.sameItemId(proposedChange.getItem()) == false) {
								IItemConflictReport existingItemReport = (IItemConflictReport) conflictReportMap.get(existingEntry.getItemId());
								// if there is no report the existing item is not going anywhere, so it blocks the move
								if (existingItemReport == null) {
									LogicalConflict conflict = createConflict(proposedChange, 7, existingEntry);
									conflict.setChangeType(8);
									changeConflicted = true;
									moveConflicted = true;
									logicalConflicts.add(conflict);
								}
							}						
						}
					}
				}
				// Type 12 carries both the 4 and 8 bits, so both branches above ran. If exactly
				// one part conflicted, the other part is kept as a pending change. If both
				// conflicted, the change is dropped.
				if (changeConflicted && proposedChange.isChangeType(12)) {
					// only one of the move and modify conflicted, so switch the change type to the part
					// that can still be applied and, for a modify, take the selected location
					if (moveConflicted == false && modifyConflicted == true) {
						// the move can still be applied
						if (!moveApplied) {
							changeConflicted = false;
							proposedChange.setChangeType(8);
						}
					} else if (modifyConflicted == false && moveConflicted == true) {
						// the modify can still be applied
						IVersionable selected = getSelected(configHandle, proposedChange.getItem());
						IVersionable proposed = fetchState(proposedChange.afterState());
						int diff = DiffUtil.compare(selected, proposed);
						// The modify is kept only if the proposed state still differs in bit 4. It
						// is then applied at the selected name and parent rather than at the
						// move's destination.
						if ((diff & 4) == 4) {
							// attributes still differ, so fall back to a plain modify
							changeConflicted = false;
							proposedChange.setChangeType(4);
							proposedChange.setSourceParent(selected.getParent());
							proposedChange.setDestinationParent(selected.getParent());
							proposedChange.setName(selected.getName());
						}
						
					} 
				}			
			}
			
			if (changeConflicted) {
				// delete the change from pending work
				changeIterator.remove();
			}
		}
		
		services.checkCancelled(monitor);
		// our changes are now all loaded and conflicts calced so now we can calculate the dependencies 
		calculateDependencies();
		
		// Paths are calculated in one batch for pending, deferred and conflicting changes
		// together.
		ArrayList all = new ArrayList(this.pendingWork.values());
		all.addAll(this.deferredWork);
		all.addAll(this.logicalConflicts);
		
		// generate the paths
		services.checkCancelled(monitor);
		PathCalculator pathCalculator = new PathCalculator(services, syncTimes);
		pathCalculator.calculatePaths(workspace, component, all);
		
	}

	/**
	 * The cache is keyed by state id, shared with ChangeUtils, and filled on a miss, so each state
	 * is fetched at most once per run.
	 */
	private IVersionable fetchState(IVersionableHandle versionableHandle) throws TeamRepositoryException {
		IVersionable versionable = cachedVersionables.get(versionableHandle.getStateId());
		if (versionable == null) {
			versionable = services.getScmItemService().fetchState(versionableHandle, IScmItemService.COMPLETE);
			cachedVersionables.put(versionable.getStateId(), versionable);
		}
		return versionable;
	}

	/**
	 * Makes a service call on every use, with no caching. Returns null when the parent has no
	 * entry under that name.
	 */
	private IVersionableHandle getChild(IFolderHandle parent, String proposedName) throws TeamRepositoryException {
		Map<String, IVersionableHandle> children = services.getScmService().configurationChildEntriesMultiple(ServiceConfigurationProvider.FACTORY.create(workspace, component), new IFolderHandle[] {parent}, syncTimes, null)[0].getEntries();
		return children.get(proposedName);
	}

	/**
	 * Batch-fetches the selected versions so that getSelected rarely needs a single-item call.
	 * Entries stored here may carry the deleted state id, which is why callers check for it as
	 * well as for null.
	 */
	private void initSelectedCache(ConfigurationHandle configHandle) throws TeamRepositoryException {
		// get the selected versions of all the items in play  
		HashMap<UUID, IVersionableHandle> itemsToFetch = new HashMap<UUID, IVersionableHandle>(pendingWork.size());
		for (ILogicalChange change : pendingWork.values()) {
			// adds need the parent/item pair manually
			if (change.isChangeType(1)) {
				itemsToFetch.put(change.parent().getItemId(), change.parent());
				itemsToFetch.put(change.item().getItemId(), change.item());
				continue;
			} else if (change.isChangeType(2)) {
				// only deletes whose selected state is present
				ItemConflictReport report = (ItemConflictReport) conflictReportMap.get(change.item().getItemId());
				if (report != null && report.getSelectedContributorStateId() != null && !report.getSelectedContributorStateId().equals(report.getCommonAncestorState())) {
					itemsToFetch.put(change.item().getItemId(), change.item());
				}
				continue;
			} else if(change.isChangeType(4)) {
				ItemConflictReport report = (ItemConflictReport) conflictReportMap.get(change.item().getItemId());
				if (report != null && report.getSelectedContributorStateId() != null && !report.getSelectedContributorStateId().equals(report.getCommonAncestorState())) {
					itemsToFetch.put(change.item().getItemId(), change.item());
				}
			}
			
			if (change.isChangeType(8)) {
				itemsToFetch.put(change.parent().getItemId(), change.parent());
				itemsToFetch.put(change.item().getItemId(), change.item());
			}
		}
		
		IItemServiceIterator versionableIterator = ScmServiceIteratorFactory.INSTANCE.createRetrieveItemsFromConfigIterator(services.getScmFsService(), configHandle, itemsToFetch.values().toArray(new IVersionableHandle[itemsToFetch.size()]), IScmService.COMPLETE, syncTimes);
		while (versionableIterator.hasNext()) {
			IVersionable versionable = (IVersionable) versionableIterator.next();
			selectedVersionables.put(versionable.getItemId(),versionable);
		}
		
	}

	/**
	 * A missing or deleted item is cached as null. The containsKey test then stops that item from
	 * being fetched again.
	 */
	private IVersionable getSelected(ConfigurationHandle configHandle, IVersionableHandle versionableHandle) throws TeamRepositoryException {		
		UUID key = versionableHandle.getItemId();		
		IVersionable selected = selectedVersionables.get(key);
		if (selected == null && !selectedVersionables.containsKey(key)) {
			// we don't already have it and want to avoid hitting this case more than once
			IVersionable[] items = services.getScmFsService().retrieveItemsFromConfig(configHandle, new IVersionableHandle[] {versionableHandle}, IScmItemService.COMPLETE, syncTimes);
			if (items[0] == null || items[0].getStateId().equals(ItemUtil.DELETED_UUID)) {
				selected = null;
			} else {
				selected = items[0];
			}
			selectedVersionables.put(key, selected);
		}
		return selected;
	}

	/**
	 * Calculates the set of changes we'd like to apply if there were no conflicts.
	 * @return map of item id to change
	 * @throws TeamRepositoryException
	 */
	private HashMap<UUID, ILogicalChange> calcLogicalChanges() throws TeamRepositoryException {
		// Each report is wrapped in a ConflictWrapper before it is passed to ChangeUtils.
		ArrayList updates = new ArrayList(conflictReports.size());
		for (Iterator<IItemConflictReport> reportIterator = conflictReports.iterator(); reportIterator.hasNext();) {
			IItemConflictReport conflictReport = reportIterator.next();
			updates.add(new ConflictWrapper(conflictReport));
		}
		
		changeUtils = new ChangeUtils(updates, FilesystemDTOPackage.eINSTANCE.getLogicalChange(), false, false, Collections.EMPTY_MAP, services, syncTimes);
		changeUtils.calcLogicalChanges();
		// cache the already loaded versionables
		this.cachedVersionables = changeUtils.getCachedVersionables();
		
		// collect the changes by item id
		HashMap<UUID, ILogicalChange> allChanges = new HashMap<UUID, ILogicalChange>();
		// Every category is keyed by item id, so a later category replaces an earlier one for the
		// same item. Noops, added last, win over everything.
		completeChanges(changeUtils.getAdds(), allChanges);

		completeChanges(changeUtils.getDeletes(), allChanges);
		
		completeChanges(changeUtils.getMoves(), allChanges);
		
		completeChanges(changeUtils.getModifies(), allChanges);
		
		completeChanges(changeUtils.getNoops(), allChanges);
		
		return allChanges;
	}
	
	/**
	 * Gives each change a fresh random id, used by the dependency links, and kind 2.
	 */
	private void completeChanges(List<BasicChange> changes, HashMap<UUID, ILogicalChange> allChanges) {
		for (BasicChange change : changes) {
			LogicalChange logicalChange = (LogicalChange) change;
			logicalChange.setId(UUID.generate());
			logicalChange.setKind(2);
			allChanges.put(change.item().getItemId(), logicalChange);
		}
	}
		
	/**
	 * Copies only features that are set and persistent, then marks the copy as kind 1 and records
	 * its item as an incomplete merge. A null cause leaves the cause list empty.
	 */
	private LogicalConflict createConflict(LogicalChange proposedChange, int conflictType, IVersionableHandle conflictCause) {
		LogicalConflict conflict = FilesystemDTOFactory.eINSTANCE.createLogicalConflict();
		// copy the persistent features of the proposed change
		for (Iterator iter = ((EObject) proposedChange).eClass().getEAllStructuralFeatures().iterator(); iter.hasNext();) {
			EStructuralFeature feature = (EStructuralFeature) iter.next();
			if (((EObject) proposedChange).eIsSet(feature) && ItemUtil.isPersistent(((EObject) proposedChange).eClass(), feature)) {
				((EObject) conflict).eSet(feature, ((EObject) proposedChange).eGet(feature));
			}
		}
		conflict.setKind(1);
		conflict.setConflictType(conflictType);
		if (conflictCause != null) {
			conflict.getConflicts().add(conflictCause);
		}
		incompleteMerges.add(conflict.getItem().getItemId());
		
		return conflict;
	}
	
	/**
	 * Returns a newly created report with no fields set.
	 */
	public static ConflictResolutionReport emptyResolutionReport(ServiceHelper services, IWorkspaceHandle workspaceHandle) throws TeamRepositoryException {
		return FilesystemDTOFactory.eINSTANCE.createConflictResolutionReport();
	}
}
