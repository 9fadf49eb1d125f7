// Stand-in for the host: a handle on a workspace (or stream).
package com.ibm.team.scm.common;

public interface IWorkspaceHandle extends IContextHandle {
}
