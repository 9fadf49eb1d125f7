// Stand-in for the host: the names of file item properties.
package com.ibm.team.filesystem.common.internal;

import java.util.Collections;
import java.util.Set;

public interface IFileItemProperties {

    /** File properties whose values cannot be merged; a difference in their values is not a change. */
    Set<String> nonMergable = Collections.emptySet();
}
