/*
 * Checks markAsMerged on conflicts that b gets by accepting theirs. setUp commits theirs in a, and
 * each test commits b's own edits before the accept. conflicts re-reads b's conflict report on
 * each call, and markAsMerged resolves the given conflicts and fetches the change set that took
 * the merge. The tests check which conflicts remain, that b keeps its own states, and which of b's
 * change sets receives the merge.
 */
package com.ibm.team.filesystem.service.internal.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport;
import com.ibm.team.filesystem.common.internal.dto.LogicalConflictReport;
import com.ibm.team.filesystem.service.internal.Messages;
import com.ibm.team.filesystem.service.internal.TwoWorkspaces;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Versionable;

/** Conflicts marked as merged through the registered service. */
public class MarkAsMergedOperationTest {

    private TwoWorkspaces w;
    /**
     * The change set committed in a by setUp. Each test has b accept it to create the conflicts.
     */
    private ChangeSet theirs;

    /** a and b both change a.txt's content; a moves b.txt to src, b renames it to c.txt. */
    @Before
    public void setUp() throws Exception {
        w = new TwoWorkspaces();
        theirs = w.commit(w.a, w.edit(w.a, w.aTxt, "theirs\n", w.src, "a.txt"), w.edit(w.a, w.bTxt, null, w.src, "b.txt"));
    }

    private List<ILogicalConflict> conflicts() throws Exception {
        return ((LogicalConflictReport) w.service.conflictReport(w.b, null, null)).getConflicts();
    }

    /**
     * Expects exactly one resolution and returns the first change set named in it, which is the
     * one the merge went into.
     */
    private ChangeSet markAsMerged(List<? extends ILogicalChange> changes) throws Exception {
        ConflictResolutionReport report = w.service.markAsMerged(w.b, changes.toArray(new ILogicalChange[0]), null, null);
        assertEquals(1, report.getResolutions().size());
        return (ChangeSet) w.repository.fetch(report.getResolutions().get(0).getChangeSet().get(0));
    }

    @Test
    public void theMergedConflictsAreGoneAndTheWorkspaceKeepsItsStates() throws Exception {
        w.commit(w.b, w.edit(w.b, w.aTxt, "mine\n", w.src, "a.txt"), w.edit(w.b, w.bTxt, null, w.component.getRootFolder(), "c.txt"));
        w.repository.accept(w.b, false, theirs);
        Versionable mine = w.current(w.b, w.aTxt);
        // The report's order is not relied on. The conflict whose type includes 4 is taken as the
        // content conflict on a.txt.
        ILogicalConflict content = conflicts().get(conflicts().get(0).isChangeType(4) ? 0 : 1);
        ChangeSet merge = markAsMerged(List.of(content));
        // Only the other conflict, the one on b.txt with type 8, remains.
        assertEquals(1, conflicts().size());
        assertTrue(conflicts().get(0).isChangeType(8));
        // The merge change set takes its comment from the message bundle.
        assertEquals(Messages.getString("MarkAsMergedOperation.0"), merge.getComment());
        // Marking as merged keeps b's own content for a.txt, not theirs.
        assertTrue(((com.ibm.team.filesystem.common.IFileItem) mine).getContent()
                .sameContent(((com.ibm.team.filesystem.common.IFileItem) w.current(w.b, w.aTxt)).getContent()));

        // Resolving the rest keeps b's rename of b.txt to c.txt.
        markAsMerged(conflicts());
        assertTrue(conflicts().isEmpty());
        assertEquals("c.txt", w.current(w.b, w.bTxt).getName());
    }

    @Test
    public void theMergeGoesToTheActiveChangeSetThatHoldsTheItemElseToTheCurrentOne() throws Exception {
        // This change set is left open and holds b's edit of a.txt.
        ChangeSet active = w.repository.createChangeSet(w.b, w.component, "mine");
        w.repository.commit(active, w.edit(w.b, w.aTxt, "mine\n", w.src, "a.txt"));
        w.repository.accept(w.b, false, theirs);
        // The merge goes into that open change set, because it already holds the item.
        assertSame(active, markAsMerged(conflicts()));

        // Calling setUp again gives a new fixture and a new theirs for the second case.
        setUp();
        w.commit(w.b, w.edit(w.b, w.aTxt, "mine\n", w.src, "a.txt"));
        w.repository.accept(w.b, false, theirs);
        // This change set is created with the extra argument true and holds no change to a.txt,
        // yet the merge lands in it.
        ChangeSet current = w.repository.createChangeSet(w.b, w.component, "current", true);
        assertSame(current, markAsMerged(conflicts()));
        assertTrue(conflicts().isEmpty());
    }
}
