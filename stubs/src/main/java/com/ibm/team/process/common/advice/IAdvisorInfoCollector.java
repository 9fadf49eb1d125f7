// Stand-in for the host: collects the results of the advisors run on an operation.
package com.ibm.team.process.common.advice;

public interface IAdvisorInfoCollector {

    /** A new problem (not yet added). */
    IAdvisorInfo createProblemInfo(String summary, String description, String type);

    /** A new error for the exception (not yet added). */
    IReportInfo createExceptionInfo(String summary, Exception exception);

    void addInfo(IReportInfo info);
}
