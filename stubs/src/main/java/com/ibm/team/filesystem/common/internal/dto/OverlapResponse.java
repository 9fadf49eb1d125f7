// Stand-in for the host: an overlap found for a request.
package com.ibm.team.filesystem.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;

public class OverlapResponse {

    private IComponentHandle component;

    /** The component of the overlapping request. */
    public IComponentHandle getComponent() {
        return component;
    }

    public void setComponent(IComponentHandle component) {
        this.component = component;
    }
}
