package com.ibm.team.filesystem.service.internal.operations;

import com.ibm.team.filesystem.common.internal.dto.OverlapRequest;
import com.ibm.team.filesystem.common.internal.dto.OverlapResponse;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;

/**
 * Finds the overlaps within each request.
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
        throw new UnsupportedOperationException();
    }
}
