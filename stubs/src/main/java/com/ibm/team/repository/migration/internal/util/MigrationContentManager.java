// Stand-in for the host: holds, during a migration, where the old content bytes are found.
package com.ibm.team.repository.migration.internal.util;

import com.ibm.team.repository.service.internal.IContentLocator;

public final class MigrationContentManager {

    public static final MigrationContentManager INSTANCE = new MigrationContentManager();

    /** Read by name through reflection by migration handlers: keep the name. */
    private volatile IContentLocator contentLocator;

    private MigrationContentManager() {
    }

    /** Set by the host for the time of an import; null afterwards. */
    public void setContentLocator(IContentLocator contentLocator) {
        this.contentLocator = contentLocator;
    }
}
