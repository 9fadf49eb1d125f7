/*
 * Checks the repository verifier registered with Host against files committed in memory. Each test
 * gets a new Host and builds workspaces through share. It then replaces the stored bytes under a
 * content hash with alterContent, so that verify has damage to report. verify answers a status
 * whose children carry the messages about damaged files, and messages joins them so that
 * assertions can search and print them.
 */
package com.ibm.team.filesystem.service.internal.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.core.runtime.IStatus;
import org.junit.Before;
import org.junit.Test;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.repository.service.verifiers.IRepositoryVerifier;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.Workspace;

import standin.Host;
import standin.Repository;

/** The repository verifier that plugin.xml registers, run over the stand-in host's repository. */
public class FilesystemVerifierTest {

    private Repository repository;
    private IRepositoryVerifier verifier;

    @Before
    public void setUp() throws Exception {
        // A new Host per test keeps repositories and their stored contents from carrying over
        // between tests.
        Host host = new Host();
        repository = host.getRepository();
        verifier = host.getService(IRepositoryVerifier.class);
    }

    /** A workspace "ws-name" whose component "name" holds one file per text, named f0.txt, f1.txt, ... */
    private FileContent[] share(String name, String... texts) throws Exception {
        // All files of one call go into one change set, which is closed only after the last
        // commit. The returned array keeps text order, so contents[i] belongs to f<i>.txt.
        Component component = repository.createComponent(name);
        Workspace workspace = repository.createWorkspace("ws-" + name, component);
        ChangeSet cs = repository.createChangeSet(workspace, component, "share");
        FileContent[] contents = new FileContent[texts.length];
        for (int i = 0; i < texts.length; i++) {
            // Each text is stored as its UTF-8 bytes with LF delimiters, so a size is the UTF-8
            // byte count, such as 11 for "other size\n".
            contents[i] = repository.storeContent(texts[i].getBytes(StandardCharsets.UTF_8), "UTF-8", FileLineDelimiter.LINE_DELIMITER_LF);
            repository.commit(cs, repository.newFile(component.getRootFolder(), "f" + i + ".txt", contents[i], "text/plain"));
        }
        repository.close(cs);
        return contents;
    }

    /**
     * Only the children's messages are joined, one per line; the top status's own message is left
     * out.
     */
    private static String messages(IStatus status) {
        StringBuilder b = new StringBuilder();
        for (IStatus child : status.getChildren())
            b.append(child.getMessage()).append('\n');
        return b.toString();
    }

    @Test
    public void aSoundRepositoryIsOkAndAlteredContentIsNamedOnce() throws Exception {
        share("sound", "one\n", "two\n");
        // With only unaltered files, a run at 10 finds nothing and the status is OK.
        assertEquals(IStatus.OK, verifier.verify(10).getSeverity());

        FileContent[] altered = share("damaged", "same size\n", "other size\n");
        // "same size\n" and "SAME SIZE\n" are both 10 bytes, so only the hash can tell them apart.
        repository.alterContent(altered[0].getHash(), "SAME SIZE\n".getBytes(StandardCharsets.UTF_8));
        // "other size\n" has 11 bytes and its replacement has 19, which is what the expected size
        // message states.
        repository.alterContent(altered[1].getHash(), "longer than it was\n".getBytes(StandardCharsets.UTF_8));
        IStatus status = verifier.verify(10);
        assertEquals(IStatus.ERROR, status.getSeverity());
        String messages = messages(status);
        // Exactly two children means the sound workspace adds nothing and each altered file is
        // reported once.
        assertEquals(messages, 2, status.getChildren().length);
        assertTrue(messages, messages.contains("f0.txt in the component damaged of the workspace ws-damaged has the hash"));
        assertTrue(messages, messages.contains("f1.txt in the component damaged of the workspace ws-damaged has 19 bytes, but its state says 11"));
    }

    @Test
    public void aFullSizeBucketDoesNotEndTheOtherBuckets() throws Exception {
        String[] texts = new String[11];
        Arrays.fill(texts, "small\n");
        texts[10] = "x".repeat(4000);
        FileContent[] contents = share("buckets", texts);
        // Ten files of 6 bytes each and one of 4000 bytes; the large one is swapped for 4000 other
        // bytes, so its size stays the same.
        repository.alterContent(contents[10].getHash(), "y".repeat(4000).getBytes(StandardCharsets.UTF_8));
        // at 1 tenth, ten small files fill their bucket; the larger file still has room in its own
        assertTrue(messages(verifier.verify(1)).contains("f10.txt"));
    }

    @Test
    public void thePercentageIsInTenthsFromOneToTen() {
        // 0 and 11 lie just outside the accepted 1 to 10; fail runs only if verify returns instead
        // of throwing.
        for (int percentage : new int[] { 0, 11 }) {
            try {
                verifier.verify(percentage);
                fail("expected an IllegalArgumentException for " + percentage);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
