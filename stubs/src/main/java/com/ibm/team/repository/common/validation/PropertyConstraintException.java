// Stand-in for the host: thrown when an item's properties break a constraint and it may not be saved.
package com.ibm.team.repository.common.validation;

import com.ibm.team.repository.common.TeamRepositoryException;

public class PropertyConstraintException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public PropertyConstraintException(String message) {
        super(message);
    }
}
