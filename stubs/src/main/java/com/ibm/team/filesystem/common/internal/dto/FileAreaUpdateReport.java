// Stand-in for the host: the updates to bring a file area up to date, by kind, and the shares they were found under.
package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;

public class FileAreaUpdateReport {

    private final List<BasicChange> adds = new ArrayList<BasicChange>();
    private final List<BasicChange> deletes = new ArrayList<BasicChange>();
    private final List<BasicChange> modifies = new ArrayList<BasicChange>();
    private final List<BasicChange> moves = new ArrayList<BasicChange>();
    private final List<SharePoint> shareParents = new ArrayList<SharePoint>();

    public List<BasicChange> getAdds() {
        return adds;
    }

    public List<BasicChange> getDeletes() {
        return deletes;
    }

    public List<BasicChange> getModifies() {
        return modifies;
    }

    public List<BasicChange> getMoves() {
        return moves;
    }

    /** Parent folders of the shares whose children are all accounted for. */
    public List<SharePoint> getShareParents() {
        return shareParents;
    }
}
