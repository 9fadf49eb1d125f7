// Stand-in for the host: the logical conflicts, pending and deferred changes of a workspace.
package com.ibm.team.filesystem.common;

public interface ILogicalConflictReport {
}
