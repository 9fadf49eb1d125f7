/*
 * Groups versionable items by the active change set that should receive them, for one component at
 * a time. Callers set the component with reset, record links between items with saveRelation, and
 * then call organizeChangeSets or getChange. The active change sets of the workspace are fetched
 * once, on first need, and turned into a map from item id to change set. An item that no change
 * set touches directly takes the change set of any item linked to it, however indirectly. The map
 * and the links are cleared on each reset.
 */
package com.ibm.team.filesystem.service.internal.changes;

import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto.ComponentChangeSetsPair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChangeSetUtils {
	private ServiceHelper services;
	private IWorkspaceHandle workspaceHandle;
    private IComponentHandle currentComponent;
	
	/**
	 * Raw map from an item id to the Set of item ids linked to it; every link is stored in both
	 * directions.
	 */
	private HashMap relations;
	/**
	 * Item id to the active change set that holds a change for it, for the current component; null
	 * means not loaded yet.
	 */
	private HashMap<UUID, IChangeSet> changes;
	private ISynchronizationTimes[] syncTimes;
	
	public ChangeSetUtils(ServiceHelper serviceHelper, IWorkspaceHandle workspaceHandle, ISynchronizationTimes[] syncTimes) throws TeamRepositoryException{
		this.services = serviceHelper;
		this.workspaceHandle = workspaceHandle;	
		this.relations = new HashMap();
		this.syncTimes = syncTimes;
	}
	/**
	 * Records a two-way link so either item can find a change set through the other; duplicates
	 * are absorbed by the sets, and linking an item to itself just adds its own id to its set.
	 */
	public void saveRelation(IVersionableHandle versionable1, IVersionableHandle versionable2){
		Set related = (Set)relations.get(versionable1.getItemId());
		if (related == null){
			related = new HashSet();
			relations.put(versionable1.getItemId(), related);
		}
		related.add(versionable2.getItemId());
		
		related = (Set)relations.get(versionable2.getItemId());
		if (related == null){
			related = new HashSet();
			relations.put(versionable2.getItemId(), related);
		}
		related.add(versionable1.getItemId());
	}
	
	/**
	 * Must be called before loading for a component: clearing the map makes the next lookup fetch
	 * the change sets of the new component, and the old links are dropped.
	 */
	public void reset(IComponentHandle component){		
		this.currentComponent = component;
		this.changes = null;
		this.relations = new HashMap();
	}
		
	/**
	 * Returns a map from change set to an array of lists that runs parallel to the input: for
	 * three input collections, an item from the second one whose change set is CS ends up in
	 * result.get(CS)[1].
	 */
	public HashMap organizeChangeSets(Collection[] versionableLists) throws TeamRepositoryException{		
		HashMap changeSetsToCommit = new HashMap();
        getActiveChangeSets();
		
		for (int i = 0; i < versionableLists.length; i++){
			decideChangeSets(i, versionableLists.length, versionableLists[i], changeSetsToCommit);
		}
		
		return changeSetsToCommit;
	}
		
	/**
	 * Asks the SCM service for the current change set of the component that is passed in, not of
	 * the one set by reset.
	 */
	public IChangeSetHandle getDefaultChangeset(IComponentHandle component) throws TeamRepositoryException{
		return services.getScmService().getCurrentChangeSet(workspaceHandle, component, syncTimes, null);
	}
	
	/**
	 * Loads at most once per reset; later calls return at once because the map is no longer null.
	 */
	private void getActiveChangeSets() throws TeamRepositoryException{
        if (changes != null){
            return;
        }
        
        ComponentChangeSetsPair[] changeSetHandlePairs = services.getScmService().activeChangeSetsByComponent(workspaceHandle, syncTimes, null);
        Object[] changeSets;
        
        if (changeSetHandlePairs.length != 0){
            // Stays empty when no pair matches the current component, so nothing is fetched for it
            // and the map ends up empty.
            IChangeSetHandle[] changeSetHandles = new IChangeSetHandle[0];
        
            for (int i = 0; i < changeSetHandlePairs.length; i++){
                if (changeSetHandlePairs[i].getComponent().sameItemId(this.currentComponent)){
                    List csHandles = changeSetHandlePairs[i].getChangeSets();
                    changeSetHandles = (IChangeSetHandle[])csHandles.toArray(new IChangeSetHandle[csHandles.size()]);
                    break;
                }
            }
        
	        // Fetch information for change sets		
	        changeSets = services.getRepoItemService().fetchItems(changeSetHandles, new String[]{IItem.ITEM_ID_PROPERTY, IChangeSet.CHANGES_PROPERTY});
        } else {
            changeSets = new IChangeSet[0];
        }
        
		// Only the item id and changes properties were fetched, which is all the loop below reads.
		changes = new HashMap<UUID, IChangeSet>();
		
		for (int i = 0; i < changeSets.length; i++){
			Iterator iChanges = ((IChangeSet)changeSets[i]).changes().iterator();
			
			while (iChanges.hasNext()){
				IChange change = (IChange)iChanges.next();
				// If two change sets touch the same item, the one that comes later in the fetched
				// array wins.
				changes.put(change.item().getItemId(), (IChangeSet)changeSets[i]);
			}
		}
	}
	/**
	 * Puts each handle of one input collection into slot index of its change set's array; the
	 * array is created with maxLists empty lists the first time a change set is met.
	 */
	private void decideChangeSets(int index, int maxLists, Collection handles, HashMap changeSetsToCommit){
		Iterator iHandles = handles.iterator();
		while (iHandles.hasNext()){
			VersionableHandle versionable = (VersionableHandle)iHandles.next();
			// A fresh seen set per item keeps each search independent and stops it from walking
			// back to the item itself.
			Set seen = new HashSet();
			seen.add(versionable.getItemId());
			
			IChangeSet changeSet = getChangeSet(versionable.getItemId(), relations, changes, seen);

			// Items with no change set found are grouped under the null key, which HashMap allows.
			ArrayList[] existingCs = (ArrayList[])changeSetsToCommit.get(changeSet);
			if (existingCs == null){				
				existingCs = new ArrayList[maxLists];
				
				for (int i = 0; i < maxLists; i++){
					existingCs[i] = new ArrayList();
				}
				changeSetsToCommit.put(changeSet, existingCs);			
			} 
			existingCs[index].add(versionable);
		}					
	}
	/**
	 * Depth-first search over the links: if A has no change set but is linked to B, and B is in
	 * CS1, A gets CS1; the seen set keeps cycles such as A to B to A from recursing forever, and
	 * null means no reachable item has a change set.
	 */
	private IChangeSet getChangeSet(UUID itemId, final Map relations, final Map changes, Set seen){
		IChangeSet changeSet = (IChangeSet)changes.get(itemId);
		if (changeSet == null){
			Set related = (Set)relations.get(itemId);
			if (related != null){
				Iterator iRelated = related.iterator();
				while (iRelated.hasNext()){
					UUID relatedItemId = (UUID)iRelated.next();
					// Set.add returns false for an id already visited, so each id is searched
					// once.
					if (seen.add(relatedItemId)){
						changeSet = getChangeSet(relatedItemId, relations, changes, seen);
						if (changeSet != null) return changeSet;
					}
				}
			}
		}				
		return changeSet;
	}
	
	/**
	 * Loads the active change sets if needed, then scans the change set that holds the item for
	 * the change whose item matches; returns null when no active change set touches it.
	 */
	public IChange getChange(IVersionableHandle item) throws TeamRepositoryException{
        getActiveChangeSets();
        IChangeSet changeSet = this.changes.get(item.getItemId());
        
        if (changeSet != null){
            Iterator i = changeSet.changes().iterator();
            while (i.hasNext()){
                IChange change = (IChange)i.next();
                if (change.item().sameItemId(item)){
                    return change;
                }
            }
        }
        return null;
	}
}
