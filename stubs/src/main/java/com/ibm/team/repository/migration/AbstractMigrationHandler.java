// Stand-in for the host: the base of a component's handler for importing data exported by an older release.
package com.ibm.team.repository.migration;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.service.AbstractService;

/**
 * The host drives an import like this: initializeNamespaceMapping (from which it learns the old
 * namespace that the handler maps), beginImport (which calls initializeMapping), then for each old
 * item shouldImportItem and, when it is imported, preSave (whose result is saved), and at the end
 * postImport.
 */
public abstract class AbstractMigrationHandler extends AbstractService {

    private String versionOfExportedData;
    private String oldNamespaceURI;

    /** Called by the host when an import of data exported by that version (null if unknown) starts. */
    public void beginImport(String versionOfExportedData) {
        this.versionOfExportedData = versionOfExportedData;
        initializeMapping();
    }

    /** The version of the export being imported (such as "0.8"), or null when unknown. */
    public String getVersionOfExportedData() {
        return versionOfExportedData;
    }

    /** The old model's namespace prefix; the stand-in's import matches by the URI alone. */
    public void setOldNamespacePrefix(String prefix) {
    }

    public void setOldNamespaceURI(String uri) {
        this.oldNamespaceURI = uri;
    }

    public String getOldNamespaceURI() {
        return oldNamespaceURI;
    }

    /** Records the old model's namespace, through the two setters. */
    public abstract void initializeNamespaceMapping();

    /** Prepares the mapping of old items to new ones, before any item is offered. */
    protected void initializeMapping() {
    }

    /** Whether the old item of that type and id is imported; all are, unless a subclass says not. */
    public boolean shouldImportItem(String itemType, String itemId) throws TeamRepositoryException {
        return true;
    }

    /** Called for each imported item before it is saved; the item returned is the one saved. */
    public IItem preSave(IItem item, boolean isCurrent, IUnknownProperties unknownProperties)
            throws TeamRepositoryException {
        return item;
    }

    /** Called once when the import has ended. */
    public IStatus postImport() throws TeamRepositoryException {
        return Status.OK_STATUS;
    }
}
