// Stand-in for the host: a handle on a context (a workspace or a baseline).
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IItemHandle;

public interface IContextHandle extends IItemHandle {
}
