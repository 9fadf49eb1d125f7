// Stand-in for the host: a handle on a file item.
package com.ibm.team.filesystem.common;

import com.ibm.team.scm.common.IVersionableHandle;

public interface IFileItemHandle extends IVersionableHandle {
}
