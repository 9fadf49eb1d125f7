// Stand-in for the host: a process advisor, run by the server before an operation.
package com.ibm.team.process.common.advice.runtime;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IOperationAdvisor {

    /** Checks the operation, with the advisor's configuration, and adds what it finds to the collector. */
    void run(AdvisableOperation operation, IProcessConfigurationElement advisorConfiguration,
            IAdvisorInfoCollector collector, IProgressMonitor monitor) throws TeamRepositoryException;
}
