// Stand-in for the host: a problem reported by a process advisor.
package com.ibm.team.process.common.advice;

public interface IAdvisorInfo extends IReportInfo {

    /** The advisor's own object attached to the problem, or null. */
    Object getProblemObject();

    /** Stores the problem's data, as XML text. */
    void setData(String xml);
}
