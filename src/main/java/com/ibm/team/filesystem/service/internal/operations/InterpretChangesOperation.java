/*
 * Summarises change sets as logical file system changes. run fetches the change sets and turns
 * each one's raw changes into a ChangeSetSynopsis of adds, deletes, modifies, moves and no-ops
 * using ChangeUtils. It then groups the synopses by component and computes paths for their changes
 * with one PathCalculator per component. The returned array matches the input handles by position.
 */
package com.ibm.team.filesystem.service.internal.operations;

import com.ibm.team.filesystem.common.IChangeSetSummary;
import com.ibm.team.filesystem.common.internal.dto.ChangeSetSynopsis;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOFactory;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOPackage;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.filesystem.service.internal.changes.ChangeUtils;
import com.ibm.team.filesystem.service.internal.changes.ChangeWrapper;
import com.ibm.team.filesystem.service.internal.changes.IUpdateWrapper;
import com.ibm.team.filesystem.service.internal.changes.PathCalculator;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class InterpretChangesOperation {

    private IChangeSetHandle[] changeSetHandles;
    private ServiceHelper services;
    private IContextHandle connection;
    /**
     * Passed unchanged to every ChangeUtils and PathCalculator built in run.
     */
    private ISynchronizationTimes[] syncTimes;

    public InterpretChangesOperation(IContextHandle connectionHandle, IChangeSetHandle[] changeSetHandles, ServiceHelper services, ISynchronizationTimes[] syncTimes) {
        this.connection = connectionHandle;
        this.changeSetHandles = changeSetHandles;
        this.services = services;
        this.syncTimes = syncTimes;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public IChangeSetSummary[] run(IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        // Only the item id, changes and component are requested, and these are the properties run
        // reads from each change set.
        IItemServiceIterator iChangeSets = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(services.getRepoItemService(), changeSetHandles,
                new String[] { IItem.ITEM_ID_PROPERTY, IChangeSet.CHANGES_PROPERTY, IChangeSet.COMPONENT_PROPERTY });
        // One slot per input handle; an empty input gives an empty result.
        IChangeSetSummary[] results = new IChangeSetSummary[changeSetHandles.length];

        // change set summaries grouped by component
        HashMap<UUID, List<ChangeSetSynopsis>> changeSummariesByComponent = new HashMap<UUID, List<ChangeSetSynopsis>>();

        // Position in the input, advanced for every item including skipped ones, so results stay
        // aligned with changeSetHandles.
        int i = 0;
        while (iChangeSets.hasNext()) {
            IItem item = iChangeSets.next();
            // An item that is not a change set, such as one that could not be fetched, leaves its
            // slot null; the later items are still processed.
            if (!(item instanceof IChangeSet)) {
                i++;
                continue;
            }
            IChangeSet changeSet = (IChangeSet) item;
            ChangeSetSynopsis changeSetSynopsis = FilesystemDTOFactory.eINSTANCE.createChangeSetSynopsis();
            changeSetSynopsis.setUnderlyingChangeSet((IChangeSetHandle) changeSet.getStateHandle());
            changeSetSynopsis.setComponent(changeSet.getComponent());
            results[i] = changeSetSynopsis;
            ArrayList<IUpdateWrapper> changes = new ArrayList<IUpdateWrapper>();
            for (Iterator iChanges = changeSet.changes().iterator(); iChanges.hasNext();) {
                // Each raw change is wrapped together with its change set's component.
                changes.add(new ChangeWrapper(changeSet.getComponent(), (IChange) iChanges.next()));
            }

            // Contents are not included, nothing is excluded, and the changes are built as change
            // synopses.
            ChangeUtils changeUtil = new ChangeUtils(changes, FilesystemDTOPackage.eINSTANCE.getChangeSynopsis(), false, false, Collections.EMPTY_MAP, services,
                    syncTimes);
            changeUtil.calcLogicalChanges();
            changeSetSynopsis.getChanges().addAll(changeUtil.getAdds());
            changeSetSynopsis.getChanges().addAll(changeUtil.getDeletes());
            changeSetSynopsis.getChanges().addAll(changeUtil.getModifies());
            changeSetSynopsis.getChanges().addAll(changeUtil.getMoves());
            // The synopsis lists adds first, then deletes, modifies, moves and no-ops.
            changeSetSynopsis.getChanges().addAll(changeUtil.getNoops());

            // check for cancellation
            if ((i & 63) == 0) {
                services.checkCancelled(monitor);
            }

            // Grouping by component item id lets one PathCalculator serve all change sets of a
            // component.
            UUID key = changeSet.getComponent().getItemId();
            List<ChangeSetSynopsis> changeSummariesNeedingPathCalc = changeSummariesByComponent.get(key);
            if (changeSummariesNeedingPathCalc == null) {
                changeSummariesNeedingPathCalc = new ArrayList<ChangeSetSynopsis>();
                changeSummariesByComponent.put(key, changeSummariesNeedingPathCalc);
            }
            changeSummariesNeedingPathCalc.add(changeSetSynopsis);

            i++;
        }

        // now call the path calculator grouped by component
        i = 0;
        // Components come out in HashMap order, which does not change the result because each
        // synopsis already sits in its slot of results.
        for (List<ChangeSetSynopsis> changesSummariesNeedingPathCalc : changeSummariesByComponent.values()) {
            PathCalculator pathCalculator = new PathCalculator(services, syncTimes);
            for (ChangeSetSynopsis changeSetSynopsis : changesSummariesNeedingPathCalc) {
                // Paths are computed against the constructor's connection, on the same synopsis
                // objects that are stored in results.
                pathCalculator.calculatePaths(connection, changeSetSynopsis.getComponent(), changeSetSynopsis.getChanges());

                // check for cancellation
                if ((i & 63) == 0) {
                    services.checkCancelled(monitor);
                }
                i++;
            }
        }

        return results;
    }
}
