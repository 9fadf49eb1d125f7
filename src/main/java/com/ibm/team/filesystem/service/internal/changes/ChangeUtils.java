/*
 * Turns a collection of before/after state updates into change DTOs of a chosen EMF class and
 * sorts them into add, delete, move, modify and no-op lists. calcLogicalChanges first fetches the
 * states of all files and folders in two batches into a cache keyed by state id, then classifies
 * each update from which states are present, its component and prior component, and the parent,
 * name, content and executable flag of its states. Updates in excluded components are skipped, or
 * turned into an add or a delete when only one side of a cross-component move is excluded. When
 * the DTO class is FileAreaUpdate or a subtype, file metadata and, if asked, a copy of the content
 * are added. Results are read through the getters after calcLogicalChanges has run.
 */
package com.ibm.team.filesystem.service.internal.changes;

import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.filesystem.common.internal.dto.BasicChange;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOFactory;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOPackage;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.filesystem.service.internal.util.ScmServiceIteratorFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.service.IScmItemService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class ChangeUtils {
	private ServiceHelper services;
	/**
	 * EMF class that every DTO is created from; it decides whether the FileAreaUpdate fields can
	 * be set.
	 */
	private EClass basicChangeSubclass;

	private Collection<IUpdateWrapper> changes;
	private List<BasicChange> adds;
	private List<BasicChange> deletes;
	private List<BasicChange> noops;
	private List<BasicChange> moves;
	private List<BasicChange> modifies;

	private boolean fillInContent;
	private boolean isAnUpdate;
	private boolean excludeRootFolder;
	/**
	 * Keys are component item ids; only the keys are checked.
	 */
	private Map<UUID, IComponentHandle> excludedComponents;

	/**
	 * Fetched states keyed by state id, filled in batches and then reused by fetchState; callers
	 * can read it through the getter.
	 */
	private Map<UUID, IVersionable> cachedVersionables;

	public ChangeUtils(Collection<IUpdateWrapper> changes, EClass basicChangeSubclass, boolean includeContent, boolean excludeRootFolderChanges,
			Map<UUID, IComponentHandle> componentsToExclude, ServiceHelper serviceHelper, ISynchronizationTimes[] syncTimes) {
		this.changes = changes;
		this.services = serviceHelper;
		this.basicChangeSubclass = basicChangeSubclass;
		this.excludeRootFolder = excludeRootFolderChanges;
		this.excludedComponents = componentsToExclude;
		this.adds = new ArrayList<BasicChange>();
		this.deletes = new ArrayList<BasicChange>();
		this.noops = new ArrayList<BasicChange>();
		this.moves = new ArrayList<BasicChange>();
		this.modifies = new ArrayList<BasicChange>();
		this.cachedVersionables = new HashMap<UUID, IVersionable>();

		// Only when the class is FileAreaUpdate or a subtype of it are content fields filled in.
		// Otherwise includeContent is ignored and both flags stay false.
		if (FilesystemDTOPackage.eINSTANCE.getFileAreaUpdate().isSuperTypeOf(basicChangeSubclass)) {
			this.fillInContent = includeContent;
			this.isAnUpdate = true;
		}
	}

	public Map<UUID, IVersionable> getCachedVersionables() {
		return this.cachedVersionables;
	}

	/**
	 * Each update lands in at most one list, or in none when it is excluded or is a root-folder
	 * add or delete that the flag filters out. The order of the branches matters: adds and deletes
	 * are caught first, so the later branches only see updates whose states are both present or
	 * both absent.
	 */
	public void calcLogicalChanges() throws TeamRepositoryException {
		initCachedVersionables();

		Iterator<IUpdateWrapper> iChanges = this.changes.iterator();
		while (iChanges.hasNext()) {
			IUpdateWrapper update = iChanges.next();
			// Is it an add?
			if (update.getBeforeState() == null && update.getAfterState() != null) {
				if (!isExcluded(update.getComponent())){
				    makeAddChange(update);
				}
			// Is it a delete?
			} else if (update.getBeforeState() != null && update.getAfterState() == null) {
				if (!isExcluded(update.getComponent())){
				    makeDeleteChange(update, update.getComponent());
				}

			// Was it a move from a different component?
			} else if (!update.getComponent().sameItemId(update.getPriorComponent())) {
			    if (isExcluded(update.getComponent()) && isExcluded(update.getPriorComponent())){
			        continue;
			    }
			    else if (isExcluded(update.getComponent())){
			        makeDeleteChange(update, update.getPriorComponent());
			    }
			    else if (isExcluded(update.getPriorComponent())){
			        makeAddChange(update);
			    }
			    else if (update.getBeforeState().sameStateId(update.getAfterState())){
			        makeNoopChange(update);
			    }
			    else {
			        IVersionable before = fetchState(update.getBeforeState());				    
				    IVersionable after = fetchState(update.getAfterState());				    				    
				    BasicChange change = makeMoveChange(update, before, after);
				    
	                // Unlike the same-component path below, only the content is compared here, not
	                // the executable flag.
	                if (after instanceof IFileItem) {
	                    if (!((IFileItem) after).getContent().sameContent(((IFileItem) before).getContent())) {
	                        // 12 is 8 plus 4, the values used by makeMoveChange and
	                        // makeModifyChange; the DTO is already in the moves list and stays
	                        // there with the new type.
	                        change.setChangeType(12);
	                        change.setChangeDetails(DiffUtil.getChangeDetails(before, after));
	                        setOptionalContent(change, after);
	                    }
	                }
                }  

			// Is it a no-op?
			} else if (update.getBeforeState() == null && update.getAfterState() == null) {
				if (!isExcluded(update.getComponent())){
				    makeNoopChange(update);
				}

			// Is it a no-op?
			} else if (update.getBeforeState().sameStateId(update.getAfterState())) {
				if (!isExcluded(update.getComponent())){
				    makeNoopChange(update);
				}

			} else {
			    if (isExcluded(update.getComponent())){
			        continue;
			    }
			    
			    IVersionable before = fetchState(update.getBeforeState());
			    IVersionable after = fetchState(update.getAfterState());
			    
			    // A move is any change of parent or name, null included: parent P and name a
			    // before, parent P and name b after, counts as a move, and so does a state that
			    // gains a parent where it had none.
			    if ((before.getParent() != null && !before.getParent().sameItemId(after.getParent()))
					|| (before.getName() != null && !before.getName().equals(after.getName()))
					|| (before.getParent() == null && after.getParent() != null)
					|| (before.getName() == null && after.getName() != null)) {

				    BasicChange change = makeMoveChange(update, before, after);
                    
				    if (after instanceof IFileItem) {
					    IFileItem beforeFile = (IFileItem) before;
					    IFileItem afterFile = (IFileItem) after;
					    
					    // it's a move and possibly a modify
					    if (!afterFile.getContent().sameContent(beforeFile.getContent()) || afterFile.isExecutable() != beforeFile.isExecutable()) {
	                        change.setChangeType(12);
	                        change.setChangeDetails(DiffUtil.getChangeDetails(before, after));
	                        setOptionalContent(change, after);
					    }
				    }
			    } else {
                    // Same parent and name but a different state: files become modifies, while
                    // other items such as folders are treated as no-ops.
                    if (after instanceof IFileItem) {
                        makeModifyChange(update, before, after);
                    } else {
						makeNoopChange(update);
					}
			    }
			}
		}
	}

	/**
	 * Collects every before and after handle that is a file or a folder and fetches them in two
	 * batched iterators; handles of other types are not prefetched and are fetched one at a time
	 * later by fetchState.
	 */
	private void initCachedVersionables() throws TeamRepositoryException {
		ArrayList<IFileItemHandle> filesToFetch = new ArrayList<IFileItemHandle>();
		ArrayList<IFolderHandle> foldersToFetch = new ArrayList<IFolderHandle>();

		Iterator<IUpdateWrapper> iChanges = this.changes.iterator();
		while(iChanges.hasNext()) {
			IUpdateWrapper update = iChanges.next();
			IVersionableHandle beforeState = update.getBeforeState();
			if (beforeState instanceof IFileItemHandle) {
				filesToFetch.add((IFileItemHandle)beforeState);
			} else if (beforeState instanceof IFolderHandle) {
				foldersToFetch.add((IFolderHandle)beforeState);
			}

			IVersionableHandle afterState = update.getAfterState();
			if (afterState instanceof IFileItemHandle) {
				filesToFetch.add((IFileItemHandle)afterState);
			} else if (afterState instanceof IFolderHandle) {
				foldersToFetch.add((IFolderHandle)afterState);
			}
		}

		if (!filesToFetch.isEmpty()) {
			IItemServiceIterator iFilesFetched = ScmServiceIteratorFactory.INSTANCE.createFetchStatesIterator(//
					this.services.getScmItemService(), //
					filesToFetch.toArray(new IVersionableHandle[filesToFetch.size()]), IScmItemService.COMPLETE);

			while (iFilesFetched.hasNext()) {
				IVersionable fileFetched = (IVersionable)iFilesFetched.next();
				// Null results are skipped, so fetchState will fetch that state again on its own
				// if it is needed.
				if (fileFetched != null) {
					this.cachedVersionables.put(fileFetched.getStateId(), fileFetched);
				}
			}
		}

		if (!foldersToFetch.isEmpty()) {
			IItemServiceIterator iFoldersFetched = ScmServiceIteratorFactory.INSTANCE.createFetchStatesIterator(//
					this.services.getScmItemService(), //
					foldersToFetch.toArray(new IVersionableHandle[foldersToFetch.size()]), IScmItemService.COMPLETE);

			while (iFoldersFetched.hasNext()) {
				IVersionable folderFetched = (IVersionable)iFoldersFetched.next();
				if (folderFetched != null) {
					this.cachedVersionables.put(folderFetched.getStateId(), folderFetched);
				}
			}
		}
	}

	/**
	 * Uses the cache first and stores whatever it fetches, so each state id is fetched at most
	 * once per instance.
	 */
	private IVersionable fetchState(IVersionableHandle versionableHandle) throws TeamRepositoryException {
		IVersionable versionable = this.cachedVersionables.get(versionableHandle.getStateId());
		if (versionable == null) {
			versionable = this.services.getScmItemService().fetchState(versionableHandle, IScmItemService.COMPLETE);
			cachedVersionables.put(versionable.getStateId(), versionable);
		}

		return versionable;
	}

	private boolean isExcluded(IComponentHandle component) {
		return excludedComponents.containsKey(component.getItemId());
	}

	/**
	 * Has no effect unless the DTO class is a FileAreaUpdate, which is what makes the cast below
	 * valid.
	 */
	@SuppressWarnings("restriction")
	private void setOptionalContent(BasicChange change, IVersionable afterVersionable) {
		if (this.isAnUpdate) {
			FileAreaUpdate update = (FileAreaUpdate)change;
			if (afterVersionable instanceof IFileItem) {
				FileItem afterFile = (FileItem)afterVersionable;
				update.setContentType(afterFile.getContentType());
				update.setFileTimestamp(afterFile.getFileTimestamp());
				update.setExecutable(afterFile.isExecutable());
				
				if (this.fillInContent) {
					// EcoreUtil.copy makes a deep copy, so the DTO does not share the content
					// object with the cached versionable.
					update.setOptionalContent((FileContent)EcoreUtil.copy((EObject)afterFile.getContent()));
				}
			} else {
				// Items that are not files are always marked not executable.
				update.setExecutable(false);
			}
		}
	}

	/**
	 * Type 16; when there is no after state, as in the both-absent case, only the component, item
	 * and state ids are set and no parent or name.
	 */
	private void makeNoopChange(IUpdateWrapper update) throws TeamRepositoryException {
		BasicChange change = makeChange(update);
		change.setChangeType(16);

		IVersionableHandle state = change.afterState();
		if (state != null) {
			IVersionable versionable = fetchState(state);
			change.setSourceParent(versionable.getParent());
			change.setDestinationParent(versionable.getParent());
			change.setName(versionable.getName());

			setOptionalContent(change, versionable);
		}

		noops.add(change);
	}

	/**
	 * The component is passed in so that a cross-component move whose destination is excluded can
	 * be reported as a delete from the prior component.
	 */
	private void makeDeleteChange(IUpdateWrapper update, IComponentHandle component) throws TeamRepositoryException {
		BasicChange change = makeChange(update);
		change.setComponent(component);
		change.setChangeType(2);

		IVersionable versionable = fetchState(change.beforeState());
		// When excludeRootFolder is set, a state with no parent is dropped and the DTO is
		// discarded; the same rule applies to adds.
		if (versionable.getParent() != null || !this.excludeRootFolder) {
			change.setSourceParent(versionable.getParent());
			change.setName(versionable.getName());

			deletes.add(change);
		}
	}

	private void makeAddChange(IUpdateWrapper update) throws TeamRepositoryException {
		BasicChange change = makeChange(update);
		change.setChangeType(1);

		IVersionable versionable = fetchState(change.afterState());
		if (versionable.getParent() != null || !this.excludeRootFolder) {
			change.setDestinationParent(versionable.getParent());
			change.setName(versionable.getName());

			setOptionalContent(change, versionable);
			adds.add(change);
		}
	}

	/**
	 * Adds the DTO to moves before returning it, so callers that raise its type to 12 change the
	 * entry in that list.
	 */
	private BasicChange makeMoveChange(IUpdateWrapper update, IVersionable before, IVersionable after) {
		BasicChange change = makeChange(update);
		change.setChangeType(8);
		change.setPreviousComponent(update.getPriorComponent());
		change.setSourceParent(before.getParent());
		change.setDestinationParent(after.getParent());
		change.setOldName(before.getName());
		change.setName(after.getName());

		moves.add(change);
		return change;
	}

	/**
	 * Only reached for files whose parent and name did not change, so the source and destination
	 * parents are the same item.
	 */
	private void makeModifyChange(IUpdateWrapper update, IVersionable before, IVersionable after) {
		BasicChange change = makeChange(update);
		change.setChangeType(4);
		change.setChangeDetails(DiffUtil.getChangeDetails(before, after));
		
		change.setSourceParent(before.getParent());
		change.setDestinationParent(after.getParent());
		change.setName(after.getName());

		setOptionalContent(change, after);
		modifies.add(change);
	}

	/**
	 * Creates the DTO from the factory with the configured class and copies the component, item
	 * and the before and after state ids, leaving each id null when that state is absent.
	 */
	private BasicChange makeChange(IUpdateWrapper update) {
		BasicChange change = (BasicChange)FilesystemDTOFactory.eINSTANCE.create(basicChangeSubclass);
		change.setComponent(update.getComponent());
		change.setItem(update.getItem());
		
		IVersionableHandle state = update.getBeforeState();
		if(state != null) {
			change.setBefore(state.getStateId());			
		} else {
			change.setBefore(null);
		}
		
		state = update.getAfterState();
		if(state != null) {
			change.setAfter(state.getStateId());
		} else {
			change.setAfter(null);
		}
		
		return change;
	}

	/**
	 * The getters return the live lists, not copies, so they are empty until calcLogicalChanges
	 * has run.
	 */
	public List<BasicChange> getAdds() {
		return adds;
	}

	public List<BasicChange> getDeletes() {
		return deletes;
	}

	public List<BasicChange> getMoves() {
		return moves;
	}

	public List<BasicChange> getModifies() {
		return modifies;
	}

	public List<BasicChange> getNoops() {
		return noops;
	}
}
