// Stand-in for the host: one result reported by a process advisor.
package com.ibm.team.process.common.advice;

public interface IReportInfo {

    /** An org.eclipse.core.runtime.IStatus severity. */
    void setSeverity(int severity);
}
