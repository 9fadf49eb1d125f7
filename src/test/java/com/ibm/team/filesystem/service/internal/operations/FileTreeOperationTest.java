/*
 * Tests the load tree. getFileTreeByVersionable walks from the component's root folder in a
 * workspace or a baseline down to a given depth. It returns one FileAreaUpdate per item, with file
 * content only when asked. setUp commits src, src/a.txt and a root README, both files sharing one
 * stored content, in one closed change set. tree indexes the updates by name in a TreeMap, so the
 * key set prints in sorted order and tests can compare it as a string.
 */
package com.ibm.team.filesystem.service.internal.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFilesystemService;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.Folder;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.Workspace;

import standin.Host;
import standin.Repository;

/** The load tree, through the stand-in host and the FilesystemService that plugin.xml registers. */
public class FileTreeOperationTest {

    private Repository repository;
    private IFilesystemService service;
    private Component component;
    private Workspace workspace;
    private Versionable folder;
    private FileContent content;

    @Before
    public void setUp() throws Exception {
        Host host = new Host();
        repository = host.getRepository();
        service = host.getService(IFilesystemService.class);
        component = repository.createComponent("comp");
        workspace = repository.createWorkspace("ws", component);
        ChangeSet cs = repository.createChangeSet(workspace, component, "add files");
        folder = repository.commit(cs, repository.newFolder(component.getRootFolder(), "src"));
        content = repository.storeContent("one\ntwo\n".getBytes(StandardCharsets.UTF_8), "UTF-8", FileLineDelimiter.LINE_DELIMITER_LF);
        repository.commit(cs, repository.newFile((IFolderHandle) folder, "a.txt", content, "text/plain"));
        repository.commit(cs, repository.newFile(component.getRootFolder(), "README", content, "text/plain"));
        repository.close(cs);
    }

    /**
     * Names are unique in this tree; two updates with the same name would keep only the last.
     */
    private Map<String, FileAreaUpdate> tree(IContextHandle context, int depth, boolean contents) throws TeamRepositoryException {
        LoadTree tree = service.getFileTreeByVersionable(context, component, new IVersionableHandle[] { component.getRootFolder() },
                depth, contents, null, null);
        // TreeMap orders strings by char value, so "" sorts first and the uppercase README comes
        // before a.txt and src.
        Map<String, FileAreaUpdate> byName = new TreeMap<>();
        for (FileAreaUpdate update : tree.getFileAreaUpdates())
            byName.put(update.getName(), update);
        return byName;
    }

    @Test
    public void loadsTheWholeTreeOfAWorkspaceWithContents() throws Exception {
        // Depth -1 reaches a.txt, two levels below the root.
        Map<String, FileAreaUpdate> tree = tree(workspace, -1, true);
        // The empty name belongs to the root, the single update that depth 0 returns on its own.
        assertEquals("[, README, a.txt, src]", tree.keySet().toString());
        // a.txt's destination parent is src.
        assertTrue(tree.get("a.txt").getDestinationParent().sameItemId((IFolderHandle) folder));
        assertEquals(content.getHash(), tree.get("a.txt").getOptionalContent().getHash());
        // The folder gets no content even when contents are asked for.
        assertNull(tree.get("src").getOptionalContent());
    }

    @Test
    public void depthLimitsTheLevelsAndContentsAreLeftOutUnlessAsked() throws Exception {
        // Depth 0 yields only the root's own update.
        assertEquals(1, tree(workspace, 0, true).size());
        Map<String, FileAreaUpdate> oneLevel = tree(workspace, 1, false);
        // Depth 1 adds the root's children but not src/a.txt, and with contents off README carries
        // none.
        assertEquals("[, README, src]", oneLevel.keySet().toString());
        assertNull(oneLevel.get("README").getOptionalContent());
    }

    @Test
    public void aBaselineKeepsTheTreeItWasTakenFrom() throws Exception {
        // The baseline is taken before src is renamed to main in a new change set.
        Baseline baseline = repository.createBaseline(workspace, component, "b1");
        ChangeSet cs = repository.createChangeSet(workspace, component, "rename");
        Folder renamed = (Folder) folder.getWorkingCopy();
        renamed.setName("main");
        repository.commit(cs, renamed);
        assertEquals("[, README, a.txt, main]", tree(workspace, -1, false).keySet().toString());
        // The workspace shows the new name, while the baseline still gives src.
        assertEquals("[, README, a.txt, src]", tree(baseline, -1, false).keySet().toString());
    }

    @Test
    public void argumentsAreChecked() throws Exception {
        IVersionableHandle[] root = { component.getRootFolder() };
        // Depth 2 is refused, though -1, 0 and 1 are accepted above.
        assertThrows(TeamRepositoryException.class, () -> service.getFileTreeByVersionable(workspace, component, root, 2, false, null, null));
        // A missing component, a missing context and a null root each fail with a
        // TeamRepositoryException.
        assertThrows(TeamRepositoryException.class, () -> service.getFileTreeByVersionable(workspace, null, root, 0, false, null, null));
        assertThrows(TeamRepositoryException.class, () -> service.getFileTreeByVersionable(null, component, root, 0, false, null, null));
        assertThrows(TeamRepositoryException.class, () -> service.getFileTreeByVersionable(workspace, component, new IVersionableHandle[] { null }, 0, false, null, null));
        // a root that is not in the configuration
        Component other = repository.createComponent("other");
        // The root of a component that the workspace lacks is not in its configuration.
        assertThrows(TeamRepositoryException.class, () -> service.getFileTreeByVersionable(workspace, other, new IVersionableHandle[] { other.getRootFolder() }, 0, false, null, null));
        ChangeSet cs = repository.createChangeSet(workspace, component, "delete");
        // Once src is deleted in the workspace, it can no longer serve as a root.
        repository.delete(cs, (IVersionableHandle) folder);
        assertThrows(TeamRepositoryException.class, () -> service.getFileTreeByVersionable(workspace, component, new IVersionableHandle[] { (IVersionableHandle) folder }, 0, false, null, null));
    }
}
