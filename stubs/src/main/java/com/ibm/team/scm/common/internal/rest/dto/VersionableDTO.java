// Stand-in for the host: a versionable, as the REST API returns it.
package com.ibm.team.scm.common.internal.rest.dto;

import com.ibm.team.scm.common.IVersionable;

public class VersionableDTO {

    private final IVersionable versionable;

    public VersionableDTO(IVersionable versionable) {
        this.versionable = versionable;
    }

    /** The full state. */
    public IVersionable getVersionable() {
        return versionable;
    }
}
