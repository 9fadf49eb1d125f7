// Stand-in for the host: what every versionable handle and state is.
package com.ibm.team.scm.common.internal;

import com.ibm.team.scm.common.IVersionableHandle;

public interface VersionableHandle extends IVersionableHandle {
}
