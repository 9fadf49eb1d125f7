/*
 * Checks getChangeSet on the REST service, which returns a change set as a DTO. The DTO holds one
 * change per item, with its type, item and state ids, its path before and after the change, and a
 * text diff for modified files. setUp commits src/a.txt with ten lines and b.txt at the root, and
 * each test then builds an open change set in the same workspace. assertChange checks each
 * ChangeDTO against an expected kind, a before state, paths and changed lines. The tests cover the
 * order of the changes, with folders first and then by path ignoring case, and how after-paths
 * follow folders that were renamed or added in the same change set.
 */
package com.ibm.team.filesystem.service.internal.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.filesystem.common.internal.rest.IFilesystemRestService;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.rest.IScmRestService;
import com.ibm.team.scm.common.internal.rest.dto.ChangeDTO;
import com.ibm.team.scm.common.internal.rest.dto.ChangeSetDTO;

import standin.Host;
import standin.Repository;

/** A change set with its per-file diffs, from the FilesystemRestService that plugin.xml registers. */
public class FilesystemRestServiceTest {

    private Repository repository;
    private IFilesystemRestService service;
    private Component component;
    private Workspace workspace;
    private Versionable src;
    private FileItem a;
    private FileItem b;

    @Before
    public void setUp() throws Exception {
        Host host = new Host();
        repository = host.getRepository();
        service = host.getService(IFilesystemRestService.class);
        component = repository.createComponent("comp");
        workspace = repository.createWorkspace("ws", component);
        ChangeSet cs = repository.createChangeSet(workspace, component, "add");
        src = repository.commit(cs, repository.newFolder(component.getRootFolder(), "src"));
        a = (FileItem) repository.commit(cs, file((IFolderHandle) src, "a.txt", "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n"));
        b = (FileItem) repository.commit(cs, file(component.getRootFolder(), "b.txt", "b\n"));
        repository.close(cs);
    }

    /**
     * Builds an uncommitted file with UTF-8 LF content. Callers also use it with a null parent and
     * a null name, only to obtain stored content.
     */
    private FileItem file(IFolderHandle parent, String name, String text) {
        return repository.newFile(parent, name, repository.storeContent(text.getBytes(StandardCharsets.UTF_8), "UTF-8",
                FileLineDelimiter.LINE_DELIMITER_LF), "text/plain");
    }

    /**
     * Both ids are passed as UUID strings.
     */
    private ChangeSetDTO get(ChangeSet cs) throws Exception {
        IScmRestService.ParmsGetChangeSet parms = new IScmRestService.ParmsGetChangeSet();
        parms.workspaceItemId = workspace.getItemId().getUuidValue();
        parms.changeSetItemId = cs.getItemId().getUuidValue();
        return service.getChangeSet(parms);
    }

    @Test
    public void aChangeSetHasOneSortedChangePerItemWithPathsAndDiffs() throws Exception {
        ChangeSet cs = repository.createChangeSet(workspace, component, "edit");
        FileItem edited = (FileItem) a.getWorkingCopy();
        // Only the content is taken from the throwaway file, so the item keeps its id and its
        // name.
        edited.setContent(file(null, null, "1\ntwo\n3\n4\n5\n6\n7\n8\nnine\n10\n").getContent());
        repository.commit(cs, edited);
        repository.commit(cs, file((IFolderHandle) src, "new.txt", "new\n"));
        FileItem renamed = (FileItem) b.getWorkingCopy();
        renamed.setName("c.txt");
        repository.commit(cs, renamed);

        // The change set is still open when it is read.
        ChangeSetDTO dto = get(cs);
        assertEquals(cs.getItemId().getUuidValue(), dto.getItemId());
        assertEquals("edit", dto.getComment());
        assertEquals(3, dto.getChanges().size());
        // one item type, so by path: the rename under its path before the change
        assertChange(dto.getChanges().get(0), IChange.RENAME, b, "b.txt", "c.txt");
        // The diff holds a hunk for each edited line, old line then new line.
        assertChange(dto.getChanges().get(1), IChange.MODIFY, a, "src/a.txt", null, "\n-2\n+two\n", "\n-9\n+nine\n");
        assertChange(dto.getChanges().get(2), IChange.ADD, null, "src/new.txt", null);
        // An added item has no before state.
        assertNull(dto.getChanges().get(2).getBeforeStateId());
        // The after state id is the state that the workspace now holds for a.txt.
        assertEquals(dto.getChanges().get(1).getAfterStateId(), repository.configuration(workspace, component).states
                .get(a.getItemId()).getStateId().getUuidValue());
    }

    @Test
    public void foldersComeFirstAndPathsFollowFoldersRenamedOrAddedInTheChangeSet() throws Exception {
        ChangeSet cs = repository.createChangeSet(workspace, component, "move");
        Versionable main = (Versionable) src.getWorkingCopy();
        main.setName("main");
        repository.commit(cs, main);
        Versionable tools = repository.commit(cs, repository.newFolder(component.getRootFolder(), "Tools"));
        FileItem moved = (FileItem) b.getWorkingCopy();
        moved.setParent((IFolderHandle) tools);
        repository.commit(cs, moved);
        FileItem edited = (FileItem) a.getWorkingCopy();
        edited.setName("A2.txt");
        edited.setContent(file(null, null, "1\n2\n3\n4\n5\n6\n7\n8\n9\n10").getContent());
        repository.commit(cs, edited);

        List<ChangeDTO> changes = get(cs).getChanges();
        assertEquals(4, changes.size());
        // paths compare ignoring case: "src" before "Tools"
        assertChange(changes.get(0), IChange.RENAME, src, "src", "main");
        assertChange(changes.get(1), IChange.ADD, null, "Tools", null);
        // The after-path follows Tools, which the same change set adds.
        assertChange(changes.get(2), IChange.REPARENT, b, "b.txt", "Tools/b.txt");
        // The flags combine for a change that both renames and edits. The after-path uses the
        // renamed folder main.
        assertChange(changes.get(3), IChange.MODIFY | IChange.RENAME, a, "src/a.txt", "main/A2.txt", "\n-10\n+10");
        assertEquals("com.ibm.team.scm.Folder", changes.get(0).getItemType());
        assertEquals("com.ibm.team.filesystem.FileItem", changes.get(3).getItemType());
    }

    /** A modified file's diff names its changed lines; other changes carry none. */
    private static void assertChange(ChangeDTO change, int kind, Versionable before, String path, String afterPath, String... changedLines) {
        // The type must equal kind exactly, so a combined change must be given with all of its
        // flags.
        assertEquals(kind, change.getChangeType());
        // Passing null for before skips the id checks, as for an add, which has no before state.
        if (before != null) {
            assertEquals(before.getItemId().getUuidValue(), change.getItemId());
            assertEquals(before.getStateId().getUuidValue(), change.getBeforeStateId());
        }
        assertEquals(path, change.getPath());
        assertEquals(afterPath, change.getAfterPath());
        // With no expected lines, the change must carry no diff at all.
        if (changedLines.length == 0)
            assertNull(change.getDiff());
        for (String line : changedLines)
            assertTrue(change.getDiff(), change.getDiff().contains(line));
    }

    @Test
    public void theWorkspaceMustBeGiven() throws Exception {
        IScmRestService.ParmsGetChangeSet parms = new IScmRestService.ParmsGetChangeSet();
        parms.changeSetItemId = "x";
        try {
            service.getChangeSet(parms);
            fail("expected an IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
            // The exception message must match exactly.
            assertEquals("The parameter workspaceItemId is missing.", expected.getMessage());
        }
    }
}
