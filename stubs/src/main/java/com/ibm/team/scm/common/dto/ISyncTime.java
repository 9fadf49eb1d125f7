// Stand-in for the host: the time of a configuration, as the synchronization times record it.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.internal.dto.SyncTime;

import standin.ScmServices;

public interface ISyncTime {

    Factory FACTORY = new Factory();

    long toSynchronizationTime();

    /** Finds the repository through the host's registry, as its services do. */
    final class Factory extends AbstractService {

        private Factory() {
        }

        /** The configuration time (a SyncTime) that the repository recorded when the baseline was made. */
        public ISyncTime getConfigTimeFor(IBaselineHandle baseline, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
            return new SyncTime(((ScmServices) getService(IScmService.class)).configurationTime(baseline));
        }
    }
}
