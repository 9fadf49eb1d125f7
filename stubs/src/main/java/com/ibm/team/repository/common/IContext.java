// Stand-in for the host: well-known context ids.
package com.ibm.team.repository.common;

public interface IContext {

    /** The context of items whose access the application manages. */
    UUID APPLICATION_MANAGED = UUID.valueOf("_applicationManagedContext"); //$NON-NLS-1$
}
