/*
 * Works out which parent folders can be shared in place of groups of existing share points, and
 * filters incoming add, delete, move and modify changes by component. The constructor groups share
 * points by copy file area and keeps a configuration provider for each component that is not
 * excluded. The four setters must be called before filter, since the change maps start null and
 * filter reads them through findAdd, findDelete, findMove and removeAllUpdatesForComponent. filter
 * checks each copy file area for overlaps, fetches the shared items and their parents' children,
 * then keeps a parent only when all of its children are covered. getShareParents and the other
 * getters read the results afterwards.
 */
package com.ibm.team.filesystem.service.internal.changes;

import com.ibm.team.filesystem.common.internal.dto.BasicChange;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOFactory;
import com.ibm.team.filesystem.common.internal.dto.OverlapRequest;
import com.ibm.team.filesystem.common.internal.dto.OverlapResponse;
import com.ibm.team.filesystem.common.internal.dto.SharePoint;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.filesystem.service.internal.operations.DetectOverlapOperation;
import com.ibm.team.filesystem.service.internal.util.ScmServiceIteratorFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChangeFilter {
    private ServiceHelper services;
    private ISynchronizationTimes[] syncTimes;
    /**
     * Component id to item id to add change, filled by setAdds; a later add for the same item id
     * replaces the earlier one. deletes has the same shape.
     */
    private HashMap<UUID, HashMap<UUID, BasicChange>> adds;
    private HashMap<UUID, HashMap<UUID, BasicChange>> deletes;
    /**
     * Component id to destination parent folder id to the moves into that folder, in input order.
     * A null destination parent is kept under the null key.
     */
    private HashMap<UUID, HashMap<UUID, List<BasicChange>>> moves;
    private HashMap<UUID, List<BasicChange>> modifies;
    private HashMap<UUID, IComponentHandle> components;
    private HashMap<UUID, ServiceConfigurationProvider> configProviders;
    private IWorkspaceHandle workspace;
    /**
     * Copy file area to the share points in it. filter removes entries from these lists while it
     * runs, so later steps see only the shares that survived the overlap checks.
     */
    private Map<String, List<SharePoint>> currentShares;
    /**
     * Component id to destination parent id to the ids of items added under that parent, built
     * alongside adds in setAdds.
     */
    private HashMap<UUID, HashMap<UUID, HashSet<UUID>>> addTrees;
    /**
     * Copy file area to the overlap responses found for it during filter.
     */
    private HashMap<String, List<OverlapResponse>> overlapsFound;
    /**
     * Parent share points that passed every check, collected across all copy file areas in filter.
     */
    private List<SharePoint> goodSharePoints;
    
    /**
     * Each share is grouped under the copy file area string it reports. A component whose item id
     * is a key of excludedComponents gets no entry in components or configProviders, so none of
     * its shares are fetched later.
     */
    public ChangeFilter(IWorkspaceHandle workspaceHandle, SharePoint[] currentShares, Map<UUID, IComponentHandle> excludedComponents, List<? extends IComponentHandle> allComponents, ServiceHelper services, ISynchronizationTimes[] syncTimes) {
        this.workspace = workspaceHandle;
        this.currentShares = new HashMap<String, List<SharePoint>>();
        for (SharePoint share : currentShares) {
            List<SharePoint> shares = this.currentShares.get(share.getCopyFileArea());
            if (shares == null) {
                shares = new ArrayList<SharePoint>();
                this.currentShares.put(share.getCopyFileArea(), shares);
            }
            shares.add(share);
        }
        this.components = new HashMap<UUID, IComponentHandle>();
        this.configProviders = new HashMap<UUID, ServiceConfigurationProvider>();
        for (IComponentHandle component : allComponents) {
            if (!excludedComponents.containsKey(component.getItemId())) {
                this.components.put(component.getItemId(), component);
                // One configuration provider per kept component, built against the given
                // workspace; determineShareParents uses it to read that component's items.
                this.configProviders.put(component.getItemId(), ServiceConfigurationProvider.FACTORY.create(this.workspace, component));
            }
        }
        this.services = services;
        this.syncTimes = syncTimes;
        this.overlapsFound = new HashMap<String, List<OverlapResponse>>();
        this.goodSharePoints = new ArrayList<SharePoint>();
    }

    public void filter(IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        // With every component excluded, nothing is fetched and goodSharePoints stays empty. The
        // change maps keep whatever the setters gave them.
        if (this.configProviders.isEmpty()) {
            // all the components are excluded
            return;
        }

        // Component id to versionable id to handle, collected across all copy file areas. Keying
        // by item id means a versionable shared in two areas is fetched once.
        HashMap<UUID, Map<UUID, IVersionableHandle>> versionablesToRetrieve = new HashMap<UUID, Map<UUID, IVersionableHandle>>();
        for (Map.Entry<String, List<SharePoint>> entry : this.currentShares.entrySet()) {
            String cfa = entry.getKey();
            List<SharePoint> shares = entry.getValue();
            // One overlap request per component within this copy file area, grouping all of that
            // component's shared versionables in the area.
            Map<UUID, OverlapRequest> overlapRequests = new HashMap<UUID, OverlapRequest>();
            for (SharePoint share : shares) {
                OverlapRequest request = overlapRequests.get(share.getComponent().getItemId());
                if (request == null) {
                    request = FilesystemDTOFactory.eINSTANCE.createOverlapRequest();
                    request.setContext(this.workspace);
                    request.setComponent(share.getComponent());
                    overlapRequests.put(share.getComponent().getItemId(), request);
                }
                request.getGroup().add(share.getVersionable());
                
                Map<UUID, IVersionableHandle> children = versionablesToRetrieve.get(share.getComponent().getItemId());
                if (children == null) {
                    children = new HashMap<UUID, IVersionableHandle>();
                    versionablesToRetrieve.put(share.getComponent().getItemId(), children);
                }
                children.put(share.getVersionable().getItemId(), share.getVersionable());
            }
            for (OverlapRequest request : overlapRequests.values()) {
                try {
                    // Each request runs on its own, so a ComponentNotInWorkspaceException for one
                    // component does not stop the checks for the others.
                    OverlapResponse[] overlapResult = new DetectOverlapOperation(this.services, new OverlapRequest[] {request}, this.syncTimes).run(monitor);
                    if (overlapResult.length > 0) {
                        List<OverlapResponse> overlaps = this.overlapsFound.get(cfa);
                        if (overlaps == null) {
                            overlaps = new ArrayList<OverlapResponse>();
                            this.overlapsFound.put(cfa, overlaps);
                        }
                        HashSet<UUID> componentsWithOverlaps = new HashSet<UUID>();
                        for (OverlapResponse result : overlapResult) {
                            overlaps.add(result);
                            componentsWithOverlaps.add(result.getComponent().getItemId());
                            // currentShares.size() counts copy file areas, not shares. With two
                            // areas, an overlap is only recorded and its shares dropped, and the
                            // component's changes stay in place.
                            if (this.currentShares.size() == 1) {
                                // with a single copy file area, drop all updates for the overlapping component
                                this.removeAllUpdatesForComponent(result.getComponent().getItemId());
                            } 
                        }
                        // Removing from shares changes the list held in currentShares, so the
                        // parent step below never sees these shares. Their versionables stay in
                        // versionablesToRetrieve and are still fetched.
                        Iterator<SharePoint> iShares = shares.iterator();
                        while (iShares.hasNext()) {
                            SharePoint share = iShares.next();
                            if (componentsWithOverlaps.contains(share.getComponent().getItemId())) {
                                iShares.remove();
                            }
                        }
                    }
                } catch (ComponentNotInWorkspaceException e) {
                    // get rid of all future updates to this component
                    versionablesToRetrieve.remove(request.getComponent().getItemId());
                    // The component is not in the workspace, so its shares in this area are
                    // dropped and its versionables are not fetched.
                    Iterator<SharePoint> iShares = shares.iterator();
                    while (iShares.hasNext()) {
                        SharePoint share = iShares.next();
                        if (share.getComponent().sameItemId(request.getComponent())) {
                            iShares.remove();
                        }
                    }
                }
            }
        }
        // fullVersionables holds component id to item id to the fetched item, or null for a
        // deleted one. parentsChildren holds component id to folder id to the ids of that folder's
        // children. determineShareParents fills both.
        Map<UUID, Map<UUID, IVersionable>> fullVersionables = new HashMap<UUID, Map<UUID, IVersionable>>();
        HashMap<UUID, Map<UUID, Set<UUID>>> parentsChildren = new HashMap<UUID, Map<UUID, Set<UUID>>>();
        for (Map.Entry<UUID, Map<UUID, IVersionableHandle>> entry : versionablesToRetrieve.entrySet()) {
            UUID componentId = entry.getKey();
            ServiceConfigurationProvider configProvider = this.configProviders.get(componentId);
            Map<UUID, IVersionable> versionables = new HashMap<UUID, IVersionable>();
            fullVersionables.put(componentId, versionables);
            Map<UUID, Set<UUID>> children = new HashMap<UUID, Set<UUID>>();
            parentsChildren.put(componentId, children);
            // Runs once per component that still has versionables to fetch, whatever copy file
            // area they came from.
            this.determineShareParents(componentId, configProvider, versionablesToRetrieve.get(componentId).values(), versionables, children, monitor);
        }
        // For each copy file area, groups the remaining shares by parent folder within each
        // component. goodParents holds candidate parent share points, goodParentsChildren holds
        // the children of each candidate not yet covered, and badParents holds parents already
        // ruled out.
        for (Map.Entry<String, List<SharePoint>> entry : this.currentShares.entrySet()) {
            Map<UUID, Map<UUID, Set<UUID>>> goodParentsChildren = new HashMap<UUID, Map<UUID, Set<UUID>>>();
            Map<UUID, Map<UUID, SharePoint>> goodParents = new HashMap<UUID, Map<UUID,SharePoint>>();
            Map<UUID, Set<UUID>> badParents = new HashMap<UUID, Set<UUID>>();
            
            List<SharePoint> shares = entry.getValue();
            for (SharePoint share : shares) {
                UUID componentId = share.getComponent().getItemId();
                UUID versionableId = share.getVersionable().getItemId();
                
                Map<UUID, IVersionable> versionables = fullVersionables.get(componentId);
                // A null result means the item was fetched in a deleted state or was not found in
                // the fetch. The parent is then taken from a matching delete change.
                IVersionable versionable = versionables.get(versionableId);
                
                IFolderHandle parent;
                UUID parentId;
                if (versionable == null) {
                    // A break here and at the other breaks below ends the scan of this area's
                    // shares. Parents gathered from earlier shares are still checked by the loop
                    // that follows.
                    BasicChange delete = this.findDelete(componentId, share.getVersionable());
                    if (delete == null) {
                        // no matching delete; stop processing this copy file area
                        break;
                    }
                    parent = delete.getSourceParent(); 
                    parentId = parent.getItemId();
                } else {
                    parent = versionable.getParent();
                    if (parent == null) {
                        parentId = null;
                    } else {
                        parentId = parent.getItemId();
                    }
                }
                
                // A parent is marked bad when two of its children are shared at different relative
                // paths. Any later child of that parent ends the scan.
                Set<UUID> badParentsForComponent = badParents.get(componentId);
                if (badParentsForComponent != null && badParentsForComponent.contains(parentId)) {
                    // the parent is already known to be a bad choice, so stop here
                    break;
                }
                
                Map<UUID, SharePoint> goodParentsForComponent = goodParents.get(componentId);
                if (goodParentsForComponent == null) {
                    goodParentsForComponent = new HashMap<UUID, SharePoint>();
                    goodParents.put(componentId, goodParentsForComponent);
                }
                
                Set<UUID> children;
                // The first share seen under a parent creates the candidate. Later shares under
                // the same parent are compared against it.
                SharePoint sharePoint = goodParentsForComponent.get(parentId);
                if (sharePoint == null) {
                    Map<UUID, Set<UUID>> goodParentsChildrenForComponent = goodParentsChildren.get(componentId);
                    if (goodParentsChildrenForComponent == null) {
                        goodParentsChildrenForComponent = new HashMap<UUID, Set<UUID>>();
                        goodParentsChildren.put(componentId, goodParentsChildrenForComponent);
                    }
                    // A fresh set copied from parentsChildren, so removing covered children does
                    // not change the shared listing. If the parent's children were never listed,
                    // the set starts empty.
                    children = new HashSet<UUID>();
                    Map<UUID, Set<UUID>> parentsChildrenForComponent = parentsChildren.get(componentId);
                    if (parentsChildrenForComponent != null) {
                        Set<UUID> allChildren = parentsChildrenForComponent.get(parentId);
                        if (allChildren != null) {
                            children.addAll(allChildren);
                        }
                    }
                    goodParentsChildrenForComponent.put(parentId, children);
                    
                    // The candidate shares the parent folder in the same component and copy file
                    // area. It takes the first child's relative path as its own.
                    sharePoint = FilesystemDTOFactory.eINSTANCE.createSharePoint();
                    sharePoint.setContext(this.workspace);
                    sharePoint.setComponent(share.getComponent());
                    sharePoint.setVersionable(parent);
                    sharePoint.setCopyFileArea(share.getCopyFileArea());
                    sharePoint.getRelativePath().addAll(share.getRelativePath()); // need to copy
                    goodParentsForComponent.put(parentId, sharePoint);
                } else {
                    Map<UUID, Set<UUID>> goodParentsChildrenForComponent = goodParentsChildren.get(componentId);
                    children = goodParentsChildrenForComponent.get(parentId);
                    boolean same = false;
                    // Two shares match only when their relative paths have the same length and
                    // every segment is equal. For example, [a, b] and [a, b] match, but [a, b] and
                    // [a, c] make the parent bad.
                    if (sharePoint.getRelativePath().size() == share.getRelativePath().size()) {
                        same = true;
                        Iterator<String> iSegments = sharePoint.getRelativePath().iterator();
                        for (String segment : share.getRelativePath()) {
                            if (!segment.equals(iSegments.next())) {
                                same = false;
                                break;
                            }
                        }
                    }
                    // Mismatched paths under one parent mean the children cannot be replaced by
                    // one parent share. The candidate is removed so it can never reach
                    // goodSharePoints.
                    if (!same) {
                        // overlap
                        if (badParentsForComponent == null) {
                            badParentsForComponent = new HashSet<UUID>();
                            badParents.put(componentId, badParentsForComponent);
                        }
                        badParentsForComponent.add(parentId);
                        goodParentsForComponent.remove(parentId);
                        break;
                    }
                }
                // Marks this child as covered by a share. Children left in the set have no share
                // in this area.
                children.remove(share.getVersionable().getItemId());
            }
            // A candidate is kept when every uncovered child is explained by an incoming change.
            // For example, if folder P has children A, B and C, and A and B are shared at the same
            // path, the set is {C}. If C is an add, or a move into P, the set empties and P's
            // share point is added to goodSharePoints.
            for (Map.Entry<UUID, Map<UUID, SharePoint>> goodParentsForComponentEntry : goodParents.entrySet()) {
                UUID componentId = goodParentsForComponentEntry.getKey();
                Map<UUID, Set<UUID>> goodParentsChildrenForComponent = goodParentsChildren.get(componentId);
                for (Map.Entry<UUID, SharePoint> sharePointEntry : goodParentsForComponentEntry.getValue().entrySet()) {
                    Set<UUID> children = goodParentsChildrenForComponent.get(sharePointEntry.getKey());
                    Iterator<UUID> iChildren = children.iterator();
                    while (iChildren.hasNext()) {
                        UUID child = iChildren.next();
                        // findAdd matches the child's item id anywhere in the component. findMove
                        // also requires the move's destination to be this parent.
                        BasicChange add = this.findAdd(componentId, child);
                        BasicChange move = this.findMove(componentId, sharePointEntry.getKey(), child);
                        if (add != null) {
                            // this item has been added under the parent, so it is not counted
                            iChildren.remove();
                            continue;
                        }
                        if (move != null) {
                            // this item has been moved under the parent, so it is not counted
                            iChildren.remove();
                            continue;
                        }
                    }
                    // One child that is neither shared, added nor moved in keeps the parent out.
                    if (children.isEmpty()) {
                        this.goodSharePoints.add(sharePointEntry.getValue());
                    }
                }
            }
        }
    }

    /**
     * Drops every add, move, delete and modify for the component, so the getters no longer return
     * them.
     */
    private void removeAllUpdatesForComponent(UUID componentId) {
        this.adds.remove(componentId);
        this.moves.remove(componentId);
        this.deletes.remove(componentId);
        this.modifies.remove(componentId);
    }

    /**
     * Fetches the complete state of the given versionables in this component's configuration. It
     * records each one in versionables and lists, in children, the entries of every parent folder
     * involved. If the component is not in the workspace, both maps keep only what was filled
     * before the exception.
     */
    private void determineShareParents(UUID componentId, ServiceConfigurationProvider configProvider, Collection<IVersionableHandle> toRetrieve, Map<UUID, IVersionable> versionables, Map<UUID, Set<UUID>> children, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        if (toRetrieve == null || toRetrieve.isEmpty()) {
            return;
        }
        IVersionableHandle[] versionableItemHandles = toRetrieve.toArray(new IVersionableHandle[toRetrieve.size()]);
        // Keyed by folder id, so shares with the same parent cause one listing of that folder.
        Map<UUID, IFolderHandle> childrenToRetrieve = new HashMap<UUID, IFolderHandle>();
        try {
            // The iterator fetches the items through the scm service using the component's
            // configuration provider and the given synchronization times.
            IItemServiceIterator iFullVersionables = ScmServiceIteratorFactory.INSTANCE.createConfigurationFetchIterator(this.services.getScmService(), 
                    configProvider, 
                    versionableItemHandles, 
                    IScmService.COMPLETE, 
                    this.syncTimes);
            for (int i = 0; iFullVersionables.hasNext(); ++i) {
                IVersionable fullVersionable = (IVersionable) iFullVersionables.next();
                // A deleted state is stored as null, so the later lookup takes the findDelete path
                // and uses the source parent of the delete, whose children are listed as well.
                if (fullVersionable.getStateId().equals(ItemUtil.DELETED_UUID)) {
                    versionables.put(fullVersionable.getItemId(), null);
                    BasicChange delete = this.findDelete(componentId, fullVersionable);
                    if (delete != null) {
                        childrenToRetrieve.put(delete.getSourceParent().getItemId(), delete.getSourceParent());
                    }
                } else if (fullVersionable.getParent() != null) {
                    // A live item is stored, and its current parent is queued for listing.
                    versionables.put(fullVersionable.getItemId(), fullVersionable);
                    childrenToRetrieve.put(fullVersionable.getParent().getItemId(), fullVersionable.getParent());
                } else {
                    // it is the root
                    Set<UUID> childrenIds = new HashSet<UUID>();
                    // A root has no parent, so it is recorded under the null key as its own child
                    // set.
                    childrenIds.add(fullVersionable.getItemId());
                    children.put(null, childrenIds);
                }
            }

            if (!childrenToRetrieve.isEmpty()) {
                IFolderHandle[] folders = childrenToRetrieve.values().toArray(new IFolderHandle[childrenToRetrieve.size()]);
                // All queued folders are listed in one call.
                FolderEntryReport[] folderEntries = this.services.getScmService().configurationChildEntriesMultiple(configProvider, folders,  this.syncTimes, monitor);
                // The reports are paired with folders by index, so report i holds the entries of
                // folders[i]. Each folder's set is replaced, not merged.
                for (int i = 0; i < folderEntries.length; i++) {
                    FolderEntryReport report = folderEntries[i];
                    IFolderHandle parent = folders[i];
                    Set<UUID> childrenIds = new HashSet<UUID>();
                    children.put(parent.getItemId(), childrenIds);
                    for (IVersionableHandle child : report.getEntries().values()) {
                        childrenIds.add(child.getItemId());
                    }
                }
            }
        } catch (ComponentNotInWorkspaceException e) {
            // the component is not in the workspace; nothing to determine
            return;
        }
        
    }
    
    /**
     * Looks up moves by component and destination folder, then scans that folder's list for the
     * child's item id. The first match is returned, or null if there is none.
     */
    private BasicChange findMove(UUID componentId, UUID destinationFolderId, UUID childId) {
        HashMap<UUID, List<BasicChange>> movesForComponent = this.moves.get(componentId);
        if (movesForComponent != null) {
            List<BasicChange> movesToFolder = movesForComponent.get(destinationFolderId);
            if (movesToFolder != null) {
                for (BasicChange change : movesToFolder) {
                    if (childId.equals(change.item().getItemId())) {
                        return change;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the add for this item id in the component, or null if the component or item has
     * none.
     */
    private BasicChange findAdd(UUID componentId, UUID versionableId) {
        HashMap<UUID, BasicChange> addsForComponent = this.adds.get(componentId);
        if (addsForComponent != null) {
            return addsForComponent.get(versionableId);
        }
        return null;
    }
    
    private void removeAddTree(UUID componentId, IFolderHandle folderToRemove) {
        HashMap<UUID, HashSet<UUID>> addTreeForComponent = this.addTrees.get(componentId);
        HashMap<UUID, BasicChange> addsForComponent = this.adds.get(componentId);
        if (addsForComponent != null) {
            this.removeAddTree(Collections.singleton(folderToRemove.getItemId()), addTreeForComponent, addsForComponent);
        }
    }
    
    private void removeAddTree(Set<UUID> rootsToRemove, HashMap<UUID, HashSet<UUID>> addTreeForComponent, HashMap<UUID, BasicChange> addsForComponent) {
        for (UUID itemId : rootsToRemove) {
            addsForComponent.remove(itemId);
            HashSet<UUID> children = addTreeForComponent.get(itemId);
            if (children != null && !addsForComponent.isEmpty()) {
                removeAddTree(children, addTreeForComponent, addsForComponent);
            }
        }
    }

    /**
     * Looks up the delete by the handle's item id within the component. Returns null when the
     * component has no deletes or the item is not among them.
     */
    private BasicChange findDelete(UUID componentId, IVersionableHandle versionableHandle) {
        HashMap<UUID, BasicChange> deletesForComponent = this.deletes.get(componentId);
        if (deletesForComponent != null) {
            return deletesForComponent.get(versionableHandle.getItemId());
        }
        return null;
    }

    /**
     * Rebuilds deletes from scratch on every call. Changes are grouped by component id, and then
     * by item id.
     */
    public void setDeletes(List<BasicChange> deletesToFilter) {
        this.deletes = new HashMap<UUID, HashMap<UUID,BasicChange>>();
        for (BasicChange change : deletesToFilter) {
            UUID componentKey = change.component().getItemId();
            HashMap<UUID, BasicChange> deletesForComponent = this.deletes.get(componentKey);
            if (deletesForComponent == null) {
                deletesForComponent = new HashMap<UUID, BasicChange>();
                this.deletes.put(componentKey, deletesForComponent);
            }
            deletesForComponent.put(change.item().getItemId(), change);
        }
    }

    /**
     * Rebuilds adds and addTrees together. Both per-component maps are created on the first add
     * for a component, so they always exist as a pair. Every add must have a destination parent,
     * since its item id is read here.
     */
    public void setAdds(List<BasicChange> addsToFilter) {
        this.adds = new HashMap<UUID, HashMap<UUID,BasicChange>>();
        this.addTrees = new HashMap<UUID, HashMap<UUID,HashSet<UUID>>>();
        for (BasicChange change : addsToFilter) {
            UUID componentKey = change.component().getItemId();
            HashMap<UUID, BasicChange> addsForComponent = this.adds.get(componentKey);
            HashMap<UUID, HashSet<UUID>> addTreeForComponent = this.addTrees.get(componentKey);
            if (addsForComponent == null) {
                addsForComponent = new HashMap<UUID, BasicChange>();
                this.adds.put(componentKey, addsForComponent);
                addTreeForComponent = new HashMap<UUID, HashSet<UUID>>();
                this.addTrees.put(componentKey, addTreeForComponent);
            }
            addsForComponent.put(change.item().getItemId(), change);
            // Records the item under its destination parent in the add tree.
            HashSet<UUID> addsForParent = addTreeForComponent.get(change.getDestinationParent().getItemId());
            if (addsForParent == null) {
                addsForParent = new HashSet<UUID>();
                addTreeForComponent.put(change.getDestinationParent().getItemId(), addsForParent);
            }
            addsForParent.add(change.item().getItemId());
        }
    }

    /**
     * Rebuilds moves, grouping by component and then by destination folder id. Duplicate moves are
     * all kept in the list.
     */
    public void setMoves(List<BasicChange> movesToFilter) {
        this.moves = new HashMap<UUID, HashMap<UUID, List<BasicChange>>>();
        for (BasicChange move : movesToFilter) {
            HashMap<UUID, List<BasicChange>> movesForComponent = this.moves.get(move.component().getItemId());
            if (movesForComponent == null) {
                movesForComponent = new HashMap<UUID, List<BasicChange>>();
                this.moves.put(move.component().getItemId(), movesForComponent);
            }
            // A move with no destination parent is filed under the null key, which both branches
            // below keep.
            UUID destinationId = move.getDestinationParent() == null ? null : move.getDestinationParent().getItemId();
            List<BasicChange> movesToFolder = movesForComponent.get(destinationId);
            if (movesToFolder == null) {
                movesToFolder = new ArrayList<BasicChange>();
                if (move.getDestinationParent() == null) {
                    movesForComponent.put(null, movesToFolder);
                } else {
                    movesForComponent.put(move.getDestinationParent().getItemId(), movesToFolder);
                }
            }
            movesToFolder.add(move);
        }
    }

    /**
     * Rebuilds modifies as one list per component, in input order.
     */
    public void setModifies(List<BasicChange> modifiesToFilter) {
        this.modifies = new HashMap<UUID, List<BasicChange>>();
        for (BasicChange modify : modifiesToFilter) {
            List<BasicChange> modifiesForComponent = this.modifies.get(modify.component().getItemId());
            if (modifiesForComponent == null) {
                modifiesForComponent = new ArrayList<BasicChange>();
                this.modifies.put(modify.component().getItemId(), modifiesForComponent);
            }
            modifiesForComponent.add(modify);
        }
    }

    /**
     * Flattens adds into a new list. The order follows the hash map iteration, not the order
     * passed to setAdds. getDeletes and getModifies flatten the same way.
     */
    public Collection<BasicChange> getAdds() {
        ArrayList<BasicChange> allAdds = new ArrayList<BasicChange>();
        for (HashMap<UUID, BasicChange> addsForComponent : this.adds.values()) {
            allAdds.addAll(addsForComponent.values());
        }
        return allAdds;
    }

    public Collection<BasicChange> getDeletes() {
        ArrayList<BasicChange> allDeletes = new ArrayList<BasicChange>();
        for (HashMap<UUID, BasicChange> deletesForComponent : this.deletes.values()) {
            allDeletes.addAll(deletesForComponent.values());
        }
        return allDeletes;
    }

    /**
     * Collects every move of every component and destination folder into a new list.
     */
    public Collection<BasicChange> getMoves() {
        ArrayList<BasicChange> allMoves = new ArrayList<BasicChange>();
        for (HashMap<UUID, List<BasicChange>> movesForComponent : this.moves.values()) {
            for (List<BasicChange> movesToFolder : movesForComponent.values()) {
                allMoves.addAll(movesToFolder);
            }
        }
        return allMoves;
    }

    public Collection<BasicChange> getModifies() {
        ArrayList<BasicChange> allModifies = new ArrayList<BasicChange>();
        for (List<BasicChange> modifiesForComponent : this.modifies.values()) {
            allModifies.addAll(modifiesForComponent);
        }
        return allModifies;
    }

    /**
     * Returns the internal list itself, so a caller's changes to it are seen here. It is empty
     * until filter has run.
     */
    public Collection<SharePoint> getShareParents() {
        return this.goodSharePoints;
    }
    
}
