// Stand-in for the host: thrown when a call names a component that the workspace does not hold.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class ComponentNotInWorkspaceException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public ComponentNotInWorkspaceException(String message) {
        super(message);
    }
}
