/*
 * Builds crossed changes in the two workspaces of TwoWorkspaces, has b accept change sets from a,
 * and compares the service's conflict report as one string. describe turns a report into three
 * sorted groups: conflicts, pending changes and deferred changes. Each line holds an optional
 * conflict type, then the change type and the path, with the numbers compared exactly as the
 * report gives them. Most tests use acceptInB, which accepts for real and then asks for the
 * report. Two tests instead hand item conflict reports to interpretConflicts, one from an accept
 * preview and one built by hand.
 */
package com.ibm.team.filesystem.service.internal.conflicts;

import static com.ibm.team.filesystem.service.internal.TwoWorkspaces.path;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.filesystem.common.internal.dto.BasicChange;
import com.ibm.team.filesystem.common.internal.dto.LogicalConflict;
import com.ibm.team.filesystem.common.internal.dto.LogicalConflictReport;
import com.ibm.team.filesystem.service.internal.TwoWorkspaces;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.dto.ItemConflictReport;
import com.ibm.team.scm.common.internal.dto.UpdateReport;

/** The conflicts that accepts leave in a workspace, as the registered service interprets them. */
public class ConflictUtilsNewTest {

    private TwoWorkspaces w;

    @Before
    public void setUp() throws Exception {
        // A fresh pair of workspaces for each test, since every test commits and accepts into it.
        w = new TwoWorkspaces();
    }

    /** "conflicts | pending | deferred", each change as "[conflict type:]change type path", sorted. */
    private static String describe(LogicalConflictReport report) {
        List<String> kinds = new ArrayList<>();
        for (List<? extends ILogicalChange> changes : List.of(report.getConflicts(), report.getPendingChanges(), report.getDeferredChanges())) {
            // A TreeSet sorts each group and merges identical lines, so the order in which the
            // report lists changes does not matter.
            Set<String> lines = new TreeSet<>();
            for (ILogicalChange c : changes)
                lines.add((c instanceof LogicalConflict ? ((LogicalConflict) c).conflictType() + ":" : "")
                        + ((BasicChange) c).getChangeType() + " " + path((BasicChange) c));
            // An empty group becomes an empty string, which is why the expected values contain " |
            // | ".
            kinds.add(String.join(", ", lines));
        }
        return String.join(" | ", kinds);
    }

    /** b accepts the change sets and reads its conflicts. */
    private String acceptInB(ChangeSet... changeSets) throws Exception {
        // false makes this a real accept into b, unlike the preview with true further down.
        w.repository.accept(w.b, false, changeSets);
        return describe((LogicalConflictReport) w.service.conflictReport(w.b, null, null));
    }

    @Test
    public void contentChangedOnBothSidesAndAMoveAgainstARenameAreConflicts() throws Exception {
        ChangeSet theirs = w.commit(w.a, w.edit(w.a, w.aTxt, "theirs\n", w.src, "a.txt"), w.edit(w.a, w.bTxt, null, w.src, "b.txt"));
        w.commit(w.b, w.edit(w.b, w.aTxt, "mine\n", w.src, "a.txt"), w.edit(w.b, w.bTxt, null, w.component.getRootFolder(), "c.txt"));
        // Both sides change the content of a.txt, while a moves b.txt into src and b renames it to
        // c.txt at the root. Both are conflicts, and nothing is pending or deferred.
        assertEquals("6:8 src/b.txt, 9:4 src/a.txt |  | ", acceptInB(theirs));
    }

    @Test
    public void contentWithoutACharacterEncodingIsCompared() throws Exception {
        ChangeSet theirs = w.commit(w.a, w.edit(w.a, w.aTxt, "theirs\n", w.src, "a.txt"));
        FileItem mine = (FileItem) w.edit(w.b, w.aTxt, null, w.src, "a.txt");
        // b's working copy gets binary content with no encoding, so the content comparison meets
        // an encoding that is null.
        mine.setContent(w.repository.storeContent(new byte[] { 0, 1 }, null, FileLineDelimiter.LINE_DELIMITER_NONE));
        w.commit(w.b, mine);
        assertEquals("9:4 src/a.txt |  | ", acceptInB(theirs));
    }

    @Test
    public void theConflictsOfAPreviewAreInterpreted() throws Exception {
        ChangeSet theirs = w.commit(w.a, w.edit(w.a, w.aTxt, "theirs\n", w.src, "a.txt"));
        w.commit(w.b, w.edit(w.b, w.aTxt, "mine\n", w.src, "a.txt"));
        // Only the item conflict reports of the preview reach interpretConflicts.
        UpdateReport preview = w.repository.accept(w.b, true, theirs);
        LogicalConflictReport report = (LogicalConflictReport) w.service.interpretConflicts(w.b,
                preview.conflicts().toArray(new IItemConflictReport[0]), null, null);
        assertEquals("9:4 src/a.txt |  | ", describe(report));
    }

    @Test
    public void aDeleteAgainstAChangeAndAChangeAgainstADelete() throws Exception {
        ChangeSet theirs = w.crossedDeletes();
        // a's delete of b.txt meets b's edit, and a's edit of src/a.txt meets b's delete, giving
        // two conflicts of different types.
        assertEquals("10:4 src/a.txt, 5:2 b.txt |  | ", acceptInB(theirs));
    }

    @Test
    public void aFolderDeleteWaitsForTheConflictOfItsFileOrConflictsWithANewOne() throws Exception {
        ChangeSet theirs = w.repository.createChangeSet(w.a, w.component, "theirs");
        w.repository.delete(theirs, w.aTxt);
        w.repository.delete(theirs, w.src);
        w.repository.close(theirs);
        w.commit(w.b, w.edit(w.b, w.aTxt, "mine\n", w.src, "a.txt"));
        // The delete of src is deferred while src/a.txt, which b edited, is itself in conflict.
        assertEquals("5:2 src/a.txt |  | 2 src", acceptInB(theirs));

        // Fresh data for the second case, where b adds a new file under src instead, so the folder
        // delete itself conflicts.
        w = new TwoWorkspaces();
        theirs = w.repository.createChangeSet(w.a, w.component, "theirs");
        w.repository.delete(theirs, w.aTxt);
        w.repository.delete(theirs, w.src);
        w.repository.close(theirs);
        w.commit(w.b, w.file(w.src, "new.txt", "new\n"));
        assertEquals("3:2 src |  | ", acceptInB(theirs));
    }

    @Test
    public void anAddToADeletedFolderConflictsAndAChangeAcrossAGapIsPending() throws Exception {
        ChangeSet first = w.commit(w.a, w.edit(w.a, w.aTxt, "first\n", w.src, "a.txt"));
        ChangeSet second = w.commit(w.a, w.edit(w.a, w.aTxt, "second\n", w.src, "a.txt"));
        // Accepting second without first leaves the change to a.txt pending rather than in
        // conflict.
        assertEquals(" | 4 src/a.txt | ", acceptInB(second));

        ChangeSet add = w.commit(w.a, w.file(w.src, "c.txt", "c\n"));
        ChangeSet delete = w.repository.createChangeSet(w.b, w.component, "delete");
        // In an open change set of b, a.txt moves to the root and src is deleted. a's add of c.txt
        // into src then conflicts, while first's change to a.txt stays pending at its new path.
        w.repository.commit(delete, w.edit(w.b, w.aTxt, null, w.component.getRootFolder(), "a.txt"));
        w.repository.delete(delete, w.src);
        assertEquals("2:1 src/c.txt | 4 a.txt | ", acceptInB(first, add));
    }

    @Test
    public void anAddThatTheWorkspaceAlreadyHoldsIsNoConflict() throws Exception {
        ChangeSet add = w.commit(w.a, w.file(w.src, "c.txt", "c\n"));
        w.repository.accept(w.b, false, add);
        IChange change = add.changes().get(0);
        // A hand-made report for an add whose after state b already holds, since the accept above
        // has brought it in.
        IItemConflictReport reread = new ItemConflictReport(w.component, change.item(), null, null, change.afterState());
        assertEquals(" | 1 src/c.txt | ", describe((LogicalConflictReport) w.service.interpretConflicts(w.b,
                new IItemConflictReport[] { reread }, null, null)));
    }
}
