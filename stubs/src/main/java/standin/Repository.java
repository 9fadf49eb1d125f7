// Stand-in for the host: the repository's in-memory store, and the host's own calls that put data into it.
package standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.filesystem.common.internal.FilesystemFactory;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.VersionedContentNotFound;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Folder;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.Workspace;

/** Items by id and state, contents by hash, and the configurations of workspaces and baselines. */
public final class Repository {

    /** One component's configuration: the current state of each item, and the change sets that made it. */
    public static final class Configuration {
        public final Map<UUID, Versionable> states = new LinkedHashMap<>();
        public final List<ChangeSet> history = new ArrayList<>();
        /** Grows with every change, so that a client can tell whether it has read the latest. */
        public long time;

        Configuration copy() {
            Configuration c = new Configuration();
            c.states.putAll(states);
            c.history.addAll(history);
            c.time = time;
            return c;
        }
    }

    private final Map<UUID, Item> items = new HashMap<>();
    private final Map<UUID, Item> states = new HashMap<>();
    private final Map<ContentHash, byte[]> contents = new HashMap<>();
    private final Map<UUID, Map<UUID, Configuration>> workspaces = new LinkedHashMap<>();
    private final Map<UUID, Configuration> baselines = new HashMap<>();
    private long clock;

    // ---- reading

    /** The item's latest state, or the given state when the handle names one. */
    public synchronized Item fetch(IItemHandle handle) throws TeamRepositoryException {
        Item item = handle.hasStateId() ? states.get(handle.getStateId()) : items.get(handle.getItemId());
        if (item == null)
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
    public synchronized ChangeSet createChangeSet(Workspace workspace, IComponentHandle component, String comment) throws TeamRepositoryException {
        configuration(workspace, component);
        ChangeSet cs = (ChangeSet) ChangeSet.ITEM_TYPE.createItem();
        cs.setComponent(component);
        cs.setComment(comment);
        cs.setActive(true);
        cs.setContextId(workspace.getItemId());
        save(cs);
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
     */
    public synchronized Versionable commit(ChangeSet cs, Versionable state) throws TeamRepositoryException {
        Configuration c = configuration(workspaceOf(cs), cs.getComponent());
        Versionable before = c.states.get(state.getItemId());
        Versionable after = (Versionable) state.getWorkingCopy();
        saveState(after);
        record(cs, c, after.getItemId(), before, after);
        return after;
    }

    /** Deletes an item (and nothing below it) in the change set's workspace. */
    public synchronized void delete(ChangeSet cs, IVersionableHandle item) throws TeamRepositoryException {
        Configuration c = configuration(workspaceOf(cs), cs.getComponent());
        record(cs, c, item.getItemId(), c.states.get(item.getItemId()), null);
    }

    /** Closes a change set: it takes no more changes. */
    public synchronized void close(ChangeSet cs) {
        cs.setActive(false);
    }

    /** Delivers closed change sets to another workspace: their after states become current there. */
    public synchronized void deliver(Workspace target, ChangeSet... changeSets) throws TeamRepositoryException {
        for (ChangeSet cs : changeSets) {
            if (cs.isActive())
                throw new TeamRepositoryException("An active change set cannot be delivered"); //$NON-NLS-1$
            Configuration c = configuration(target, cs.getComponent());
            for (IChange change : cs.changes()) {
                if (change.afterState() == null)
                    c.states.remove(change.item().getItemId());
                else
                    c.states.put(change.item().getItemId(), (Versionable) states.get(change.afterState().getStateId()));
            }
            c.history.add(cs);
            c.time = ++clock;
            touch(target);
        }
    }

    /** A baseline: the component's configuration in the workspace, frozen. */
    public synchronized Baseline createBaseline(Workspace workspace, IComponentHandle component, String name) throws TeamRepositoryException {
        Baseline baseline = (Baseline) Baseline.ITEM_TYPE.createItem();
        baseline.setName(name);
        baseline.setComponent(component);
        save(baseline);
        baselines.put(baseline.getItemId(), configuration(workspace, component).copy());
        return baseline;
    }

    private Workspace workspaceOf(ChangeSet cs) throws TeamRepositoryException {
        if (!cs.isActive())
            throw new TeamRepositoryException("The change set is closed"); //$NON-NLS-1$
        return (Workspace) items.get(cs.getContextId());
    }

    private void record(ChangeSet cs, Configuration c, UUID itemId, Versionable before, Versionable after) {
        IVersionableHandle item = (IVersionableHandle) (after != null ? after : before).getItemType().createItemHandle(itemId, null);
        IVersionableHandle beforeState = before == null ? null : (IVersionableHandle) before.getStateHandle();
        int kind;
        // a second change of the item in the same change set keeps the first change's before state
        for (IChange old : new ArrayList<>(cs.changes())) {
            if (old.item().getItemId().equals(itemId)) {
                beforeState = old.beforeState();
                before = beforeState == null ? null : (Versionable) states.get(beforeState.getStateId());
                cs.changes().remove(old);
            }
        }
        if (before == null)
            kind = IChange.ADD;
        else if (after == null)
            kind = IChange.DELETE;
        else
            kind = kindOf(before, after);
        cs.changes().add(new Change(item, beforeState, after == null ? null : (IVersionableHandle) after.getStateHandle(), kind));
        if (after == null)
            c.states.remove(itemId);
        else
            c.states.put(itemId, after);
        if (!c.history.contains(cs))
            c.history.add(cs);
        c.time = ++clock;
        touch((Workspace) items.get(cs.getContextId()));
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

    private void touch(Workspace workspace) {
        workspace.setModified(new Date(System.currentTimeMillis() + clock));
    }

    private void save(Item item) {
        item.setStateId(UUID.generate());
        item.setModified(new Date());
        item.setFullState(true);
        items.put(item.getItemId(), item);
        states.put(item.getStateId(), item);
    }

    private void saveState(Versionable state) {
        state.setStateId(UUID.generate());
        state.setModified(new Date());
        state.setFullState(true);
        states.put(state.getStateId(), state);
        items.put(state.getItemId(), state);
    }
}
