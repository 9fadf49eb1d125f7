// Stand-in for the host: the names of file content properties.
package com.ibm.team.filesystem.common.internal;

import java.util.Collections;
import java.util.Set;

public interface IFileContentProperties {

    /** Content properties computed from the bytes rather than set by a user; their values are not compared. */
    Set<String> derivedProperties = Collections.emptySet();
}
