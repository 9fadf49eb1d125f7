// Stand-in for the host: the logical changes of one change set.
package com.ibm.team.filesystem.common;

public interface IChangeSetSummary {
}
