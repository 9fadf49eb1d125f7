// Stand-in for the host: the result of comparing two workspaces.
package com.ibm.team.filesystem.common;

public interface IWorkspaceCompareReport {
}
