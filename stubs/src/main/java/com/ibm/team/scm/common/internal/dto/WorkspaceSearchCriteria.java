// Stand-in for the host: the criteria of a workspace query.
package com.ibm.team.scm.common.internal.dto;

import java.sql.Timestamp;

import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;

public final class WorkspaceSearchCriteria implements IWorkspaceSearchCriteria {

    private int kind;
    private Timestamp modifiedAfter;

    public IWorkspaceSearchCriteria setKind(int kind) {
        this.kind = kind;
        return this;
    }

    /** Which kinds to find, by bit: 1 workspaces, 2 streams. */
    public int getKind() {
        return kind;
    }

    public void setModifiedAfterOptional(Timestamp modifiedAfter) {
        this.modifiedAfter = modifiedAfter;
    }

    /** Null for no bound. */
    public Timestamp getModifiedAfterOptional() {
        return modifiedAfter;
    }
}
