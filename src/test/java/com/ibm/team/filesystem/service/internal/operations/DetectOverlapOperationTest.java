/*
 * Tests overlap detection, which reports the items in a group that lie inside another item of the
 * same group. setUp commits the folders src and docs under the root, and a.txt inside src. request
 * builds an OverlapRequest for one component with the workspace as its context. detectOverlap
 * returns responses that name a component and its overlapping items, and it refuses a foreign
 * component or a null request.
 */
package com.ibm.team.filesystem.service.internal.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFilesystemService;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOFactory;
import com.ibm.team.filesystem.common.internal.dto.OverlapRequest;
import com.ibm.team.filesystem.common.internal.dto.OverlapResponse;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.Workspace;

import standin.Host;
import standin.Repository;

/** Overlapping shares, through the FilesystemService that plugin.xml registers. */
public class DetectOverlapOperationTest {

    private Repository repository;
    private IFilesystemService service;
    private Component component;
    private Workspace workspace;
    private IVersionableHandle src;
    private IVersionableHandle docs;
    private IVersionableHandle file;

    @Before
    public void setUp() throws Exception {
        Host host = new Host();
        repository = host.getRepository();
        service = host.getService(IFilesystemService.class);
        component = repository.createComponent("comp");
        workspace = repository.createWorkspace("ws", component);
        ChangeSet cs = repository.createChangeSet(workspace, component, "add");
        // commit returns the committed item, which the requests below use as a handle.
        src = repository.commit(cs, repository.newFolder(component.getRootFolder(), "src"));
        docs = repository.commit(cs, repository.newFolder(component.getRootFolder(), "docs"));
        FileContent content = repository.storeContent("x\n".getBytes(StandardCharsets.UTF_8), "UTF-8", FileLineDelimiter.LINE_DELIMITER_LF);
        file = repository.commit(cs, repository.newFile((IFolderHandle) src, "a.txt", content, "text/plain"));
    }

    /**
     * Items are added to the group in the order given, null included.
     */
    private OverlapRequest request(Component c, IVersionableHandle... group) {
        OverlapRequest request = FilesystemDTOFactory.eINSTANCE.createOverlapRequest();
        request.setContext(workspace);
        request.setComponent(c);
        for (IVersionableHandle item : group)
            request.getGroup().add(item);
        return request;
    }

    @Test
    public void reportsTheSharesThatLieInsideAnotherShare() throws Exception {
        // Both requests name the same component: {src, docs} overlaps nothing, while in {file,
        // src} a.txt lies inside src.
        OverlapResponse[] responses = service.detectOverlap(new OverlapRequest[] {
                request(component, src, docs), request(component, file, src) }, null, null);
        // The two requests for one component come back as one response, whose only overlap is the
        // file inside the folder.
        assertEquals(1, responses.length);
        assertTrue(responses[0].getComponent().sameItemId(component));
        assertEquals(1, responses[0].getOverlaps().size());
        assertTrue(responses[0].getOverlaps().get(0).sameItemId(file));
        // An empty array of requests gives an empty array of responses.
        assertEquals(0, service.detectOverlap(new OverlapRequest[0], null, null).length);
    }

    @Test
    public void theRootOrTheSameItemTwiceOverlaps() throws Exception {
        // A group of null, src and docs gives two overlaps.
        assertEquals(2, service.detectOverlap(new OverlapRequest[] { request(component, null, src, docs) }, null, null)[0].getOverlaps().size());
        // The same folder named twice counts as one overlap.
        assertEquals(1, service.detectOverlap(new OverlapRequest[] { request(component, docs, docs) }, null, null)[0].getOverlaps().size());
    }

    @Test
    public void aComponentOutsideTheWorkspaceAndANullRequestAreRefused() throws Exception {
        try {
            // A component that the workspace does not hold raises
            // ComponentNotInWorkspaceException.
            service.detectOverlap(new OverlapRequest[] { request(repository.createComponent("other"), src) }, null, null);
            fail();
        } catch (ComponentNotInWorkspaceException expected) {
        }
        try {
            // A null request is refused with a TeamRepositoryException caused by an
            // IllegalArgumentException; the type is fully qualified because it is not imported.
            service.detectOverlap(new OverlapRequest[] { null }, null, null);
            fail();
        } catch (com.ibm.team.repository.common.TeamRepositoryException expected) {
            assertTrue(expected.getCause() instanceof IllegalArgumentException);
        }
    }
}
