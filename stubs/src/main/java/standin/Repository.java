// Stand-in for the host: the repository's in-memory store, and the host's own calls that put data into it.
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.filesystem.common.internal.FilesystemFactory;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.VersionedContentNotFound;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Folder;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.CommitParameter;
import com.ibm.team.scm.common.internal.dto.ItemConflictReport;
import com.ibm.team.scm.common.internal.dto.ItemUpdateReport;
import com.ibm.team.scm.common.internal.dto.PredecessorInfo;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.service.internal.IVersionablePropertyParticipant;

/**
 * Items by id and state, contents by hash, and the configurations of workspaces and baselines;
 * the host's accept and batch commit, which keep each workspace's conflicts.
 */
public final class Repository {

    /**
     * One component's configuration: the current state of each item, the last state of each item
     * deleted from it, the change sets that made it, the baselines its history holds, and the
     * conflicts that accepts left in it.
     */
    public static final class Configuration {
        public final Map<UUID, Versionable> states = new LinkedHashMap<>();
        /** The items deleted from the configuration, each with the last state it had there. */
        public final Map<UUID, Versionable> deleted = new LinkedHashMap<>();
        public final List<ChangeSet> history = new ArrayList<>();
        /** The baselines that the history holds by item id, in the order they were taken or accepted. */
        public final Map<UUID, Baseline> baselines = new LinkedHashMap<>();
        /** The open conflicts by item id, until a commit merges them. */
        public final Map<UUID, ItemConflictReport> conflicts = new LinkedHashMap<>();
        /** The change set that new changes go to by default; null when there is none. */
        public ChangeSet current;
        /** Grows with every change, so that a client can tell whether it has read the latest. */
        public long time;

        Configuration copy() {
            Configuration c = new Configuration();
            c.states.putAll(states);
            c.deleted.putAll(deleted);
            c.history.addAll(history);
            c.baselines.putAll(baselines);
            c.conflicts.putAll(conflicts);
            c.time = time;
            return c;
        }

        /** The item's current state, or the last one it had before it was deleted; null when it never was here. */
        public Versionable lastKnown(UUID itemId) {
            Versionable state = states.get(itemId);
            return state != null ? state : deleted.get(itemId);
        }

        boolean inHistory(ChangeSet cs) {
            for (ChangeSet h : history)
                if (h.sameItemId(cs))
                    return true;
            return false;
        }

        /** Makes the state current; null deletes the item. */
        void put(UUID itemId, Versionable state) {
            if (state != null) {
                states.put(itemId, state);
                deleted.remove(itemId);
            } else {
                Versionable old = states.remove(itemId);
                if (old != null)
                    deleted.put(itemId, old);
            }
        }
    }

    private final Map<UUID, Item> items = new LinkedHashMap<>();
    private final Map<UUID, Item> states = new HashMap<>();
    /** Each saved state's predecessors: the state it was made from, and for a merge the state merged in. */
    private final Map<UUID, List<UUID>> predecessors = new HashMap<>();
    private final Map<ContentHash, byte[]> contents = new HashMap<>();
    private final Map<UUID, Map<UUID, Configuration>> workspaces = new LinkedHashMap<>();
    private final Map<UUID, Configuration> baselines = new HashMap<>();
    private Supplier<List<IVersionablePropertyParticipant>> participants = Collections::emptyList;
    private long clock;
    private long lastTime;
    private Contributor user;

    /** Where the registered property participants come from: they check the states a commit saves. */
    public synchronized void setParticipants(Supplier<List<IVersionablePropertyParticipant>> participants) {
        this.participants = participants;
    }

    // ---- reading

    /** The item's latest state, or the given state when the handle names one. */
    public synchronized Item fetch(IItemHandle handle) throws TeamRepositoryException {
        Item item = handle.hasStateId() ? states.get(handle.getStateId()) : items.get(handle.getItemId());
        if (item == null || !item.getItemId().equals(handle.getItemId()))
            throw new TeamRepositoryException("No such item: " + handle); //$NON-NLS-1$
        return item;
    }

    public synchronized byte[] content(ContentHash hash) throws VersionedContentNotFound {
        byte[] bytes = contents.get(hash);
        if (bytes == null)
            throw new VersionedContentNotFound("No content " + hash); //$NON-NLS-1$
        return bytes;
    }

    /** The components of a workspace and their configurations, in the order they were added. */
    public synchronized Map<UUID, Configuration> workspace(IItemHandle workspace) throws TeamRepositoryException {
        Map<UUID, Configuration> w = workspaces.get(workspace.getItemId());
        if (w == null)
            throw new TeamRepositoryException("No such workspace: " + workspace); //$NON-NLS-1$
        return w;
    }

    public synchronized List<Workspace> workspaces() {
        List<Workspace> result = new ArrayList<>();
        for (UUID id : workspaces.keySet())
            result.add((Workspace) items.get(id));
        return result;
    }

    public synchronized Configuration configuration(IItemHandle workspace, IComponentHandle component) throws TeamRepositoryException {
        Configuration c = workspace(workspace).get(component.getItemId());
        if (c == null)
            throw new ComponentNotInWorkspaceException("The component is not in the workspace: " + component); //$NON-NLS-1$
        return c;
    }

    public synchronized Configuration configuration(ConfigurationHandle handle) throws TeamRepositoryException {
        if (handle.getBaseline() != null) {
            Configuration c = baselines.get(handle.getBaseline().getItemId());
            if (c == null)
                throw new TeamRepositoryException("No such baseline: " + handle.getBaseline()); //$NON-NLS-1$
            return c;
        }
        return configuration(handle.getWorkspace(), handle.getComponent());
    }

    /** The workspace's open conflicts, and the components that have them. */
    public synchronized UpdateReport conflictReport(IWorkspaceHandle workspace) throws TeamRepositoryException {
        UpdateReport report = new UpdateReport();
        for (Map.Entry<UUID, Configuration> e : workspace(workspace).entrySet()) {
            if (!e.getValue().conflicts.isEmpty()) {
                report.getAffectedComponents().add((IComponentHandle) Component.ITEM_TYPE.createItemHandle(e.getKey(), null));
                report.conflicts().addAll(e.getValue().conflicts.values());
            }
        }
        return report;
    }

    /** The workspace's active change sets by component id, in the order they were created. */
    public synchronized Map<UUID, List<ChangeSet>> activeChangeSets(IWorkspaceHandle workspace) throws TeamRepositoryException {
        Map<UUID, List<ChangeSet>> result = new LinkedHashMap<>();
        for (UUID component : workspace(workspace).keySet())
            result.put(component, new ArrayList<>());
        for (Item item : items.values())
            if (item instanceof ChangeSet && ((ChangeSet) item).isActive() && workspace.getItemId().equals(item.getContextId()))
                result.get(((ChangeSet) item).getComponent().getItemId()).add((ChangeSet) item);
        return result;
    }

    /** The component's current change set in the workspace; null when there is none. */
    public synchronized ChangeSet currentChangeSet(IWorkspaceHandle workspace, IComponentHandle component) throws TeamRepositoryException {
        return configuration(workspace, component).current;
    }

    // ---- the host's own calls that put data in

    public synchronized Component createComponent(String name) {
        Component component = (Component) Component.ITEM_TYPE.createItem();
        component.setName(name);
        Folder root = (Folder) Folder.ITEM_TYPE.createItem();
        root.setName(""); //$NON-NLS-1$
        saveState(root);
        component.setRootFolder((IFolderHandle) root.getStateHandle());
        save(component);
        return component;
    }

    /** A new workspace holding the given components, each with its root folder alone. */
    public synchronized Workspace createWorkspace(String name, Component... components) {
        Workspace workspace = (Workspace) Workspace.ITEM_TYPE.createItem();
        workspace.setName(name);
        save(workspace);
        Map<UUID, Configuration> configs = new LinkedHashMap<>();
        for (Component component : components) {
            Configuration c = new Configuration();
            Versionable root = (Versionable) states.get(component.getRootFolder().getStateId());
            c.states.put(root.getItemId(), root);
            c.time = ++clock;
            configs.put(component.getItemId(), c);
        }
        workspaces.put(workspace.getItemId(), configs);
        return workspace;
    }

    /** Stores text or binary content (a null encoding) and describes it as a file's content. */
    public synchronized FileContent storeContent(byte[] bytes, String encoding, FileLineDelimiter delimiter) {
        ContentHash hash = ContentHash.valueOf(bytes, 0, bytes.length);
        contents.put(hash, bytes.clone());
        FileContent content = FilesystemFactory.eINSTANCE.createFileContent();
        content.setHash(hash);
        content.setSize(bytes.length);
        content.setCharacterEncoding(encoding);
        content.setLineDelimiter(delimiter);
        if (encoding != null && delimiter != FileLineDelimiter.LINE_DELIMITER_NONE) {
            String text = new String(bytes, java.nio.charset.Charset.forName(encoding));
            String d = delimiter.delimiter();
            content.setLineDelimiterCount(d.isEmpty() ? 0 : (text.length() - text.replace(d, "").length()) / d.length()); //$NON-NLS-1$
        }
        return content;
    }

    /** Stores bytes under the hash that a client computed; refuses bytes whose digest or length differs. */
    public synchronized void storeContent(ContentHash hash, long length, byte[] bytes) throws TeamRepositoryException {
        if (!ContentHash.valueOf(bytes, 0, bytes.length).equals(hash))
            throw new TeamRepositoryException("The content does not match its hash " + hash); //$NON-NLS-1$
        if (length >= 0 && length != bytes.length)
            throw new TeamRepositoryException("The content has " + bytes.length + " bytes, not " + length); //$NON-NLS-1$ //$NON-NLS-2$
        contents.put(hash, bytes.clone());
    }

    /** Replaces stored bytes behind the repository's back (as a damaged content store would). */
    public synchronized void alterContent(ContentHash hash, byte[] bytes) {
        contents.put(hash, bytes.clone());
    }

    /** An active change set of a component in a workspace. */
    public synchronized ChangeSet createChangeSet(IWorkspaceHandle workspace, IComponentHandle component, String comment) throws TeamRepositoryException {
        return createChangeSet(workspace, component, comment, false);
    }

    /** A contributor, who from now on is the author of the change sets that the host creates. */
    public synchronized Contributor logIn(String name) {
        user = (Contributor) Contributor.ITEM_TYPE.createItem();
        user.setName(name);
        save(user);
        return user;
    }

    /** An active change set of a component in a workspace; made current, it is the one new changes go to by default. */
    public synchronized ChangeSet createChangeSet(IWorkspaceHandle workspace, IComponentHandle component, String comment,
            boolean makeCurrent) throws TeamRepositoryException {
        Configuration c = configuration(workspace, component);
        ChangeSet cs = (ChangeSet) ChangeSet.ITEM_TYPE.createItem();
        cs.setComponent(component);
        cs.setComment(comment);
        cs.setModifiedBy(user == null ? logIn(System.getProperty("user.name")) : user); //$NON-NLS-1$
        cs.setActive(true);
        cs.setContextId(workspace.getItemId());
        save(cs);
        if (makeCurrent)
            c.current = cs;
        return cs;
    }

    /** A new file state (not yet committed). */
    public FileItem newFile(IFolderHandle parent, String name, FileContent content, String contentType) {
        FileItem file = (FileItem) FileItem.ITEM_TYPE.createItem();
        file.setParent(parent);
        file.setName(name);
        file.setContent(content);
        file.setContentType(contentType);
        file.setFileTimestamp(new Date());
        return file;
    }

    /** A new folder state (not yet committed). */
    public Folder newFolder(IFolderHandle parent, String name) {
        Folder folder = (Folder) Folder.ITEM_TYPE.createItem();
        folder.setParent(parent);
        folder.setName(name);
        return folder;
    }

    /**
     * Commits a new state of an item (a new item, or a working copy of a current state) to an
     * active change set, which becomes the item's current state in the change set's workspace.
     * The property participants may refuse it.
     */
    public synchronized Versionable commit(ChangeSet cs, Versionable state) throws TeamRepositoryException {
        Configuration c = configuration(workspaceOf(cs), cs.getComponent());
        Versionable after = (Versionable) state.getWorkingCopy();
        validate(Collections.singletonList(after));
        saveNew(cs, c, after, null, null);
        return after;
    }

    /** Deletes an item (and nothing below it) in the change set's workspace. */
    public synchronized void delete(ChangeSet cs, IVersionableHandle item) throws TeamRepositoryException {
        Configuration c = configuration(workspaceOf(cs), cs.getComponent());
        if (!c.states.containsKey(item.getItemId()))
            throw new TeamRepositoryException("The item is not in the configuration: " + item); //$NON-NLS-1$
        record(cs, c, item.getItemId(), c.states.get(item.getItemId()), null);
    }

    /** Closes a change set: it takes no more changes, and is no longer current. */
    public synchronized void close(ChangeSet cs) {
        cs.setActive(false);
        Map<UUID, Configuration> w = workspaces.get(cs.getContextId());
        Configuration c = w == null ? null : w.get(cs.getComponent().getItemId());
        if (c != null && c.current == cs)
            c.current = null;
    }

    /** Delivers closed change sets to another workspace: their after states become current there. */
    public synchronized void deliver(Workspace target, ChangeSet... changeSets) throws TeamRepositoryException {
        for (ChangeSet cs : changeSets) {
            if (cs.isActive())
                throw new TeamRepositoryException("An active change set cannot be delivered"); //$NON-NLS-1$
            Configuration c = configuration(target, cs.getComponent());
            for (IChange change : cs.changes())
                c.put(change.item().getItemId(), change.afterState() == null ? null : (Versionable) states.get(change.afterState().getStateId()));
            c.history.add(cs);
            c.time = ++clock;
        }
        touch(target);
    }

    /**
     * Accepts closed change sets into a workspace, in order; those in its history already are
     * left out. A change applies when its before state is the item's current state there (for a
     * new item: none), and does nothing when the item holds its after state already. Any other
     * change leaves the item as it is and records a conflict: the common ancestor of the two
     * states, the workspace's (selected) state and the change's (proposed) one. So does a change
     * that would leave an item without its parent or on another item's name, or delete a folder
     * that still holds items, once the change set is in. A change whose after state comes from
     * both states of the item's open conflict (someone merged them) resolves that conflict: it is
     * an incidental resolution update. With preview nothing changes: the report tells what the
     * accept would do.
     */
    public synchronized UpdateReport accept(IWorkspaceHandle target, boolean preview, ChangeSet... changeSets) throws TeamRepositoryException {
        Map<UUID, Configuration> work = new HashMap<>();
        UpdateReport report = new UpdateReport();
        // all or nothing: every change set must be closed and its component in the workspace
        for (ChangeSet cs : changeSets) {
            if (cs.isActive())
                throw new TeamRepositoryException("An active change set cannot be accepted"); //$NON-NLS-1$
            configuration(target, cs.getComponent());
        }
        for (ChangeSet cs : changeSets) {
            IComponentHandle component = cs.getComponent();
            Configuration c = work.get(component.getItemId());
            if (c == null) {
                c = configuration(target, component);
                if (preview)
                    c = c.copy();
                work.put(component.getItemId(), c);
            }
            if (c.inHistory(cs))
                continue;
            affected(report, component);
            Map<IChange, ItemUpdateReport> applied = new LinkedHashMap<>();
            for (IChange change : cs.changes()) {
                ItemUpdateReport update = accept(target, component, c, change, report, preview);
                if (update != null)
                    applied.put(change, update);
            }
            for (boolean undone = true; undone;) {
                undone = false;
                for (Map.Entry<IChange, ItemUpdateReport> e : new ArrayList<>(applied.entrySet())) {
                    UUID itemId = e.getKey().item().getItemId();
                    Versionable state = c.states.get(itemId);
                    if (state != null ? misplaced(c, state) : holdsItemsIn(c, itemId)) {
                        applied.remove(e.getKey());
                        IVersionableHandle previous = e.getValue().getPreviousState();
                        if (previous == null)
                            c.states.remove(itemId);
                        else
                            c.put(itemId, (Versionable) states.get(previous.getStateId()));
                        conflict(target, component, c, e.getKey(), report, preview);
                        undone = true;
                    }
                }
            }
            report.updates().addAll(applied.values());
            if (!preview)
                for (IChange change : applied.keySet())
                    refreshConflict(target, c, change.item().getItemId());
            c.history.add(cs);
            if (!preview)
                c.time = ++clock;
        }
        if (!preview && !report.getAffectedComponents().isEmpty())
            touch((Workspace) items.get(target.getItemId()));
        return report;
    }

    /**
     * Accepts baselines (the change sets that each one holds, in order) and then change sets, as
     * accept does; without preview the workspace's components then hold the baselines, and those
     * that the baselines hold.
     */
    public synchronized UpdateReport accept(IWorkspaceHandle target, boolean preview, IBaselineHandle[] baselines, ChangeSet... changeSets)
            throws TeamRepositoryException {
        List<ChangeSet> toAccept = new ArrayList<>();
        for (IBaselineHandle baseline : baselines)
            toAccept.addAll(configuration(ConfigurationHandle.forBaseline(baseline)).history);
        toAccept.addAll(Arrays.asList(changeSets));
        UpdateReport report = accept(target, preview, toAccept.toArray(new ChangeSet[toAccept.size()]));
        if (!preview && baselines.length > 0) {
            for (IBaselineHandle baseline : baselines) {
                Configuration held = configuration(ConfigurationHandle.forBaseline(baseline));
                configuration(target, ((Baseline) items.get(baseline.getItemId())).getComponent()).baselines.putAll(held.baselines);
            }
            touch((Workspace) items.get(target.getItemId()));
        }
        return report;
    }

    /** Accepts one change: answers its update when it applies, which the caller reports. */
    private ItemUpdateReport accept(IWorkspaceHandle target, IComponentHandle component, Configuration c, IChange change,
            UpdateReport report, boolean preview) {
        UUID itemId = change.item().getItemId();
        Versionable current = c.states.get(itemId);
        Versionable after = change.afterState() == null ? null : (Versionable) states.get(change.afterState().getStateId());
        ItemConflictReport open = c.conflicts.get(itemId);
        if (open != null && after != null && open.getSelectedContributorState() != null && open.getProposedContributorState() != null
                && ancestry(after.getStateId()).containsAll(Arrays.asList(open.getSelectedContributorStateId(),
                        open.getProposedContributorState().getStateId()))) {
            c.conflicts.remove(itemId);
            if (!same(current, after)) {
                report.incidentalResolutionUpdates().add(update(component, current, after));
                c.put(itemId, after);
            }
        } else if (same(current, after)) {
            // the workspace holds the change's result already
        } else if (same(current, change.beforeState())) {
            c.put(itemId, after);
            return update(component, current, after);
        } else {
            conflict(target, component, c, change, report, preview);
        }
        return null;
    }

    private void conflict(IWorkspaceHandle target, IComponentHandle component, Configuration c, IChange change, UpdateReport report,
            boolean preview) {
        UUID itemId = change.item().getItemId();
        Versionable current = c.states.get(itemId);
        Versionable known = c.lastKnown(itemId);
        IVersionableHandle proposedSide = change.afterState() != null ? change.afterState() : change.beforeState();
        UUID ancestor = known == null || proposedSide == null ? null : commonAncestor(known.getStateId(), proposedSide.getStateId());
        ItemConflictReport conflict = new ItemConflictReport(component, change.item(),
                ancestor == null ? null : handle((Versionable) states.get(ancestor)), handle(current), change.afterState());
        report.conflicts().add(conflict);
        ItemConflictReport open = c.conflicts.get(itemId);
        if (!preview && open != null)
            replaceConflict(target, c, open, conflict);
        else if (!preview)
            c.conflicts.put(itemId, conflict);
    }

    /** Whether the state's parent is missing, or another item has its name there. */
    private static boolean misplaced(Configuration c, Versionable state) {
        if (state.getParent() == null)
            return false;
        if (!c.states.containsKey(state.getParent().getItemId()))
            return true;
        for (Versionable v : c.states.values())
            if (!v.sameItemId(state) && state.getParent().sameItemId(v.getParent()) && state.getName().equals(v.getName()))
                return true;
        return false;
    }

    private static boolean holdsItemsIn(Configuration c, UUID folderId) {
        for (Versionable v : c.states.values())
            if (v.getParent() != null && v.getParent().getItemId().equals(folderId))
                return true;
        return false;
    }

    /**
     * Applies commit parameters to active change sets of the workspace, all or nothing: the states
     * to save go to the property participants first. For each change set, in this order: the
     * conflicts of the items with predecessor information are merged (gone), subtrees and items
     * are deleted, states are put back as they are (reverted), new states are saved, and the
     * current states of items marked as merged are saved anew with the merged state as a second
     * predecessor. A change to an item whose conflict stays open updates its selected state.
     */
    public synchronized UpdateReport batchCommit(IWorkspaceHandle workspace, CommitParameter... parameters) throws TeamRepositoryException {
        List<Versionable> toSave = new ArrayList<>();
        for (CommitParameter p : parameters) {
            activeChangeSet(workspace, p.getChangeSet());
            for (IVersionable v : p.getItemsToSave())
                toSave.add((Versionable) v.getWorkingCopy());
            for (IVersionableHandle state : p.getItemsToRevert())
                if (!states.containsKey(state.getStateId()))
                    throw new TeamRepositoryException("No such state: " + state); //$NON-NLS-1$
        }
        validate(toSave);
        checkPlaces(workspace, parameters, toSave);
        UpdateReport report = new UpdateReport();
        int saved = 0;
        for (CommitParameter p : parameters) {
            ChangeSet cs = activeChangeSet(workspace, p.getChangeSet());
            Configuration c = configuration(workspace, cs.getComponent());
            affected(report, cs.getComponent());
            Map<UUID, UUID> mergedIn = new HashMap<>();
            for (PredecessorInfo info : p.getPredecessorInformation()) {
                c.conflicts.remove(info.getItemId());
                if (info.getMergePredecessor() != null)
                    mergedIn.put(info.getItemId(), info.getMergePredecessor().getStateId());
            }
            for (IFolderHandle folder : p.getFoldersToDeleteSubtree())
                for (UUID id : subtree(c, folder.getItemId()))
                    change(cs, c, id, null, report);
            for (IVersionableHandle item : p.getItemsToDelete())
                change(cs, c, item.getItemId(), null, report);
            for (IVersionableHandle state : p.getItemsToRevert())
                change(cs, c, state.getItemId(), (Versionable) states.get(state.getStateId()), report);
            for (int i = 0; i < p.getItemsToSave().size(); i++) {
                Versionable state = toSave.get(saved++);
                saveNew(cs, c, state, mergedIn.get(state.getItemId()), report);
            }
            for (IVersionableHandle item : p.getItemsToMarkAsMerge()) {
                Versionable current = c.states.get(item.getItemId());
                if (current != null && mergedIn.containsKey(item.getItemId()))
                    saveNew(cs, c, (Versionable) current.getWorkingCopy(), mergedIn.get(item.getItemId()), report);
            }
        }
        return report;
    }

    /**
     * Refuses the commit when a state that it saves or puts back would be left without its parent
     * folder in the configuration, or with another item's name there.
     */
    private void checkPlaces(IWorkspaceHandle workspace, CommitParameter[] parameters, List<Versionable> toSave) throws TeamRepositoryException {
        Map<UUID, Configuration> planned = new HashMap<>();
        List<Map.Entry<Configuration, UUID>> placed = new ArrayList<>();
        int saved = 0;
        for (CommitParameter p : parameters) {
            ChangeSet cs = activeChangeSet(workspace, p.getChangeSet());
            Configuration c = planned.get(cs.getComponent().getItemId());
            if (c == null)
                planned.put(cs.getComponent().getItemId(), c = configuration(workspace, cs.getComponent()).copy());
            for (IFolderHandle folder : p.getFoldersToDeleteSubtree())
                for (UUID id : subtree(c, folder.getItemId()))
                    c.put(id, null);
            for (IVersionableHandle item : p.getItemsToDelete())
                c.put(item.getItemId(), null);
            List<Versionable> put = new ArrayList<>();
            for (IVersionableHandle state : p.getItemsToRevert())
                put.add((Versionable) states.get(state.getStateId()));
            put.addAll(toSave.subList(saved, saved += p.getItemsToSave().size()));
            for (Versionable state : put) {
                c.put(state.getItemId(), state);
                placed.add(Map.entry(c, state.getItemId()));
            }
        }
        for (Map.Entry<Configuration, UUID> e : placed) {
            Versionable state = e.getKey().states.get(e.getValue());
            if (state != null && misplaced(e.getKey(), state))
                throw new TeamRepositoryException("The item has no place in the configuration: " + e.getValue()); //$NON-NLS-1$
        }
    }

    /**
     * A baseline: the component's configuration in the workspace, frozen at a configuration time
     * of its own; the open change sets that its history holds are closed first. From now on the
     * component's history holds it.
     */
    public synchronized Baseline createBaseline(Workspace workspace, IComponentHandle component, String name) throws TeamRepositoryException {
        Baseline baseline = (Baseline) Baseline.ITEM_TYPE.createItem();
        baseline.setName(name);
        baseline.setComponent(component);
        Configuration c = configuration(workspace, component);
        for (ChangeSet cs : c.history)
            if (cs.isActive())
                close(cs);
        save(baseline);
        c.baselines.put(baseline.getItemId(), baseline);
        Configuration frozen = c.copy();
        frozen.time = ++clock;
        baselines.put(baseline.getItemId(), frozen);
        touch(workspace);
        return baseline;
    }

    private Workspace workspaceOf(ChangeSet cs) throws TeamRepositoryException {
        if (!cs.isActive())
            throw new TeamRepositoryException("The change set is closed"); //$NON-NLS-1$
        return (Workspace) items.get(cs.getContextId());
    }

    private ChangeSet activeChangeSet(IWorkspaceHandle workspace, IItemHandle handle) throws TeamRepositoryException {
        Item item = items.get(handle.getItemId());
        if (!(item instanceof ChangeSet) || !((ChangeSet) item).isActive() || !workspace.getItemId().equals(item.getContextId()))
            throw new TeamRepositoryException("Not an active change set of the workspace: " + handle); //$NON-NLS-1$
        configuration(workspace, ((ChangeSet) item).getComponent());
        return (ChangeSet) item;
    }

    private void validate(List<? extends IVersionable> toSave) throws TeamRepositoryException {
        IVersionable[] versionables = toSave.toArray(new IVersionable[toSave.size()]);
        for (IVersionablePropertyParticipant participant : participants.get())
            participant.validateItems(versionables);
    }

    /** Saves a new state made from the item's current one (and from a merged state), and commits it. */
    private void saveNew(ChangeSet cs, Configuration c, Versionable state, UUID mergedIn, UpdateReport report) {
        Versionable before = c.states.get(state.getItemId());
        saveState(state);
        List<UUID> from = new ArrayList<>();
        if (before != null)
            from.add(before.getStateId());
        if (mergedIn != null)
            from.add(mergedIn);
        predecessors.put(state.getStateId(), from);
        change(cs, c, state.getItemId(), state, report);
    }

    /** Commits the state (null: a deletion) as the item's current one, and reports the update. */
    private void change(ChangeSet cs, Configuration c, UUID itemId, Versionable after, UpdateReport report) {
        Versionable before = c.states.get(itemId);
        if (same(before, after))
            return;
        record(cs, c, itemId, before, after);
        if (report != null)
            report.updates().add(update(cs.getComponent(), before, after));
    }

    private void record(ChangeSet cs, Configuration c, UUID itemId, Versionable before, Versionable after) {
        IVersionableHandle item = (IVersionableHandle) (after != null ? after : before).getItemType().createItemHandle(itemId, null);
        IVersionableHandle beforeState = handle(before);
        // a second change of the item in the same change set keeps the first change's before state
        for (IChange old : new ArrayList<>(cs.changes())) {
            if (old.item().getItemId().equals(itemId)) {
                beforeState = old.beforeState();
                before = beforeState == null ? null : (Versionable) states.get(beforeState.getStateId());
                cs.changes().remove(old);
            }
        }
        // an item added and deleted again in the change set leaves no change
        if (before != null || after != null) {
            int kind = before == null ? IChange.ADD : after == null ? IChange.DELETE : kindOf(before, after);
            cs.changes().add(new Change(item, beforeState, handle(after), kind));
        }
        c.put(itemId, after);
        if (!c.history.contains(cs))
            c.history.add(cs);
        c.time = ++clock;
        Workspace workspace = (Workspace) items.get(cs.getContextId());
        touch(workspace);
        refreshConflict(workspace, c, itemId);
    }

    private static int kindOf(Versionable before, Versionable after) {
        int kind = 0;
        if (!before.getName().equals(after.getName()))
            kind |= IChange.RENAME;
        if (before.getParent() != null && !before.getParent().sameItemId(after.getParent()))
            kind |= IChange.REPARENT;
        if (before instanceof FileItem && !((FileItem) before).getContent().sameContent(((FileItem) after).getContent()))
            kind |= IChange.MODIFY;
        return kind == 0 ? IChange.MODIFY : kind;
    }

    /** An open conflict of an item whose current state changed gets that state as its selected one. */
    private void refreshConflict(IWorkspaceHandle workspace, Configuration c, UUID itemId) {
        ItemConflictReport open = c.conflicts.get(itemId);
        Versionable current = c.states.get(itemId);
        if (open != null && !same(current, open.getSelectedContributorState()))
            replaceConflict(workspace, c, open, new ItemConflictReport(open.getComponent(), open.item(), open.getCommonAncestorState(),
                    handle(current), open.getProposedContributorState()));
    }

    /** A conflict that a merge changes: the participants add their merge details to the new one. */
    private void replaceConflict(IWorkspaceHandle workspace, Configuration c, ItemConflictReport previous, ItemConflictReport next) {
        next.getMergeDetails().addAll(previous.getMergeDetails());
        for (IVersionablePropertyParticipant participant : participants.get())
            next.getMergeDetails().addAll(participant.produceNewMergeDetails(workspace, previous, next));
        c.conflicts.put(next.item().getItemId(), next);
    }

    /** The state and all it was made from, nearest first. */
    private Set<UUID> ancestry(UUID stateId) {
        Set<UUID> seen = new LinkedHashSet<>();
        Deque<UUID> queue = new ArrayDeque<>();
        queue.add(stateId);
        while (!queue.isEmpty()) {
            UUID id = queue.poll();
            if (seen.add(id))
                queue.addAll(predecessors.getOrDefault(id, Collections.emptyList()));
        }
        return seen;
    }

    /** The nearest state that both states were made from (either one itself included); null when there is none. */
    private UUID commonAncestor(UUID a, UUID b) {
        Set<UUID> ofA = ancestry(a);
        for (UUID id : ancestry(b))
            if (ofA.contains(id))
                return id;
        return null;
    }

    /** The folder's items below it in the configuration, deepest first, then the folder. */
    private static List<UUID> subtree(Configuration c, UUID folderId) {
        List<UUID> result = new ArrayList<>();
        for (Versionable v : c.states.values())
            if (v.getParent() != null && v.getParent().getItemId().equals(folderId))
                result.addAll(subtree(c, v.getItemId()));
        result.add(folderId);
        return result;
    }

    private static boolean same(IItemHandle state, IItemHandle other) {
        return state == null ? other == null : other != null && state.getStateId().equals(other.getStateId());
    }

    private static IVersionableHandle handle(Versionable state) {
        return state == null ? null : (IVersionableHandle) state.getStateHandle();
    }

    private static ItemUpdateReport update(IComponentHandle component, Versionable before, Versionable after) {
        Versionable state = after != null ? after : before;
        return new ItemUpdateReport(component, component, (IVersionableHandle) state.getItemType().createItemHandle(state.getItemId(), null),
                handle(before), handle(after));
    }

    private static void affected(UpdateReport report, IComponentHandle component) {
        for (IComponentHandle c : report.getAffectedComponents())
            if (c.sameItemId(component))
                return;
        report.getAffectedComponents().add(component);
    }

    /** A workspace that changes gets a new state, so that a handle on its state tells whether it changed since. */
    private void touch(Workspace workspace) {
        workspace.setStateId(UUID.generate());
        states.put(workspace.getStateId(), workspace);
        workspace.setModified(now());
    }

    /** The wall clock, made strictly increasing so that modification times never tie. */
    private Date now() {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        return new Date(lastTime);
    }

    private void save(Item item) {
        item.setStateId(UUID.generate());
        item.setModified(now());
        item.setFullState(true);
        items.put(item.getItemId(), item);
        states.put(item.getStateId(), item);
    }

    private void saveState(Versionable state) {
        state.setStateId(UUID.generate());
        state.setModified(now());
        state.setFullState(true);
        states.put(state.getStateId(), state);
        items.put(state.getItemId(), state);
    }
}
