// Stand-in for the host: the SCM query service, which finds workspaces by criteria.
package com.ibm.team.scm.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;
import com.ibm.team.scm.common.internal.dto.ItemQueryResult;

public interface IScmQueryService {

    /** At most maxResults workspaces that match, oldest modification first. */
    ItemQueryResult findWorkspaces(IWorkspaceSearchCriteria criteria, int maxResults, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException;
}
