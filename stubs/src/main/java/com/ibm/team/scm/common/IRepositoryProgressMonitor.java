// Stand-in for the host: the progress monitor that a client hands to a service call.
package com.ibm.team.scm.common;

public interface IRepositoryProgressMonitor {

    boolean isCanceled();
}
