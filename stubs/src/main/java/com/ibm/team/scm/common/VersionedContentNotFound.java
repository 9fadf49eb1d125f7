// Stand-in for the host: thrown when stored content (or the state that owns it) cannot be found.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class VersionedContentNotFound extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public VersionedContentNotFound(String message) {
        super(message);
    }
}
