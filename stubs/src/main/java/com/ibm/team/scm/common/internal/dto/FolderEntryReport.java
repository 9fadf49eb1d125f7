// Stand-in for the host: the children of one folder in a configuration.
package com.ibm.team.scm.common.internal.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.team.scm.common.IVersionableHandle;

public class FolderEntryReport {

    private final Map<String, IVersionableHandle> entries = new LinkedHashMap<String, IVersionableHandle>();

    /** The live map from name to child (a handle with the child's state id). */
    public Map<String, IVersionableHandle> getEntries() {
        return entries;
    }
}
