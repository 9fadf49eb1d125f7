// Stand-in for the host: a handle on a component.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IItemHandle;

public interface IComponentHandle extends IItemHandle {
}
