// Stand-in for the host: the full paths of the items of a configuration change, before and after it.
package com.ibm.team.filesystem.common.changemodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.SiloedItemId;

/**
 * A state knows only its name and its parent folder. The parent's path is taken from the parent's
 * own state in the configuration change when the change touches it (so a folder renamed or moved
 * by the change shows its old path before and its new one after), and from the path resolver
 * otherwise. A parent that neither knows shows as {@value VersionablePath#UNKNOWN}.
 */
public final class ResolvedConfigurationChangePaths {

    private final IPathResolver resolver;
    private final ConfigurationChange change;
    /** The resolver's answers by folder, null answers included. */
    private final Map<SiloedItemId<IVersionable>, List<String>> resolved = new HashMap<SiloedItemId<IVersionable>, List<String>>();

    private ResolvedConfigurationChangePaths(IPathResolver resolver, ConfigurationChange change) {
        this.resolver = resolver;
        this.change = change;
    }

    /** Resolves the path of every state of every change and merge of the configuration change. */
    public static ResolvedConfigurationChangePaths resolve(IPathResolver resolver, ConfigurationChange change,
            IProgressMonitor monitor) throws TeamRepositoryException {
        ResolvedConfigurationChangePaths paths = new ResolvedConfigurationChangePaths(resolver, change);
        for (List<FileChange> changes : change.getChangesByItem().values()) {
            for (FileChange next : changes) {
                paths.computePath(next, true, monitor);
                paths.computePath(next, false, monitor);
            }
        }
        return paths;
    }

    /**
     * The item's path before its changes (before = true) or after them. Where the item does not
     * exist on that side (an addition's before, a deletion's after), its path on the other side.
     * Never null.
     */
    public VersionablePath computePath(SiloedItemId<IVersionable> item, boolean before, IProgressMonitor monitor)
            throws TeamRepositoryException {
        VersionablePath path = pathOf(change.getState(item, before), item.getComponentId(), before);
        if (path == null) {
            path = pathOf(change.getState(item, !before), item.getComponentId(), !before);
        }
        return path == null ? VersionablePath.UNKNOWN_PATH : path;
    }

    /**
     * The path of one change's before or after state (a merge's before state is not the item's);
     * falls back like {@link #computePath(SiloedItemId, boolean, IProgressMonitor)}. Never null.
     */
    public VersionablePath computePath(FileChange fileChange, boolean before, IProgressMonitor monitor)
            throws TeamRepositoryException {
        ItemId<IComponent> component = fileChange.getItem().getComponentId();
        VersionablePath path = pathOf(before ? fileChange.getBefore() : fileChange.getAfter(), component, before);
        if (path == null) {
            path = pathOf(before ? fileChange.getAfter() : fileChange.getBefore(), component, !before);
        }
        return path == null ? computePath(fileChange.getItem(), before, monitor) : path;
    }

    private VersionablePath pathOf(FileState state, ItemId<IComponent> component, boolean before)
            throws TeamRepositoryException {
        if (state == null || state.getPath() == null) {
            return null;
        }
        return resolve(state.getPath(), component, before, new HashSet<ItemId<IVersionable>>());
    }

    private VersionablePath resolve(VersionablePath path, ItemId<IComponent> component, boolean before,
            Set<ItemId<IVersionable>> visiting) throws TeamRepositoryException {
        ItemId<IVersionable> parent = path.getUnresolvedParent();
        if (parent == null) {
            return path;
        }
        return path.resolveAgainst(folderNames(parent, component, before, visiting));
    }

    /** The names from the component root down to the folder; null when unknown. */
    private List<String> folderNames(ItemId<IVersionable> folder, ItemId<IComponent> component, boolean before,
            Set<ItemId<IVersionable>> visiting) throws TeamRepositoryException {
        SiloedItemId<IVersionable> key = SiloedItemId.create(folder, component);
        FileState state = change.getState(key, before);
        // visiting guards against a cycle of parents
        if (state != null && state.getPath() != null && visiting.add(folder)) {
            VersionablePath path = resolve(state.getPath(), component, before, visiting);
            if (path.getUnresolvedParent() == null && path.getSegments() != null) {
                List<String> names = new ArrayList<String>();
                for (VersionablePathSegment segment : path.getSegments()) {
                    names.add(segment.getName());
                }
                return names;
            }
        }
        if (!resolved.containsKey(key)) {
            resolved.put(key, resolver.getFolderPath(component, folder.getItemId()));
        }
        return resolved.get(key);
    }
}
