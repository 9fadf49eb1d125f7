// Stand-in for the host: the failure of a workspace comparison, carrying the sync report computed so far.
package com.ibm.team.filesystem.common;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;

public class CompareWorkspacesException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    private IChangeHistorySyncReport data;

    public CompareWorkspacesException(String message) {
        super(message);
    }

    public CompareWorkspacesException(TeamRepositoryException cause) {
        super(cause.getMessage(), cause);
    }

    public void setData(IChangeHistorySyncReport data) {
        this.data = data;
    }

    /** The sync report of the attempt that failed. */
    public IChangeHistorySyncReport getData() {
        return data;
    }
}
