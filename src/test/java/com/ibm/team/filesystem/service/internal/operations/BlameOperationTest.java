/*
 * Tests blame, which maps each line of a file state to the change set that last brought that line
 * in. setUp commits a.txt twice, "one\ntwo\nthree\n" in add and "one\n2\nthree\nfour\n" in edit,
 * and keeps the latest state in file. ids turns answers into arrays of UUID strings. That way
 * results from IFilesystemService and from the REST service, which takes and returns ids, compare
 * alike. Other tests add change sets, a baseline or a second workspace on top of that history.
 */
package com.ibm.team.filesystem.service.internal.operations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.IFilesystemService;
import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.filesystem.common.internal.rest.IFilesystemRestService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.Workspace;

import standin.Host;
import standin.Repository;

/** Blame through the FilesystemService and the REST service that plugin.xml registers. */
public class BlameOperationTest {

    private Host host;
    private Repository repository;
    private IFilesystemService service;
    private Component component;
    private Workspace workspace;
    private FileItem file;
    private ChangeSet add;
    private ChangeSet edit;

    /**
     * Sets the stored content on the given state, commits it and closes the change set, so each
     * change set passed here holds one commit. The committed state is returned for later edits.
     */
    private FileItem commit(ChangeSet cs, FileItem state, String text) throws Exception {
        state.setContent(repository.storeContent(text.getBytes(StandardCharsets.UTF_8), "UTF-8", FileLineDelimiter.LINE_DELIMITER_LF));
        FileItem after = (FileItem) repository.commit(cs, state);
        repository.close(cs);
        return after;
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        repository = host.getRepository();
        service = host.getService(IFilesystemService.class);
        component = repository.createComponent("comp");
        workspace = repository.createWorkspace("ws", component);
        add = repository.createChangeSet(workspace, component, "add");
        // The file starts with null content, which commit replaces before the first commit.
        file = commit(add, repository.newFile(component.getRootFolder(), "a.txt", null, "text/plain"), "one\ntwo\nthree\n");
        edit = repository.createChangeSet(workspace, component, "edit");
        // The next state is built from a working copy of the committed one.
        file = commit(edit, (FileItem) file.getWorkingCopy(), "one\n2\nthree\nfour\n");
    }

    private IFileItemHandle current() {
        // The handle carries only the item id, with a null state id.
        return (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(file.getItemId(), null);
    }

    private static String[] ids(IItemHandle... handles) {
        String[] ids = new String[handles.length];
        for (int i = 0; i < handles.length; i++)
            ids[i] = handles[i] == null ? null : handles[i].getItemId().getUuidValue();
        return ids;
    }

    @Test
    public void eachLineNamesTheChangeSetThatLastBroughtItIn() throws Exception {
        // Line by line: "one" comes from add, "2" from edit, "three" from add and "four" from
        // edit.
        String[] expected = ids(add, edit, add, edit);
        assertArrayEquals(expected, ids(service.getBlameWS(workspace, component, current(), null, null, null)));
        // the state after a given change set
        assertArrayEquals(ids(add, add, add), ids(service.getBlameWS(workspace, component, current(), add, null, null)));
        // a baseline keeps the blame of the state it holds
        Baseline baseline = repository.createBaseline(workspace, component, "b1");
        // The baseline was taken after edit, before later adds "zero" as a new first line.
        ChangeSet later = repository.createChangeSet(workspace, component, "later");
        file = commit(later, (FileItem) file.getWorkingCopy(), "zero\none\n2\nthree\nfour\n");
        // The baseline still gives the four-line blame of the edit state.
        assertArrayEquals(expected, ids(service.getBlame(baseline, current(), null, null, null)));
        // In the workspace the new first line belongs to later, and the other lines keep their
        // change sets.
        assertArrayEquals(ids(later, add, edit, add, edit), ids(service.getBlameWS(workspace, component, current(), null, null, null)));
    }

    @Test
    public void theRestServiceAnswersTheIdsAndChecksItsArguments() throws Exception {
        IFilesystemRestService rest = host.getService(IFilesystemRestService.class);
        IFilesystemRestService.ParmsGetBlame parms = new IFilesystemRestService.ParmsGetBlame();
        // The REST parameters are UUID strings rather than handles; no baseline, change set or
        // state id is set here.
        parms.fileItemId = file.getItemId().getUuidValue();
        parms.workspaceItemId = workspace.getItemId().getUuidValue();
        parms.componentItemId = component.getItemId().getUuidValue();
        assertArrayEquals(ids(add, edit, add, edit), rest.getBlame(parms));

        // With baselineItemId also set, here to the workspace's id, the call is refused. Each
        // following step restores the previous field, so only one argument is wrong at a time.
        parms.baselineItemId = parms.workspaceItemId;
        assertThrows(IllegalArgumentException.class, () -> rest.getBlame(parms));
        parms.baselineItemId = null;
        parms.componentItemId = null;
        assertThrows(IllegalArgumentException.class, () -> rest.getBlame(parms));
        parms.componentItemId = component.getItemId().getUuidValue();
        parms.fileItemId = null;
        assertThrows(IllegalArgumentException.class, () -> rest.getBlame(parms));
    }

    @Test
    public void aChangeSetThatMadeNoStateOfTheFileAndAStateOutsideTheHistoryAreRefused() throws Exception {
        ChangeSet other = repository.createChangeSet(workspace, component, "other");
        // other only adds b.txt, so it made no state of a.txt.
        commit(other, repository.newFile(component.getRootFolder(), "b.txt", null, "text/plain"), "b\n");
        Workspace older = repository.createWorkspace("older", component);
        // older holds only add, so the state of a.txt that edit made is not in its history.
        repository.accept(older, false, add);
        IFilesystemRestService rest = host.getService(IFilesystemRestService.class);
        IFilesystemRestService.ParmsGetBlame parms = new IFilesystemRestService.ParmsGetBlame();
        parms.fileItemId = file.getItemId().getUuidValue();
        parms.componentItemId = component.getItemId().getUuidValue();
        parms.workspaceItemId = workspace.getItemId().getUuidValue();
        parms.changeSetItemId = other.getItemId().getUuidValue();
        // Both the service and the REST call refuse that change set with TeamRepositoryException.
        assertThrows(TeamRepositoryException.class, () -> service.getBlameWS(workspace, component, current(), other, null, null));
        assertThrows(TeamRepositoryException.class, () -> rest.getBlame(parms));
        parms.workspaceItemId = older.getItemId().getUuidValue();
        parms.changeSetItemId = null;
        // fileStateId names the edit state, which older never reached.
        parms.fileStateId = file.getStateId().getUuidValue();
        assertThrows(TeamRepositoryException.class, () -> service.getBlameWS(older, component, file, null, null, null));
        assertThrows(TeamRepositoryException.class, () -> rest.getBlame(parms));
    }
}
