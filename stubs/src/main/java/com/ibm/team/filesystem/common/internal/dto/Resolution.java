// Stand-in for the host: the change sets one component's conflict resolution committed, and the update it made.
package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.dto.IUpdateReport;

public class Resolution {

    private final List<IChangeSetHandle> changeSet = new ArrayList<IChangeSetHandle>();
    private IUpdateReport updateReport;

    /** The change sets committed to (live list). */
    public List<IChangeSetHandle> getChangeSet() {
        return changeSet;
    }

    public void setUpdateReport(IUpdateReport updateReport) {
        this.updateReport = updateReport;
    }
}
