/*
 * Fetches a file's content over HTTP from the content service that the host starts. The URL names
 * the service interface, a workspace and a component, and the query picks the file by path or by
 * item id, with an optional state id. setUp gives a single item two states in one change set,
 * "old" then "new", so a download by state can be told apart from a download by current item. The
 * tests cover the response headers, the percent-encoding of a name with a space and a plus sign,
 * and the status codes for requests that do not name a file.
 */
package com.ibm.team.filesystem.service.internal.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.filesystem.service.internal.FileContentServiceTest.Answer;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.Workspace;

import static com.ibm.team.filesystem.service.internal.FileContentServiceTest.request;

import standin.Host;
import standin.Repository;

/** A file's content by its path or id in a workspace's component, over HTTP from the registered FilesystemContentService. */
public class FilesystemContentServiceTest {

    /**
     * The file's two contents, held as bytes so the response body can be compared exactly.
     */
    private static final byte[] OLD = "old\n".getBytes(StandardCharsets.UTF_8);
    private static final byte[] NEW = "new\n".getBytes(StandardCharsets.UTF_8);

    private Host host;
    private String url;
    private FileItem first;
    private FileItem current;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        Repository repository = host.getRepository();
        Component component = repository.createComponent("comp");
        Workspace workspace = repository.createWorkspace("ws", component);
        ChangeSet cs = repository.createChangeSet(workspace, component, "add");
        Versionable src = repository.commit(cs, repository.newFolder(component.getRootFolder(), "src"));
        // The name contains a space and a plus sign, so that both the query path and the download
        // filename must be percent-encoded.
        first = (FileItem) repository.commit(cs, repository.newFile((IFolderHandle) src, "my file+1.txt",
                repository.storeContent(OLD, "UTF-8", FileLineDelimiter.LINE_DELIMITER_LF), "text/plain"));
        // The working copy is given new content and committed again to the same change set. That
        // gives the item a second state, while first keeps its old state id.
        current = (FileItem) first.getWorkingCopy();
        current.setContent(repository.storeContent(NEW, "UTF-8", FileLineDelimiter.LINE_DELIMITER_LF));
        current = (FileItem) repository.commit(cs, current);
        // The URL is the host's base address followed by service, the interface name, the
        // workspace id and the component id.
        url = host.start() + "service/" + IFilesystemContentService.class.getName() + "/" + workspace.getItemId() + "/"
                + component.getItemId();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the host started in setUp, so the next test can start its own.
        host.stop();
    }

    @Test
    public void downloadsAFileByPathOrByIdAsAnAttachment() throws Exception {
        // %20 and %2B decode to the space and plus sign in the name. The path is taken from the
        // component root.
        Answer byPath = request("GET", url + "?path=/src/my%20file%2B1.txt", null);
        assertEquals(200, byPath.status);
        assertArrayEquals(NEW, byPath.body);
        // The filename is given in the UTF-8 percent-encoded filename* form.
        assertEquals("attachment; filename*=utf-8''my%20file%2B1.txt", byPath.connection.getHeaderField("Content-Disposition"));
        assertEquals("text/plain;charset=utf-8", byPath.connection.getContentType().toLowerCase());
        assertEquals(NEW.length, byPath.connection.getContentLengthLong());

        // With only the item id, the current state's content comes back.
        assertArrayEquals(NEW, request("GET", url + "?itemId=" + current.getItemId(), null).body);
        // a state of the item: the content it had then
        assertArrayEquals(OLD, request("GET", url + "?itemId=" + first.getItemId() + "&stateId=" + first.getStateId(), null).body);
    }

    @Test
    public void whatNamesNoFileIsRefused() throws Exception {
        // A request with neither a path nor an item id is refused with 400.
        assertEquals(400, request("GET", url, null).status);
        // Dropping the component segment from the URL also gives 400.
        assertEquals(400, request("GET", url.substring(0, url.lastIndexOf('/')) + "?path=/src", null).status);
        // nothing there: the service's TeamRepositoryException
        assertEquals(400, request("GET", url + "?path=/src/other.txt", null).status);
        Answer folder = request("GET", url + "?path=/src", null);
        // A path that names a folder gives 500, with a message naming the folder type.
        assertEquals(500, folder.status);
        assertTrue(folder.text(), folder.text().contains("not a file: it is a com.ibm.team.scm.Folder"));
    }
}
