// Stand-in for the host: a participant that checks versionables before they are saved.
package com.ibm.team.scm.service.internal;

import java.util.List;

import com.ibm.team.repository.common.validation.PropertyConstraintException;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;

public interface IVersionablePropertyParticipant {

    /** Throws to reject the save. */
    void validateItems(IVersionable[] versionables) throws PropertyConstraintException;

    /** Merge details to add when a conflict is replaced by a new one. */
    List<String> produceNewMergeDetails(IWorkspaceHandle workspace, IItemConflictReport previousState,
            IItemConflictReport newState);
}
