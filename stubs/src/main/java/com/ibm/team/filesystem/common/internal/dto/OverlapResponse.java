// Stand-in for the host: an overlap found for a request.
package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public class OverlapResponse {

    private IComponentHandle component;
    private final List<IVersionableHandle> overlaps = new ArrayList<IVersionableHandle>();

    /** The component of the overlapping request. */
    public IComponentHandle getComponent() {
        return component;
    }

    public void setComponent(IComponentHandle component) {
        this.component = component;
    }

    /** The items of the request's group that lie inside another item of the group (live list). */
    public List<IVersionableHandle> getOverlaps() {
        return overlaps;
    }
}
