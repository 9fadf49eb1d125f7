/*
 * Tests that applying accepted changes settles conflicts in favour of the incoming side. Workspace
 * a makes a change set and b makes its own clashing changes. acceptAndApply then accepts a's
 * change set into b, applies every conflict in b's report, optionally with ConflictResolution
 * entries, and asserts that none remain. Outcomes are read from b's current states, and where
 * turns one into a "parent/name" path.
 */
package com.ibm.team.filesystem.service.internal.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolution;
import com.ibm.team.filesystem.common.internal.dto.LogicalConflictReport;
import com.ibm.team.filesystem.service.internal.TwoWorkspaces;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Versionable;

/** Conflicts resolved with the incoming changes through the registered service. */
public class ApplyAcceptedOperationTest {

    private TwoWorkspaces w;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh pair of workspaces; the last test calls setUp again to start over
        // partway through.
        w = new TwoWorkspaces();
    }

    private List<ILogicalConflict> conflicts() throws Exception {
        // The report for b is cast to LogicalConflictReport to reach getConflicts.
        return ((LogicalConflictReport) w.service.conflictReport(w.b, null, null)).getConflicts();
    }

    /** b accepts the change set and applies all its conflicts with the resolutions. */
    private void acceptAndApply(ChangeSet theirs, ConflictResolution... resolutions) throws Exception {
        w.repository.accept(w.b, false, theirs);
        // Every conflict listed right after the accept is passed along with the resolutions, so
        // none is left out of the apply.
        w.service.applyAccepted(w.b, conflicts().toArray(new ILogicalChange[0]), resolutions, null, null);
        assertTrue(conflicts().isEmpty());
    }

    /** "parent/name" of the item in b, or null. */
    private String where(Versionable item) throws Exception {
        Versionable state = w.current(w.b, item);
        // The parent's name comes from b's current state of the parent, so a moved item shows its
        // new folder. An item that b no longer holds gives null.
        return state == null ? null : w.current(w.b, state.getParent()).getName() + "/" + state.getName();
    }

    @Test
    public void theIncomingContentWinsAndARenamedItemGoesWhereItWasMoved() throws Exception {
        ChangeSet theirs = w.commit(w.a, w.edit(w.a, w.aTxt, "theirs\n", w.src, "a.txt"), w.edit(w.a, w.bTxt, null, w.src, "b.txt"));
        // b changes both files itself: a.txt to "mine\n", and b.txt to "mine\n" while moving it to
        // the root as c.txt.
        w.commit(w.b, w.edit(w.b, w.aTxt, "mine\n", w.src, "a.txt"), w.edit(w.b, w.bTxt, "mine\n", w.component.getRootFolder(), "c.txt"));
        acceptAndApply(theirs);
        assertEquals(w.current(w.a, w.aTxt).getStateId(), w.current(w.b, w.aTxt).getStateId());
        // b.txt ends where a put it, and the next check shows that its content is still b's 5-byte
        // "mine\n".
        assertEquals("src/b.txt", where(w.bTxt));
        assertEquals("mine\n".length(), ((FileItem) w.current(w.b, w.bTxt)).getContent().getRawLength());
    }

    @Test
    public void incomingDeletesAndChangesWinOverChangesAndDeletes() throws Exception {
        ChangeSet theirs = w.crossedDeletes();
        acceptAndApply(theirs);
        assertNull(w.current(w.b, w.bTxt));
        assertEquals(w.current(w.a, w.aTxt).getStateId(), w.current(w.b, w.aTxt).getStateId());
    }

    @Test
    public void anIncomingFolderDeleteTakesTheNewItemsInItAlong() throws Exception {
        ChangeSet theirs = w.repository.createChangeSet(w.a, w.component, "theirs");
        // a.txt is deleted before its folder src, in the same change set.
        w.repository.delete(theirs, w.aTxt);
        w.repository.delete(theirs, w.src);
        w.repository.close(theirs);
        ChangeSet mine = w.commit(w.b, w.file(w.src, "new.txt", "new\n"));
        acceptAndApply(theirs);
        assertNull(w.current(w.b, w.src));
        // The file that b added in src is gone along with the folder; it is found through the
        // first change of b's change set.
        assertNull(w.current(w.b, mine.changes().get(0).item()));
    }

    @Test
    public void aMoveOntoATakenNameReplacesTheItemThereUnlessAResolutionPlacesItElsewhere() throws Exception {
        // a moves b.txt into src under the same name, while b adds its own src/b.txt.
        ChangeSet theirs = w.commit(w.a, w.edit(w.a, w.bTxt, null, w.src, "b.txt"));
        ChangeSet mine = w.commit(w.b, w.file(w.src, "b.txt", "mine\n"));
        acceptAndApply(theirs);
        assertEquals("src/b.txt", where(w.bTxt));
        // Without a resolution, b's added file is gone once b.txt takes src/b.txt.
        assertNull(w.current(w.b, mine.changes().get(0).item()));

        setUp();
        theirs = w.commit(w.a, w.edit(w.a, w.bTxt, null, w.src, "b.txt"));
        mine = w.commit(w.b, w.file(w.src, "b.txt", "mine\n"));
        // The resolution places b.txt at src/theirs.txt, so b's own src/b.txt stays where it is.
        ConflictResolution resolution = new ConflictResolution();
        resolution.setItem(w.bTxt);
        resolution.setParent(w.src);
        resolution.setName("theirs.txt");
        acceptAndApply(theirs, resolution);
        assertEquals("src/theirs.txt", where(w.bTxt));
        assertEquals("src/b.txt", where(w.current(w.b, mine.changes().get(0).item())));
    }
}
