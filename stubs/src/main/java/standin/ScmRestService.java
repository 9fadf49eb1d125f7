// Stand-in for the host: the SCM REST service: a versionable by path or id in a workspace's component, and a change set's DTO.
package standin;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.Folder;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.rest.IScmRestService;
import com.ibm.team.scm.common.internal.rest.dto.ChangeSetDTO;
import com.ibm.team.scm.common.internal.rest.dto.VersionableDTO;

/** Reads the in-memory repository; a name or id that leads nowhere is a TeamRepositoryException. */
public class ScmRestService implements IScmRestService {

    private final Repository repository;

    public ScmRestService(Repository repository) {
        this.repository = repository;
    }

    /** The change set's id and comment, with no changes yet; the workspace must exist. */
    public ChangeSetDTO getChangeSet(ParmsGetChangeSet parms) throws TeamRepositoryException {
        repository.workspace(Workspace.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.workspaceItemId), null));
        IItem item = repository.fetch(ChangeSet.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.changeSetItemId), null));
        if (!(item instanceof ChangeSet))
            throw new TeamRepositoryException("Not a change set: " + parms.changeSetItemId); //$NON-NLS-1$
        ChangeSetDTO dto = new ChangeSetDTO();
        dto.setItemId(item.getItemId().getUuidValue());
        dto.setComment(((ChangeSet) item).getComment());
        return dto;
    }

    /**
     * The current state at the path (names below the component's root folder, "/"-separated), or
     * the item that the oid names: its current state in the configuration, or the given state of it.
     */
    public VersionableDTO getVersionable(ParmsGetVersionable parms) throws TeamRepositoryException {
        Repository.Configuration c = repository.configuration(
                Workspace.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.workspaceItemId), null),
                (IComponentHandle) Component.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.componentItemId), null));
        return new VersionableDTO(parms.path != null ? byPath(c, parms.path) : byOid(c, parms.oid));
    }

    private static Versionable byPath(Repository.Configuration c, String path) throws TeamRepositoryException {
        Versionable v = null;
        for (Versionable root : c.states.values())
            if (root.getParent() == null)
                v = root;
        for (String name : path.split("/")) { //$NON-NLS-1$
            if (name.isEmpty())
                continue;
            Versionable child = null;
            if (v instanceof Folder)
                for (Versionable candidate : c.states.values())
                    if (candidate.getParent() != null && candidate.getParent().sameItemId(v) && candidate.getName().equals(name))
                        child = candidate;
            if (child == null)
                throw new TeamRepositoryException("Nothing at the path " + path); //$NON-NLS-1$
            v = child;
        }
        return v;
    }

    /** oid: "namespaceURI.TypeName/itemId[/stateId]". */
    private Versionable byOid(Repository.Configuration c, String oid) throws TeamRepositoryException {
        String[] parts = oid == null ? new String[0] : oid.split("/"); //$NON-NLS-1$
        if (parts.length != 2 && parts.length != 3)
            throw new TeamRepositoryException("Malformed oid: " + oid); //$NON-NLS-1$
        UUID itemId = UUID.valueOf(parts[1]);
        Versionable v = c.states.get(itemId);
        if (parts.length == 3) {
            IItem state = repository.fetch(Folder.ITEM_TYPE.createItemHandle(itemId, UUID.valueOf(parts[2])));
            v = state instanceof Versionable ? (Versionable) state : null;
        }
        if (v == null || !v.getItemType().toString().equals(parts[0]))
            throw new TeamRepositoryException("No such versionable: " + oid); //$NON-NLS-1$
        return v;
    }
}
