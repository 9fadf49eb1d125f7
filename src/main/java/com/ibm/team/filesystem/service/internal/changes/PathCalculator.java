/*
 * Fills the parent paths, as lists of name and item pairs, of change synopses within one component
 * of a workspace or baseline. The public calculatePaths gathers the folders and items whose paths
 * it needs, looks up their ancestors in the current configuration, then passes over the changes
 * repeatedly, copying known paths into each change and dropping resolved changes from a working
 * list. Paths built for changes of types 1, 2 and 8 are recorded so that later changes beneath
 * them can resolve. When the current paths are exhausted, it asks the history at the given sync
 * times for the rest, and a final pass puts UNKNOWN_PATH placeholders where nothing was found.
 */
package com.ibm.team.filesystem.service.internal.changes;

import com.ibm.team.filesystem.common.IChangeSummary;
import com.ibm.team.filesystem.common.internal.dto.ChangeSynopsis;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.dto.NameItemPair;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PathCalculator {

	private ServiceHelper services;
	private ISynchronizationTimes[] syncTimes;
	/**
	 * Item id to path from the current configuration; a null value means the lookup returned an
	 * empty path. This map and historicPaths persist across calls on the same instance.
	 */
	private HashMap<UUID, List<INameItemPair>> currentPaths;
	private HashMap<UUID, List<INameItemPair>> historicPaths;
	/**
	 * Paths built from the changes themselves; created at the start of each public calculatePaths
	 * call and cleared at its end.
	 */
	private HashMap<UUID, List<INameItemPair>> derivedPaths;

	public PathCalculator(ServiceHelper serviceHelper, ISynchronizationTimes[] syncTimes) {
		this.services = serviceHelper;
		this.syncTimes = syncTimes;
		this.currentPaths = new HashMap<UUID, List<INameItemPair>>();
		this.historicPaths = new HashMap<UUID, List<INameItemPair>>();
	}

	/**
	 * A connection that is not a workspace handle is cast to a baseline handle, and every element
	 * of changes must be a ChangeSynopsis.
	 */
	public void calculatePaths(IContextHandle connection, IComponentHandle component, Collection changes) throws TeamRepositoryException {
		derivedPaths = new HashMap<UUID, List<INameItemPair>>();
		//Retrieve the configuration of the workspace or baseline.
		ConfigurationHandle configHandle;
		ServiceConfigurationProvider provider;
		if(connection instanceof IWorkspaceHandle) {
			IWorkspaceHandle ws = (IWorkspaceHandle) connection;
			configHandle = services.getScmFsService().retrieveConfigHandleFromWorkspace(ws, component);
			provider = ServiceConfigurationProvider.FACTORY.create(ws, component);
		} else {
			IBaselineHandle baseline = (IBaselineHandle) connection;
			configHandle = services.getScmFsService().retrieveConfigHandleFromBaseline(baseline);
			provider = ServiceConfigurationProvider.FACTORY.create(baseline);
		}

		// Works on a copy so resolved changes can be removed without altering the caller's
		// collection; the synopses themselves are still filled in place.
		ArrayList<ChangeSynopsis> all = new ArrayList<ChangeSynopsis>(changes);
		HashMap<UUID, IVersionableHandle> missingAncestors = new HashMap<UUID, IVersionableHandle>();
		// Type 1 needs its destination parent, type 2 its source parent, type 8 both parents, and
		// types 4 and 16 the item itself; keying by item id merges duplicates.
		for (ChangeSynopsis change : all) {
			if(change.isChangeType(1)) {
				if(change.getDestinationParent() != null){
					missingAncestors.put(change.getDestinationParent().getItemId(), change.getDestinationParent());
				}
			} else if(change.isChangeType(2)) {
				missingAncestors.put(change.getSourceParent().getItemId(), change.getSourceParent());
			}
			if(change.isChangeType(8)) {
				missingAncestors.put(change.getSourceParent().getItemId(), change.getSourceParent());
				missingAncestors.put(change.getDestinationParent().getItemId(), change.getDestinationParent());
			}
			if(change.isChangeType(4) || change.isChangeType(16)) {
				missingAncestors.put(change.getItem().getItemId(), change.getItem());
			}
		}

		// Only ids that already have a non-null path are dropped, so ids whose earlier lookup came
		// back empty are queried again.
		removeKnownPaths(missingAncestors, currentPaths);
		removeKnownPaths(missingAncestors, historicPaths);

		IVersionableHandle[] versionableHandles = new IVersionableHandle[missingAncestors.size()];
		versionableHandles = missingAncestors.values().toArray(versionableHandles);
		IAncestorReport[] ancestorPaths = services.getScmFsService().locateAncestors(configHandle, versionableHandles);
		// updateAncestorPaths pairs each report with the handle at the same index.
		updateAncestorPaths(versionableHandles, ancestorPaths, currentPaths);
		//Calculate what the paths should be to all created files.
		//In order to do this we need the history of everything up where the path is visible.
		//First try to figure it out from the current path.
		int i = 1000;
		while(i > 0 && calculatePaths(all, false, false)) {
			--i;
		}
		//We have done the best that we can using only the current paths.
		//That means that we need to expand the history to include the ancestor folders also.
		//Try to fill in the rest of the paths using the historic paths of ancestors and the derived paths of ancestors.
		removeKnownPaths(missingAncestors, currentPaths);
		removeKnownPaths(missingAncestors, historicPaths);
		// Ids resolved through derived paths are removed too, so only the still-unknown ones are
		// looked up in history.
		removeKnownPaths(missingAncestors, derivedPaths);
		if(missingAncestors.size() > 0) {
		versionableHandles = new IVersionableHandle[missingAncestors.size()];
			versionableHandles = missingAncestors.values().toArray(versionableHandles);
			ancestorPaths = services.getScmService().configurationDetermineAncestorsInHistory(provider, versionableHandles, syncTimes, null);
			updateAncestorPaths(versionableHandles, ancestorPaths, historicPaths);
		}
		//We have done the best that we can using the current paths and the historic paths.
		while(i > 0 && calculatePaths(all, false, true)) {
			--i;
		}
		//Final pass: fill in unknown paths for whatever is still unresolved.
		calculatePaths(all, true, true);
		derivedPaths = null;
	}

	private void removeKnownPaths(HashMap<UUID, IVersionableHandle> missingAncestors,
			HashMap<UUID, List<INameItemPair>> pathMap) {
		// Removes from missingAncestors every id whose entry in pathMap holds a non-null path.
		Iterator<Map.Entry<UUID, List<INameItemPair>>> i = pathMap.entrySet().iterator();
		while(i.hasNext()) {
			Map.Entry<UUID, List<INameItemPair>> entry = i.next();
			if(entry.getValue() != null) {
				missingAncestors.remove(entry.getKey());
			}
		}

	}

	private void updateAncestorPaths(IVersionableHandle[] versionableHandles, IAncestorReport[] ancestorPaths,
			HashMap<UUID, List<INameItemPair>> paths) {
		for(int i = 0; i < ancestorPaths.length; ++i) {
			IAncestorReport ancestor = ancestorPaths[i];
			// Copies each report's pairs into a new list; an empty report is stored as null, which
			// getPath treats as unknown.
			ArrayList<INameItemPair>path = new ArrayList<INameItemPair>(ancestor.getNameItemPairs().size());
			path.addAll(ancestor.getNameItemPairs());
			if(!path.isEmpty()) {
				paths.put(versionableHandles[i].getItemId(), path);
			} else {
				paths.put(versionableHandles[i].getItemId(), null);
			}
		}
	}

	/**
	 * One pass over the remaining changes. It returns true only when setPath records a new derived
	 * path, so resolving types 16 and 4 or the source side of a move does not by itself trigger
	 * another pass.
	 */
	private boolean calculatePaths(ArrayList changes, boolean lastPass, boolean useHistoricPaths) {
		boolean addedPath = false;
		Iterator i = changes.iterator();
		while(i.hasNext()) {
			boolean added = false;
			ChangeSynopsis change = (ChangeSynopsis)i.next();
			if(change.isChangeType(16)) {
				List<INameItemPair> path = getPath(change.item().getItemId(), useHistoricPaths);
				if(path != null) {
					change.getSourceParentPath().addAll(path);
					i.remove();
				} else if(path == null && lastPass) {
					change.getSourceParentPath().add(getNameItemPair(change.item(), IChangeSummary.UNKNOWN_PATH));
					i.remove();
				}
			} else if(change.isChangeType(2)) {
				added = setPath(change.getSourceParent(), change.item(),
							   change.getSourceParentPath(), change.getName(), i, lastPass, useHistoricPaths);
			} else if(change.isChangeType(1)) {
				added = setPath(change.getDestinationParent(), change.item(),
						change.getDestinationParentPath(), change.getName(), i, lastPass, useHistoricPaths);
			} else if(change.isChangeType(8)) {
				// The destination side is built only while still empty, and setPath gets no
				// iterator so it cannot remove the change before the source side is also filled.
				List nameList = change.getDestinationParentPath();
				if(nameList.isEmpty()) {
					added = setPath(change.getDestinationParent(), change.getItem(),
							   nameList, change.getName(), null, lastPass, useHistoricPaths);
				}
				if(change.getSourceParentPath().isEmpty()) {
					List path = getPath(change.getSourceParent().getItemId(), useHistoricPaths);
					if(path != null) {
						change.getSourceParentPath().addAll(path);
						// The source path ends with the item under its old name, while the
						// destination path uses the new name.
						change.getSourceParentPath().add(getNameItemPair(change.item(), change.getOldName()));
					} else if(path == null && lastPass) {
						change.getSourceParentPath().add(getNameItemPair(change.getSourceParent(), IChangeSummary.UNKNOWN_PATH));
						change.getSourceParentPath().add(getNameItemPair(change.item(), change.getOldName()));
					}
				}
				// A type 8 change is dropped only once both of its paths are filled.
				if(!change.getDestinationParentPath().isEmpty() && !change.getSourceParentPath().isEmpty()) {
					i.remove();
				}
			} else if(change.isChangeType(4)){
				List<INameItemPair> path = getPath(change.item().getItemId(), useHistoricPaths);
				if(path != null) {
					change.getSourceParentPath().addAll(path);
					i.remove();
				} else if(path == null && lastPass) {
					change.getSourceParentPath().add(getNameItemPair(change.item(), IChangeSummary.UNKNOWN_PATH));
					i.remove();
				}
			}
			addedPath = addedPath || added;
		}
		return addedPath;
	}

	/**
	 * Lookup order is current, then derived, then historic only when allowed, so a folder created
	 * in these changes can resolve in the first loop through its derived path.
	 */
	private List<INameItemPair> getPath(UUID itemId, boolean useHistoricPaths) {
		List<INameItemPair>path = currentPaths.get(itemId);
		if(path == null) {
			path = derivedPaths.get(itemId);
			if(path == null && useHistoricPaths) {
				path = historicPaths.get(itemId);
			}
		}
		return path;
	}

	private INameItemPair getNameItemPair(IVersionableHandle item, String name) {
		NameItemPair nameItemPair = ScmDtoFactory.eINSTANCE.createNameItemPair();
		nameItemPair.setItem(item);
		nameItemPair.setName(name);
		return nameItemPair;
	}

	/**
	 * Builds a path into the change's own nameList, which is stored in derivedPaths by reference;
	 * only the first path recorded for a child is kept and reported as new. For example, a parent
	 * path [(R, "proj"), (F, "src")] and name "A.java" give [(R, "proj"), (F, "src"), (child,
	 * "A.java")].
	 */
	private boolean setPath(IFolderHandle parent, IVersionableHandle child, List nameList, String name, Iterator i, boolean lastPass, boolean useHistoricPaths) {
		boolean addedPath = false;
		// A null parent makes the child's path just its own pair.
		if(parent == null) {
			nameList.add(getNameItemPair(child, name));
			if(derivedPaths.get(child.getItemId()) == null) {
				addedPath = true;
				derivedPaths.put(child.getItemId(), nameList);
			}
			if(i != null) {
				i.remove();
			}
		} else {
			List<INameItemPair> path = getPath(parent.getItemId(), useHistoricPaths);
			if(path != null) {
				nameList.addAll(path);
				nameList.add(getNameItemPair(child, name));
				if(derivedPaths.get(child.getItemId()) == null) {
					addedPath = true;
					derivedPaths.put(child.getItemId(), nameList);
				}
				if(i != null) {
					i.remove();
				}
			} else if(path == null && lastPass) {
				nameList.add(getNameItemPair(parent, IChangeSummary.UNKNOWN_PATH));
				nameList.add(getNameItemPair(child, name));
				if(derivedPaths.get(child.getItemId()) == null) {
					addedPath = true;
					derivedPaths.put(child.getItemId(), nameList);
				}
			}
		}
		return addedPath;
	}

}
