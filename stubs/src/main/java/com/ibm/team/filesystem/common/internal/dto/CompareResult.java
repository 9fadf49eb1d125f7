// Stand-in for the host: the result of comparing two workspaces: their history difference and the conflicts of accepting it.
package com.ibm.team.filesystem.common.internal.dto;

import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.common.IWorkspaceCompareReport;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;

public class CompareResult implements IWorkspaceCompareReport {

    private IChangeHistorySyncReport syncReport;
    private ILogicalConflictReport logicalConflictReport;

    public IChangeHistorySyncReport getSyncReport() {
        return syncReport;
    }

    /** The same as getSyncReport(). */
    public IChangeHistorySyncReport syncReport() {
        return syncReport;
    }

    public void setSyncReport(IChangeHistorySyncReport syncReport) {
        this.syncReport = syncReport;
    }

    /** The conflicts that accepting the incoming changes would give. */
    public void setLogicalConflictReport(ILogicalConflictReport report) {
        this.logicalConflictReport = report;
    }

    public ILogicalConflictReport getLogicalConflictReport() {
        return logicalConflictReport;
    }
}
