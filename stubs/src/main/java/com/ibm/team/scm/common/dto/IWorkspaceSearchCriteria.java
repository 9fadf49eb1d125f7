// Stand-in for the host: the criteria of a workspace query.
package com.ibm.team.scm.common.dto;

import java.sql.Timestamp;

import com.ibm.team.scm.common.internal.dto.WorkspaceSearchCriteria;

public interface IWorkspaceSearchCriteria {

    Factory FACTORY = new Factory();

    /** Which kinds to find, by bit: 1 workspaces, 2 streams (3 both). */
    IWorkspaceSearchCriteria setKind(int kind);

    /** Only workspaces modified after this time; null for no bound. */
    void setModifiedAfterOptional(Timestamp modifiedAfter);

    final class Factory {

        private Factory() {
        }

        public IWorkspaceSearchCriteria newInstance() {
            return new WorkspaceSearchCriteria();
        }
    }
}
