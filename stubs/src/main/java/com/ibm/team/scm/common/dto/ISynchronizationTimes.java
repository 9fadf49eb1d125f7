// Stand-in for the host: the configuration time a client has seen for one component of one workspace.
package com.ibm.team.scm.common.dto;

/** Implemented by com.ibm.team.scm.common.internal.dto.SynchronizationTimes, which the host reads. */
public interface ISynchronizationTimes {
}
