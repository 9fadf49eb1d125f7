// Stand-in for the host: a handle on a versionable (a file or folder) item.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IItemHandle;

public interface IVersionableHandle extends IItemHandle {
}
