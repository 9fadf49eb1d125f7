// Stand-in for the host: a workspace's logical conflicts, with the changes that can be applied and those held back by them.
package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.scm.common.dto.IUpdateReport;

public class LogicalConflictReport implements ILogicalConflictReport {

    private final List<ILogicalConflict> conflicts = new ArrayList<ILogicalConflict>();
    private final List<ILogicalChange> pendingChanges = new ArrayList<ILogicalChange>();
    private final List<ILogicalChange> deferredChanges = new ArrayList<ILogicalChange>();
    private IUpdateReport conflictReport;

    public List<ILogicalConflict> getConflicts() {
        return conflicts;
    }

    public List<ILogicalChange> getPendingChanges() {
        return pendingChanges;
    }

    public List<ILogicalChange> getDeferredChanges() {
        return deferredChanges;
    }

    /** The physical conflicts this report interprets. */
    public void setConflictReport(IUpdateReport conflictReport) {
        this.conflictReport = conflictReport;
    }
}
