/*
 * Sorts the changes of a logical conflict report by component and item so that callers can decide
 * which ones to apply, using override changes supplied at construction. organizeChanges fills
 * caller-supplied maps with the changes to keep per component, the combined change types per item
 * and the items whose modify or move changes were left out. organizeChangesById indexes the same
 * report by change id. organizeRawConflicts and addPredecessorInfo work on the physical update
 * report, turning its item conflicts into predecessor records. The maps and lists passed in are
 * filled and pruned in place rather than returned.
 */
package com.ibm.team.filesystem.service.internal.operations;

import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.internal.dto.BasicChange;
import com.ibm.team.filesystem.common.internal.dto.LogicalChange;
import com.ibm.team.filesystem.common.internal.dto.LogicalConflictReport;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.dto.PredecessorInfo;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConflictsOperation {
	private LogicalConflictReport logicalConflictReport;
	private IUpdateReport physicalConflictReport;
	/**
	 * Raw list whose elements are all cast to ILogicalChange; it is grouped by component and item
	 * id before any matching.
	 */
	private List changesToOverride;
	
	ConflictsOperation(List changesToOverride, LogicalConflictReport logicalConflictReport, IUpdateReport physicalConflictReport) {
		this.changesToOverride = changesToOverride;
		this.logicalConflictReport = logicalConflictReport;
		this.physicalConflictReport = physicalConflictReport;
	}
	
	/**
	 * Conflicts, deferred and pending changes are grouped by component id. Components with no
	 * supplied override change are removed from componentConflictMap and get no entries in the
	 * other maps. Each remaining component gets a proposed-type map, a modifies set and a moves
	 * set, plus exactly one handle in components.
	 */
	protected void organizeChanges(HashMap<UUID, ArrayList<ILogicalChange>> componentConflictMap, 
								               HashMap<UUID, HashMap<UUID, Integer>> proposedChanges, 
								               HashMap<UUID, HashSet<UUID>> unappliedModifies, 
								               HashMap<UUID, HashSet<UUID>> unappliedMoves,
							                 ArrayList<IComponentHandle> components) {
		
		HashMap<UUID, HashMap<UUID, ArrayList<ILogicalChange>>> changesSupplied = new HashMap<UUID, HashMap<UUID, ArrayList<ILogicalChange>>>();
		organizeSuppliedChanges(changesToOverride, changesSupplied);
		
		//organize the changes by component
		organizeChanges(logicalConflictReport.getConflicts(), componentConflictMap);
		organizeChanges(logicalConflictReport.getDeferredChanges(), componentConflictMap);
		organizeChanges(logicalConflictReport.getPendingChanges(), componentConflictMap);
		
		//remove those components that did not have an override change supplied for any of their changes
		for(Iterator<UUID> iComponentIds = componentConflictMap.keySet().iterator();iComponentIds.hasNext();) {
			UUID componentUUID = iComponentIds.next();
			HashMap<UUID, ArrayList<ILogicalChange>> changesToApply = changesSupplied.get(componentUUID);
			
			//filter out the changes that were not supplied
			if(changesToApply == null) {
				iComponentIds.remove();
				continue;
			}
			HashSet<UUID> modifies = new HashSet<UUID>();
			HashSet<UUID> moves = new HashSet<UUID>();
			HashMap<UUID, Integer> proposed = new HashMap<UUID, Integer>();
			unappliedModifies.put(componentUUID, modifies);
			unappliedMoves.put(componentUUID, moves);
			proposedChanges.put(componentUUID, proposed);
			
			ArrayList<ILogicalChange> existingConflicts = componentConflictMap.get(componentUUID);
			
			boolean recordedComponent = false;
			for(Iterator<ILogicalChange> i = existingConflicts.iterator();i.hasNext();) {
				ILogicalChange change = i.next();
				
				UUID key = change.item().getItemId();
				// Change types of every change on the item are OR-ed together, whether or not the
				// change is kept; for example, types 4 and 8 on one item give 12.
				Integer changeType = proposed.get(key);
				if(changeType == null)
					proposed.put(key, new Integer(((BasicChange)change).getChangeType()));
				else
					proposed.put(key, new Integer(((BasicChange)change).getChangeType()) | changeType);
				
				//we apply changes that have override changes supplied
				if(!isOverrideChange(change, changesToApply)) {
					i.remove();
					
					if(change.isChangeType(4))
						modifies.add(key);
					
					if(change.isChangeType(8))
						moves.add(key);
				}
				
				//we just need the component, any change will do.
				if(!recordedComponent) {
					components.add(change.component());
					recordedComponent = true;
				}
				
			}

		}
	}
	
	/**
	 * Groups supplied changes as component id to item id to list, so isOverrideChange can look up
	 * candidates for one item directly; several changes on the same item share one list.
	 */
	private void organizeSuppliedChanges(List changes, HashMap<UUID, HashMap<UUID, ArrayList<ILogicalChange>>> changesSupplied) {
		Iterator i = changes.iterator();
		while(i.hasNext()) {
			ILogicalChange change = (ILogicalChange)i.next();
			IComponentHandle component = change.component();
			
			HashMap<UUID, ArrayList<ILogicalChange>> changesForComponent = changesSupplied.get(component.getItemId());
			if(changesForComponent == null) {
				changesForComponent = new HashMap<UUID, ArrayList<ILogicalChange>>();
				changesSupplied.put(component.getItemId(), changesForComponent);
			}
			ArrayList<ILogicalChange> changesCollected = changesForComponent.get(change.item().getItemId());
			if(changesCollected == null) {
				changesCollected = new ArrayList<ILogicalChange>(2);
				changesForComponent.put(change.item().getItemId(), changesCollected);
			}
			changesCollected.add(change);
		}
	}
	
	/**
	 * Appends in the order given, so after the three calls each component's list holds conflicts
	 * first, then deferred, then pending changes.
	 */
	private void organizeChanges(List changes, HashMap<UUID, ArrayList<ILogicalChange>> componentConflictMap) {
		Iterator i = changes.iterator();
		while(i.hasNext()) {
			ILogicalChange change = (ILogicalChange)i.next();
			IComponentHandle component = change.component();
			
			ArrayList<ILogicalChange> changesForComponent = componentConflictMap.get(component.getItemId());
			if(changesForComponent == null) {
				changesForComponent = new ArrayList<ILogicalChange>();
				componentConflictMap.put(component.getItemId(), changesForComponent);
			}
			changesForComponent.add(change);
		}
	}
	
	/**
	 * Indexes all three change lists by component id and then by logical change id; a later change
	 * with an id already seen replaces the earlier one.
	 */
	protected void organizeChangesById(HashMap<UUID, HashMap<UUID, ILogicalChange>> allChangesByIdByComponent) {
		organizeChangesById(logicalConflictReport.getConflicts(), allChangesByIdByComponent);
		organizeChangesById(logicalConflictReport.getDeferredChanges(), allChangesByIdByComponent);
		organizeChangesById(logicalConflictReport.getPendingChanges(), allChangesByIdByComponent);
	}
	
	private void organizeChangesById(List changes, HashMap<UUID, HashMap<UUID, ILogicalChange>> allChangesByIdByComponent) {
		Iterator i = changes.iterator();
		while(i.hasNext()) {
			ILogicalChange change = (ILogicalChange)i.next();
			IComponentHandle component = change.component();
			
			HashMap<UUID, ILogicalChange> changesById = allChangesByIdByComponent.get(component.getItemId());
			if(changesById == null) {
				changesById = new HashMap<UUID, ILogicalChange>();
				allChangesByIdByComponent.put(component.getItemId(), changesById);
			}
			changesById.put(((LogicalChange)change).getId(),change);
		}
	}	
	
	/**
	 * True when any supplied change for the same item has the same type per isSameChangeType; an
	 * item with no supplied changes never matches.
	 */
	private boolean isOverrideChange(ILogicalChange change, HashMap changesForComponent) {
		List changes = (List)changesForComponent.get(change.item().getItemId());
		if(changes != null) {
			Iterator iChanges = changes.iterator();
			while(iChanges.hasNext()) {
				ILogicalChange changeFound = (ILogicalChange)iChanges.next();
				if(change.isSameChangeType(changeFound))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Maps item id to its conflict report within the given component; if two reports share an item
	 * id, the later one wins.
	 */
	protected HashMap organizeRawConflicts(IComponentHandle component) {
		HashMap rawConflictByItemId = new HashMap();
		Iterator i = physicalConflictReport.getConflictsForComponent(component).iterator();
		while(i.hasNext()) {
			IItemConflictReport conflict = (IItemConflictReport)i.next();
			rawConflictByItemId.put(conflict.item().getItemId(), conflict);
		}
		return rawConflictByItemId;
	}
	
	/**
	 * Adds nothing when the item has no raw conflict. Otherwise records the selected contributor
	 * state as predecessor and the proposed contributor state as merge predecessor.
	 */
	protected void addPredecessorInfo(UUID itemId, Map rawConflictByItemId, ArrayList mergePredecessorInfo) {
		IItemConflictReport conflictReport = (IItemConflictReport)rawConflictByItemId.get(itemId);
		if(conflictReport != null) {
			PredecessorInfo info = ScmDtoFactory.eINSTANCE.createPredecessorInfo();
			info.setItemId(itemId);
			info.setPredecessor(conflictReport.getSelectedContributorState());
			info.setMergePredecessor(conflictReport.getProposedContributorState());
			mergePredecessorInfo.add(info);
		}		
	}
}
