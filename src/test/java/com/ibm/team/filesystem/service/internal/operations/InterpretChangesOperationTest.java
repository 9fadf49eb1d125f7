/*
 * Checks interpretChanges, which turns change sets into per-change synopses with paths. The paths
 * are resolved against a workspace or baseline context. interpret reduces each summary to a sorted
 * set of "type path" strings, adding the source path for moves. With these strings, the tests
 * compare paths taken from a baseline, from the current workspace, from history, from folders
 * added in the same change set, or reported as unknown.
 */
package com.ibm.team.filesystem.service.internal.operations;

import static com.ibm.team.filesystem.service.internal.TwoWorkspaces.path;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import com.ibm.team.filesystem.common.IChangeSetSummary;
import com.ibm.team.filesystem.common.internal.dto.BasicChange;
import com.ibm.team.filesystem.common.internal.dto.ChangeSetSynopsis;
import com.ibm.team.filesystem.common.internal.dto.ChangeSynopsis;
import com.ibm.team.filesystem.service.internal.TwoWorkspaces;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Folder;

/** Change sets interpreted as logical changes with paths, through the registered service. */
public class InterpretChangesOperationTest {

    /**
     * A fresh fixture is built before each test.
     */
    private TwoWorkspaces w;

    @Before
    public void setUp() throws Exception {
        w = new TwoWorkspaces();
    }

    /** Each change set's changes as "type path" (for a move also "<-" and its old path), sorted. */
    private String[] interpret(IContextHandle context, ChangeSet... changeSets) throws TeamRepositoryException {
        // One summary comes back per change set, in the order given, so result[i] describes
        // changeSets[i].
        IChangeSetSummary[] summaries = w.service.interpretChanges(context, changeSets, null, null);
        String[] result = new String[summaries.length];
        for (int i = 0; i < summaries.length; i++) {
            Set<String> changes = new TreeSet<>();
            for (BasicChange change : ((ChangeSetSynopsis) summaries[i]).getChanges()) {
                String line = change.getChangeType() + " " + path(change);
                // For type 8, the names along the item's old parent path follow the arrow, ending
                // in its old name. For example, b.txt moved from the root into src gives "8
                // src/b.txt <-  b.txt".
                if (change.isChangeType(8)) {
                    line += " <-";
                    for (INameItemPair pair : ((ChangeSynopsis) change).getSourceParentPath())
                        line += " " + pair.getName();
                }
                changes.add(line);
            }
            // TreeSet.toString gives the "[x, y]" form that the assertions compare against.
            result[i] = changes.toString();
        }
        return result;
    }

    @Test
    public void renamesMovesContentChangesAddsAndDeletesComeWithTheirPaths() throws Exception {
        // This change set renames a.txt within src and moves b.txt from the root into src, without
        // touching their content.
        ChangeSet moves = w.commit(w.a, w.edit(w.a, w.aTxt, null, w.src, "renamed.txt"), w.edit(w.a, w.bTxt, null, w.src, "b.txt"));
        ChangeSet others = w.repository.createChangeSet(w.a, w.component, "others");
        w.repository.commit(others, w.edit(w.a, w.aTxt, "new text\n", w.src, "renamed.txt"));
        w.repository.commit(others, w.file(w.src, "new.txt", "new\n"));
        w.repository.delete(others, w.bTxt);
        w.repository.close(others);
        String[] result = interpret(w.a, moves, others);
        // Both entries are type 8. The rename shows its old path src a.txt, and the move shows
        // that b.txt came from the root.
        assertEquals("[8 src/b.txt <-  b.txt, 8 src/renamed.txt <-  src a.txt]", result[0]);
        // The add, the delete and the content change come out as 1, 2 and 4, each under its path.
        assertEquals("[1 src/new.txt, 2 src/b.txt, 4 src/renamed.txt]", result[1]);
    }

    @Test
    public void aMoveWithNewContentIsOneChangeAndAFolderWithANewStateInPlaceIsANoop() throws Exception {
        // a.txt moves to the root with new text, and src is saved again at the root under the same
        // name.
        ChangeSet cs = w.commit(w.a, w.edit(w.a, w.aTxt, "moved\n", w.component.getRootFolder(), "a.txt"),
                w.edit(w.a, w.src, null, w.component.getRootFolder(), "src"));
        // The move with new content is a single entry with type 12. The folder left in place
        // appears as 16, which the test name calls a no-op.
        assertEquals("[12 a.txt <-  src a.txt, 16 src]", interpret(w.a, cs)[0]);
    }

    @Test
    public void pathsComeFromTheBaselineFromHistoryFromOtherChangesOrAreUnknown() throws Exception {
        ChangeSet modify = w.commit(w.a, w.edit(w.a, w.aTxt, "changed\n", w.src, "a.txt"));
        // The baseline records the component before src is renamed to lib.
        Baseline baseline = w.repository.createBaseline(w.a, w.component, "before the rename");
        w.commit(w.a, w.edit(w.a, w.src, null, w.component.getRootFolder(), "lib"));
        // The same change set gets its path from whichever context it is interpreted against:
        // src/a.txt in the baseline and lib/a.txt in workspace a.
        assertEquals("[4 src/a.txt]", interpret(baseline, modify)[0]);
        assertEquals("[4 lib/a.txt]", interpret(w.a, modify)[0]);
        // deleted since: its path from history
        ChangeSet delete = w.repository.createChangeSet(w.a, w.component, "delete");
        w.repository.delete(delete, w.aTxt);
        // Both the file and its folder are deleted, but the path still resolves to lib/a.txt.
        w.repository.delete(delete, w.src);
        assertEquals("[4 lib/a.txt]", interpret(w.a, modify)[0]);
        // added in a folder that the same change set adds, and changed where b never had it
        ChangeSet add = w.repository.createChangeSet(w.a, w.component, "add");
        Folder docs = (Folder) w.repository.commit(add, w.repository.newFolder(w.component.getRootFolder(), "docs"));
        w.repository.commit(add, w.file((IFolderHandle) docs, "x.txt", "x\n"));
        w.repository.close(add);
        ChangeSet folderAgain = w.commit(w.a, w.edit(w.a, docs, null, w.component.getRootFolder(), "docs"));
        // b never had docs, but the add change set creates docs as well, so both paths resolve.
        assertEquals("[1 docs, 1 docs/x.txt]", interpret(w.b, add)[0]);
        // folderAgain only touches docs, and b never had docs, so its path cannot be found.
        assertEquals("[16 <unknown>]", interpret(w.b, folderAgain)[0]);
    }

    @Test
    public void aChangeSetThatCannotBeFetchedLeavesItsSlotEmptyAndTheNextIsInterpreted() throws Exception {
        ChangeSet add = w.commit(w.a, w.file(w.src, "new.txt", "new\n"));
        // The first handle is a newly created item that was never stored, so it cannot be fetched.
        IChangeSetSummary[] summaries = w.service.interpretChanges(w.a, new IChangeSetHandle[] { (ChangeSet) ChangeSet.ITEM_TYPE.createItem(), add }, null, null);
        // Its slot stays null, and the change set after it is still interpreted.
        assertNull(summaries[0]);
        assertEquals("src/new.txt", path(((ChangeSetSynopsis) summaries[1]).getChanges().get(0)));
    }

    @Test
    public void theContextMustBeAWorkspaceOrBaselineAndNoChangeSetNull() throws Exception {
        // A null context, and also a null change-set handle in a valid workspace, each make the
        // call throw.
        for (IContextHandle context : new IContextHandle[] { null, w.a })
            try {
                w.service.interpretChanges(context, new IChangeSetHandle[] { null }, null, null);
                fail();
            } catch (TeamRepositoryException expected) {
            }
    }
}
