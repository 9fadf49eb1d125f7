// Stand-in for the host: the import of file items exported by an older release, run through the migration handler that plugin.xml declares.
package standin;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.migration.AbstractMigrationHandler;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.migration.internal.util.MigrationContentManager;
import com.ibm.team.repository.service.internal.IContentLocator;

/**
 * Reads an export and hands its file item states to the migration handler that maps the export's
 * old namespace: initializeNamespaceMapping, beginImport (initializeMapping), shouldImportItem and
 * preSave for each state, then postImport, also when the import fails. The old contents are found,
 * for the time of the import, through MigrationContentManager.INSTANCE.
 */
public final class MigrationImport {

    /** A file item state of an export: its mapped properties, and the unmapped ones by name. */
    public static final class OldFileItem implements IUnknownProperties {
        public final UUID itemId;
        public final String name;
        /** Mapped only in exports made since the file items have SCM content (0.8); null before. */
        public String contentType;
        public FileContent content;
        /** The unmapped properties: helpers (such as the old "content") and timestamps (such as "lastModified"). */
        public final Map<String, Object> unmapped = new HashMap<>();

        public OldFileItem(UUID itemId, String name) {
            this.itemId = itemId;
            this.name = name;
        }

        public Object getReferencedHelper(String helperName) {
            return unmapped.get(helperName);
        }

        public Timestamp getTimestamp(String propertyName) {
            return (Timestamp) unmapped.get(propertyName);
        }
    }

    /** An export: the version that wrote it, its old model namespace, its file item states in order, and its contents. */
    public static final class Export {
        public final String version;
        public final String namespaceURI;
        public final List<OldFileItem> items = new ArrayList<>();
        public final IContentLocator contents;

        public Export(String version, String namespaceURI, IContentLocator contents) {
            this.version = version;
            this.namespaceURI = namespaceURI;
            this.contents = contents;
        }
    }

    private static final String HANDLERS = "com.ibm.team.repository.migration.migrationHandlers"; //$NON-NLS-1$

    private final Host host;

    public MigrationImport(Host host) {
        this.host = host;
    }

    /** Imports the export; answers the items to save, as preSave gave them back, in the export's order. */
    public List<IItem> run(Export export) throws TeamRepositoryException {
        AbstractMigrationHandler handler = handlerFor(export.namespaceURI);
        List<IItem> result = new ArrayList<>();
        IStatus status;
        MigrationContentManager.INSTANCE.setContentLocator(export.contents);
        try {
            handler.beginImport(export.version);
            for (int i = 0; i < export.items.size(); i++) {
                OldFileItem old = export.items.get(i);
                if (!handler.shouldImportItem(FileItem.ITEM_TYPE.getName(), old.itemId.getUuidValue()))
                    continue;
                FileItem item = (FileItem) FileItem.ITEM_TYPE.createItemHandle(old.itemId, UUID.generate());
                item.setFullState(true);
                item.setName(old.name);
                item.setContentType(old.contentType);
                item.setContent(old.content);
                result.add(handler.preSave(item, isCurrent(export.items, i), old));
            }
        } finally {
            // a failed import ends too: the handler releases what it holds for the import
            try {
                status = handler.postImport();
            } finally {
                MigrationContentManager.INSTANCE.setContentLocator(null);
            }
        }
        if (status.getSeverity() == IStatus.ERROR)
            throw new TeamRepositoryException(status.getMessage());
        return result;
    }

    private AbstractMigrationHandler handlerFor(String oldNamespaceURI) throws TeamRepositoryException {
        for (Host.Contribution c : host.getContributions()) {
            if (c.point.equals(HANDLERS)) {
                AbstractMigrationHandler handler = (AbstractMigrationHandler) c.instance;
                handler.initializeNamespaceMapping();
                if (oldNamespaceURI.equals(handler.getOldNamespaceURI()))
                    return handler;
            }
        }
        throw new TeamRepositoryException("No migration handler maps " + oldNamespaceURI); //$NON-NLS-1$
    }

    /** A state is its item's current one when no later state of the export is of the same item. */
    private static boolean isCurrent(List<OldFileItem> items, int index) {
        for (int i = index + 1; i < items.size(); i++)
            if (items.get(i).itemId.equals(items.get(index).itemId))
                return false;
        return true;
    }
}
