// Stand-in for the host: a check of the repository's data that the host runs on demand.
package com.ibm.team.repository.service.verifiers;

import org.eclipse.core.runtime.IStatus;

public interface IRepositoryVerifier {

    /** Checks the given share of the data, in tenths (1 to 10); OK or the errors found. */
    IStatus verify(int percentage);
}
