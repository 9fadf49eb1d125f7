// Stand-in for the host: the result of creating a change set (IScmService.createChangeSet).
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IChangeSetHandle;

public class ChangeSetResult {

    private final IChangeSetHandle item;

    public ChangeSetResult(IChangeSetHandle item) {
        this.item = item;
    }

    /** The new change set. */
    public IChangeSetHandle getItem() {
        return item;
    }
}
