package com.ibm.team.filesystem.service.internal;

import java.nio.charset.StandardCharsets;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFilesystemService;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.filesystem.common.internal.dto.BasicChange;
import com.ibm.team.filesystem.common.internal.dto.ChangeSynopsis;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.Folder;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.Workspace;

import standin.Host;
import standin.Repository;

/**
 * Test data in the stand-in host: one component in two workspaces, a and b, that both hold src/,
 * src/a.txt and b.txt (committed in a, delivered to b).
 */
public class TwoWorkspaces {

    public final Host host;
    public final Repository repository;
    public final IFilesystemService service;
    public final Component component;
    public final Workspace a;
    public final Workspace b;
    public final Folder src;
    public final FileItem aTxt;
    public final FileItem bTxt;

    public TwoWorkspaces() throws Exception {
        host = new Host();
        repository = host.getRepository();
        service = host.getService(IFilesystemService.class);
        component = repository.createComponent("comp");
        a = repository.createWorkspace("a", component);
        b = repository.createWorkspace("b", component);
        ChangeSet cs = repository.createChangeSet(a, component, "start");
        src = (Folder) repository.commit(cs, repository.newFolder(component.getRootFolder(), "src"));
        aTxt = (FileItem) repository.commit(cs, file(src, "a.txt", "one\n"));
        bTxt = (FileItem) repository.commit(cs, file(component.getRootFolder(), "b.txt", "two\n"));
        repository.close(cs);
        repository.deliver(b, cs);
    }

    public FileItem file(IFolderHandle parent, String name, String text) {
        FileContent content = repository.storeContent(text.getBytes(StandardCharsets.UTF_8), "UTF-8", FileLineDelimiter.LINE_DELIMITER_LF);
        return repository.newFile(parent, name, content, "text/plain");
    }

    /** The item's current state in the workspace; null when it holds none. */
    public Versionable current(Workspace ws, IItemHandle item) throws TeamRepositoryException {
        return repository.configuration(ws, component).states.get(item.getItemId());
    }

    /** A working copy of the item's current state, with new text (when not null), parent and name. */
    public Versionable edit(Workspace ws, IItemHandle item, String text, IFolderHandle parent, String name) throws TeamRepositoryException {
        Versionable state = (Versionable) current(ws, item).getWorkingCopy();
        if (text != null)
            ((FileItem) state).setContent(file(parent, name, text).getContent());
        state.setParent(parent);
        state.setName(name);
        return state;
    }

    /** Commits the states to a new change set of the workspace and closes it. */
    public ChangeSet commit(Workspace ws, Versionable... states) throws TeamRepositoryException {
        ChangeSet cs = repository.createChangeSet(ws, component, "change");
        for (Versionable state : states)
            repository.commit(cs, state);
        repository.close(cs);
        return cs;
    }

    /**
     * Crossed edits and deletes: workspace a deletes b.txt and edits a.txt in a closed change set,
     * which it answers; workspace b edits b.txt and deletes a.txt in an open one.
     */
    public ChangeSet crossedDeletes() throws TeamRepositoryException {
        ChangeSet theirs = repository.createChangeSet(a, component, "theirs");
        repository.delete(theirs, bTxt);
        repository.commit(theirs, edit(a, aTxt, "theirs\n", src, "a.txt"));
        repository.close(theirs);
        ChangeSet mine = repository.createChangeSet(b, component, "mine");
        repository.commit(mine, edit(b, bTxt, "mine\n", component.getRootFolder(), "b.txt"));
        repository.delete(mine, aTxt);
        return theirs;
    }

    /** The names of the change's path, e.g. "src/a.txt". */
    public static String path(BasicChange change) {
        return String.join("/", ((ChangeSynopsis) change).getPathHint());
    }
}
