/*
 * Turns an update report for a workspace into a file area update report of adds, deletes,
 * modifies, moves and share parents. run uses a bit mask to pick which update lists of the report
 * to use. It derives logical changes from them with ChangeUtils, then has ChangeFilter narrow them
 * using the workspace's current shares, the excluded components and the report's affected
 * components. getIncrementalUpdates returns null until run has completed.
 */
package com.ibm.team.filesystem.service.internal.operations;

import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOFactory;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOPackage;
import com.ibm.team.filesystem.common.internal.dto.SharePoint;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.filesystem.service.internal.changes.ChangeFilter;
import com.ibm.team.filesystem.service.internal.changes.ChangeUtils;
import com.ibm.team.filesystem.service.internal.changes.IUpdateWrapper;
import com.ibm.team.filesystem.service.internal.updates.UpdateWrapper;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.util.ArrayList;
import java.util.HashMap;

public class IncrementalUpdateOperation {

    private IWorkspaceHandle workspace;
    private IUpdateReport delta;
    private boolean includeFileContents;
    private ServiceHelper services;
    /**
     * Built by run; null before it.
     */
    private FileAreaUpdateReport incrementalUpdates;
    /**
     * Keyed by component item id, so duplicate handles for one component collapse to a single
     * entry.
     */
    private HashMap<UUID, IComponentHandle> excludedComponents;
    private ISynchronizationTimes[] syncTimes;
    /**
     * Bit mask: 1 selects the report's regular updates and 2 its incidental resolution updates, so
     * 3 takes both and 0 takes neither.
     */
    private final int updatesToProcess;
    private SharePoint[] currentShares;

    public IncrementalUpdateOperation(
            IWorkspaceHandle workspaceHandle,
            IUpdateReport delta, 
            IComponentHandle[] excludedComponents, 
            SharePoint[] currentShares,
            boolean includeFileContents, 
            int updatesToProcess, 
            ServiceHelper services, 
            ISynchronizationTimes[] syncTimes) {
        this.workspace = workspaceHandle;
        this.delta = delta;
        this.includeFileContents = includeFileContents;
        this.updatesToProcess = updatesToProcess;
        this.services = services;
        this.excludedComponents = new HashMap<UUID, IComponentHandle>();
        this.currentShares = currentShares;
        this.syncTimes = syncTimes;

        // The excluded component array must not be null; an empty array excludes nothing.
        for (IComponentHandle component : excludedComponents) {
            this.excludedComponents.put(component.getItemId(), component);
        }
    }

    public void run(IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        // calculate logical changes
        ArrayList<IUpdateWrapper> updatesToAnalyse = new ArrayList<IUpdateWrapper>(
                delta.updates().size() + delta.incidentalResolutionUpdates().size());

        // bit 1: regular updates
        if ((updatesToProcess & 1) == 1) {
            for (IItemUpdateReport change : delta.updates()) {
                updatesToAnalyse.add(new UpdateWrapper(change));
            }
        }

        // bit 2: incidental resolution updates
        if ((updatesToProcess & 2) == 2) {
            for (IItemUpdateReport change : delta.incidentalResolutionUpdates()) {
                updatesToAnalyse.add(new UpdateWrapper(change));
            }
        }

        // Changes are built as file area updates, with contents when requested. The same
        // exclusions and sync times are also handed to the filter below.
        ChangeUtils changeUtils = new ChangeUtils(
                updatesToAnalyse,
                FilesystemDTOPackage.eINSTANCE.getFileAreaUpdate(),
                includeFileContents, true,
                excludedComponents, services,
                syncTimes);
        changeUtils.calcLogicalChanges();

        // Cancellation is checked once, between the change analysis and the filtering.
        services.checkCancelled(monitor);

        // filter for the shares of our workspace
        ChangeFilter changeFilter = new ChangeFilter(workspace,
                currentShares,
                excludedComponents,
                delta.getAffectedComponents(),
                services, 
                syncTimes);

        // The filter is given all four lists of logical changes computed above before filter is
        // called.
        changeFilter.setDeletes(changeUtils.getDeletes());
        changeFilter.setAdds(changeUtils.getAdds());
        changeFilter.setMoves(changeUtils.getMoves());
        changeFilter.setModifies(changeUtils.getModifies());
        changeFilter.filter(monitor);

        // A fresh report is built on each run and filled from the filter's results, including the
        // share parents, which come only from the filter.
        incrementalUpdates = FilesystemDTOFactory.eINSTANCE.createFileAreaUpdateReport();
        incrementalUpdates.getAdds().addAll(changeFilter.getAdds());
        incrementalUpdates.getDeletes().addAll(changeFilter.getDeletes());
        incrementalUpdates.getModifies().addAll(changeFilter.getModifies());
        incrementalUpdates.getMoves().addAll(changeFilter.getMoves());
        incrementalUpdates.getShareParents().addAll(changeFilter.getShareParents());
    }

    public FileAreaUpdateReport getIncrementalUpdates() {
        return incrementalUpdates;
    }
}
