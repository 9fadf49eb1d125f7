// Stand-in for the host: the failure of a conflict resolution, carrying the resolutions already committed.
package com.ibm.team.filesystem.common.internal;

import com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport;
import com.ibm.team.repository.common.TeamRepositoryException;

public class ConflictResolutionFailed extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    private ConflictResolutionReport data;

    public ConflictResolutionFailed(String message, TeamRepositoryException cause) {
        super(message, cause);
    }

    public void setData(ConflictResolutionReport data) {
        this.data = data;
    }
}
