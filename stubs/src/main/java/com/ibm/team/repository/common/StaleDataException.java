// Stand-in for the host: thrown when data changed while it was being read.
package com.ibm.team.repository.common;

public class StaleDataException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public StaleDataException() {
        super("The data changed while it was being read"); //$NON-NLS-1$
    }
}
