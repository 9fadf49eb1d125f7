// Stand-in for the host: thrown when a client's request is malformed (answered with 400).
package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.TeamRepositoryException;

public class BadRequestException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public BadRequestException(String message) {
        super(message);
    }
}
