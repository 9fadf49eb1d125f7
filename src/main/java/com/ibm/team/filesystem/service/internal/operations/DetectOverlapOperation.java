package com.ibm.team.filesystem.service.internal.operations;

import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOFactory;
import com.ibm.team.filesystem.common.internal.dto.OverlapRequest;
import com.ibm.team.filesystem.common.internal.dto.OverlapResponse;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ConfigurationHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds, for each request, the items of its group (the roots shared from one component of a
 * workspace) that lie inside another item of the group, so that loading the group would load them
 * twice. A null item stands for the component's root folder. Only requests with overlaps get a
 * response, in request order; no overlap at all gives an empty array. A component that is not in
 * the workspace ends the operation with a ComponentNotInWorkspaceException.
 */
public class DetectOverlapOperation {

    private ServiceHelper services;
    private OverlapRequest[] requests;
    private ISynchronizationTimes[] syncTimes;

    public DetectOverlapOperation(ServiceHelper services, OverlapRequest[] requests, ISynchronizationTimes[] syncTimes) {
        this.services = services;
        this.requests = requests;
        this.syncTimes = syncTimes;
    }

    public OverlapResponse[] run(IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        services.getScmFsService().validateSyncTimes(syncTimes);
        List<OverlapResponse> responses = new ArrayList<OverlapResponse>();
        for (OverlapRequest request : requests) {
            services.checkCancelled(monitor);
            ConfigurationHandle configHandle = services.getScmFsService().retrieveConfigHandleFromWorkspace(
                    request.getContext(), request.getComponent());
            List<IVersionableHandle> group = request.getGroup();
            boolean groupHasRoot = group.contains(null);
            List<IVersionableHandle> items = new ArrayList<IVersionableHandle>(group);
            items.removeAll(Collections.singleton(null));
            Set<UUID> itemIds = new HashSet<UUID>();
            for (IVersionableHandle item : items) {
                itemIds.add(item.getItemId());
            }
            IAncestorReport[] ancestors = services.getScmFsService().locateAncestors(configHandle,
                    items.toArray(new IVersionableHandle[items.size()]));
            OverlapResponse response = FilesystemDTOFactory.eINSTANCE.createOverlapResponse();
            response.setComponent(request.getComponent());
            Set<UUID> seen = new HashSet<UUID>();
            for (int i = 0; i < items.size(); i++) {
                // inside the root, inside another item of the group, or the same item twice
                boolean overlaps = groupHasRoot || !seen.add(items.get(i).getItemId());
                List<INameItemPair> path = ancestors[i].getNameItemPairs();
                for (int j = 0; j < path.size() - 1 && !overlaps; j++) {
                    overlaps = itemIds.contains(path.get(j).getItem().getItemId());
                }
                if (overlaps) {
                    response.getOverlaps().add(items.get(i));
                }
            }
            if (!response.getOverlaps().isEmpty()) {
                responses.add(response);
            }
        }
        return responses.toArray(new OverlapResponse[responses.size()]);
    }
}
