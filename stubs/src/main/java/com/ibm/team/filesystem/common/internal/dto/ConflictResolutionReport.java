// Stand-in for the host: the resolutions a conflict resolution committed, one per component.
package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;

public class ConflictResolutionReport {

    private final List<Resolution> resolutions = new ArrayList<Resolution>();

    /** Live list. */
    public List<Resolution> getResolutions() {
        return resolutions;
    }
}
