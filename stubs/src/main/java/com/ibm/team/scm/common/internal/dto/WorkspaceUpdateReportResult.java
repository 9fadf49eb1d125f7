// Stand-in for the host: the result of a workspace update (a commit or an accept).
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.dto.IUpdateReport;

public class WorkspaceUpdateReportResult {

    private final IUpdateReport report;

    public WorkspaceUpdateReportResult(IUpdateReport report) {
        this.report = report;
    }

    public IUpdateReport getReport() {
        return report;
    }
}
