/*
 * Checks that a commit in the host consults the registered property validator, and that a refused
 * state is reported with a readable message and kept out of the workspace. refusal commits the
 * state into a new change set of workspace a and expects a PropertyConstraintException. It then
 * checks that the item has no current state in a, and returns the message for comparison.
 */
package com.ibm.team.filesystem.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.repository.common.validation.PropertyConstraintException;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Folder;
import com.ibm.team.scm.common.internal.Versionable;

/** The registered property participant, as the host's commit asks it. */
public class FilesystemPropertyValidatorServiceTest {

    /**
     * The multi-line file message ends each line with the platform line separator, so the expected
     * text is built from it.
     */
    private static final String LS = System.getProperty("line.separator");

    private static String refusal(TwoWorkspaces w, Versionable state) throws Exception {
        ChangeSet cs = w.repository.createChangeSet(w.a, w.component, "invalid");
        try {
            w.repository.commit(cs, state);
            fail();
        } catch (PropertyConstraintException expected) {
            assertNull(w.current(w.a, state));
            return expected.getMessage();
        }
        // Java requires a return here, although fail always throws before it is reached.
        return null;
    }

    @Test
    public void anInvalidFileAndAFolderWithAPropertyAreRefused() throws Exception {
        TwoWorkspaces w = new TwoWorkspaces();
        FileItem file = w.file(w.src, "x.txt", "x\n");
        file.setContentType(null);
        assertEquals("The file x.txt is not valid" + LS + "    The file has no content type" + LS, refusal(w, file));
        Folder folder = w.repository.newFolder(w.src, "docs");
        folder.setProperties(Map.of("owner", "me"));
        assertEquals("The folder docs may not have properties.", refusal(w, folder));
    }
}
