// Stand-in for the host: the files and folders to load from a configuration, and the configuration's state.
package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;

public class LoadTree {

    private final List<FileAreaUpdate> fileAreaUpdates = new ArrayList<FileAreaUpdate>();
    private long configurationState;

    /** One add per file or folder (live list). */
    public List<FileAreaUpdate> getFileAreaUpdates() {
        return fileAreaUpdates;
    }

    /** The synchronization time of the configuration the tree was read from. */
    public void setConfigurationState(long configurationState) {
        this.configurationState = configurationState;
    }
}
