// Stand-in for the host: a handle on a change set.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IItemHandle;

public interface IChangeSetHandle extends IItemHandle {
}
