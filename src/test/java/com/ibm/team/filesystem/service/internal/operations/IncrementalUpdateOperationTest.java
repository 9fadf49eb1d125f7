/*
 * Checks the file-area updates the service works out for what workspace b has just accepted. Each
 * test builds a fresh TwoWorkspaces fixture, has b accept change sets committed in a (or builds an
 * update report by hand), and passes that report to incrementalFileLoadStream through load. The
 * share points come from share, and the excluded components are passed in as an array. describe
 * then flattens the resulting FileAreaUpdateReport into one sorted string, so a single
 * assertEquals can check every add, delete, modify and move at once.
 */
package com.ibm.team.filesystem.service.internal.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.internal.dto.BasicChange;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport;
import com.ibm.team.filesystem.common.internal.dto.LogicalConflictReport;
import com.ibm.team.filesystem.common.internal.dto.SharePoint;
import com.ibm.team.filesystem.service.internal.TwoWorkspaces;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.dto.ItemUpdateReport;
import com.ibm.team.scm.common.internal.dto.UpdateReport;

/** The file area updates of what a workspace accepted, through the registered service. */
public class IncrementalUpdateOperationTest {

    /**
     * An empty excluded-components array, so that no component is left out of the load.
     */
    private static final IComponentHandle[] NONE = {};

    /**
     * A new fixture is built before each test, so no repository state carries from one test to the
     * next.
     */
    private TwoWorkspaces w;

    @Before
    public void setUp() throws Exception {
        w = new TwoWorkspaces();
    }

    /**
     * Builds a share of the given item in workspace b and the fixture's component, with its
     * relative path given as segments. For example, share(w.aTxt, "src", "a.txt") shares
     * src/a.txt.
     */
    private SharePoint share(IVersionableHandle item, String... path) {
        SharePoint share = new SharePoint();
        share.setContext(w.b);
        share.setComponent(w.component);
        share.setVersionable(item);
        share.setCopyFileArea("/area");
        // The segments are appended in order, so a call with no path segments leaves the relative
        // path empty.
        share.getRelativePath().addAll(List.of(path));
        return share;
    }

    /**
     * Always loads into workspace b with the given delta, passing true and two nulls for the
     * remaining arguments. updates is passed straight through; the last test shows that 1 and 2
     * are accepted and 0 and 4 are refused.
     */
    private FileAreaUpdateReport load(IUpdateReport delta, IComponentHandle[] excluded, int updates, SharePoint... shares) throws TeamRepositoryException {
        return w.service.incrementalFileLoadStream(w.b, delta, excluded, shares, true, updates, null, null);
    }

    /** "adds | deletes | modifies | moves", each change as "name:type", sorted. */
    private static String describe(FileAreaUpdateReport report) {
        List<String> kinds = new ArrayList<>();
        // The list order fixes the four "|"-separated fields. An empty list gives an empty field,
        // so " |  |  | " means no update of any kind.
        for (List<BasicChange> changes : List.of(report.getAdds(), report.getDeletes(), report.getModifies(), report.getMoves())) {
            // The TreeSet sorts the entries, so the string does not depend on the order in which
            // the report lists its changes.
            Set<String> names = new TreeSet<>();
            for (BasicChange change : changes)
                names.add(change.getName() + ":" + change.getChangeType());
            kinds.add(String.join(" ", names));
        }
        return String.join(" | ", kinds);
    }

    @Test
    public void anAcceptedChangeSetGivesTheUpdatesOfTheFileAreaWithContents() throws Exception {
        // In one change set, a.txt gets new text, b.txt is moved into src with no new text, and
        // c.txt is created in src.
        ChangeSet cs = w.commit(w.a, w.edit(w.a, w.aTxt, "new text\n", w.src, "a.txt"), w.edit(w.a, w.bTxt, null, w.src, "b.txt"),
                w.file(w.src, "c.txt", "c\n"));
        UpdateReport accepted = w.repository.accept(w.b, false, cs);
        FileAreaUpdateReport report = load(accepted, NONE, 1, share(w.src, "src"));
        // c.txt is in the adds list with type 1, a.txt is in the modifies list with 4 and b.txt is
        // in the moves list with 8. The deletes field is empty.
        assertEquals("c.txt:1 |  | a.txt:4 | b.txt:8", describe(report));
        FileAreaUpdate add = (FileAreaUpdate) report.getAdds().get(0);
        // The add carries content whose hash is the same as that of c.txt's current state in b.
        assertEquals(((com.ibm.team.filesystem.common.IFileItem) w.current(w.b, add.getItem())).getContent().getHash(), add.getOptionalContent().getHash());
        // the root holds nothing but the shared folder now: the root can stand for the share
        assertEquals(1, report.getShareParents().size());
        // The share parent found is the component's root folder.
        assertTrue(w.component.getRootFolder().sameItemId(report.getShareParents().get(0).getVersionable()));
    }

    @Test
    public void aDeletedShareDoesNotPromoteAParentThatHoldsUnsharedItems() throws Exception {
        ChangeSet cs = w.repository.createChangeSet(w.a, w.component, "delete");
        w.repository.delete(cs, w.bTxt);
        w.repository.close(cs);
        // b accepts only the delete of b.txt, loaded through a share of b.txt itself.
        FileAreaUpdateReport report = load(w.repository.accept(w.b, false, cs), NONE, 1, share(w.bTxt, "b.txt"));
        assertEquals(" | b.txt:2 |  | ", describe(report));
        // The root still holds src, so it cannot stand for the deleted share.
        assertTrue(report.getShareParents().isEmpty());
    }

    @Test
    public void overlappingSharesAndExcludedComponentsLeaveTheirUpdatesOut() throws Exception {
        ChangeSet cs = w.commit(w.a, w.edit(w.a, w.aTxt, "new text\n", w.src, "a.txt"));
        UpdateReport accepted = w.repository.accept(w.b, false, cs);
        // Adding a share of b.txt next to src changes nothing, because only a.txt under src was
        // modified.
        assertEquals(" |  | a.txt:4 | ", describe(load(accepted, NONE, 1, share(w.src, "src"), share(w.bTxt, "b.txt"))));
        // When a second share, src/a.txt, overlaps src, the modify of a.txt is reported under
        // neither share.
        assertEquals(" |  |  | ", describe(load(accepted, NONE, 1, share(w.src, "src"), share(w.aTxt, "src", "a.txt"))));
        // Excluding the fixture's only component leaves nothing to load, even with no shares
        // given.
        assertEquals(" |  |  | ", describe(load(accepted, new IComponentHandle[] { w.component }, 1)));
    }

    @Test
    public void aMoveBetweenComponentsIsADeleteOrAnAddWhenOneOfThemIsExcluded() throws Exception {
        Component other = w.repository.createComponent("other");
        ChangeSet cs = w.commit(w.a, w.edit(w.a, w.aTxt, null, w.src, "moved.txt"));
        UpdateReport delta = new UpdateReport();
        IVersionableHandle item = cs.changes().get(0).item();
        // A hand-made delta that takes the item across the two components, from a.txt's old state
        // to the moved state.
        delta.updates().add(new ItemUpdateReport(other, w.component, item, (IVersionableHandle) w.aTxt.getStateHandle(), cs.changes().get(0).afterState()));
        // With no component excluded, the item comes out as a move under its new name.
        assertEquals(" |  |  | moved.txt:8", describe(load(delta, NONE, 1)));
        // Excluding w.component turns it into an add of moved.txt, and excluding other turns it
        // into a delete of a.txt. Excluding both leaves nothing.
        assertEquals("moved.txt:1 |  |  | ", describe(load(delta, new IComponentHandle[] { w.component }, 1)));
        assertEquals(" | a.txt:2 |  | ", describe(load(delta, new IComponentHandle[] { other }, 1)));
        assertEquals(" |  |  | ", describe(load(delta, new IComponentHandle[] { other, w.component }, 1)));
    }

    @Test
    public void aMergeThatResolvesAConflictIsAnIncidentalUpdateThatOnlyBitTwoLoads() throws Exception {
        ChangeSet theirs = w.commit(w.a, w.edit(w.a, w.aTxt, "theirs\n", w.src, "a.txt"));
        ChangeSet mine = w.commit(w.b, w.edit(w.b, w.aTxt, "mine\n", w.src, "a.txt"));
        w.repository.accept(w.b, false, theirs);
        w.repository.accept(w.a, false, mine);
        LogicalConflictReport conflicts = (LogicalConflictReport) w.service.conflictReport(w.a, null, null);
        ConflictResolutionReport merged = w.service.markAsMerged(w.a, conflicts.getConflicts().toArray(new ILogicalChange[0]), null, null);
        ChangeSet merge = (ChangeSet) w.repository.fetch(merged.getResolutions().get(0).getChangeSet().get(0));
        w.repository.close(merge);
        UpdateReport accepted = w.repository.accept(w.b, false, merge);
        // b already holds the merged states, so accepting the merge reports no item updates.
        assertTrue(accepted.updates().isEmpty());
        assertTrue(((LogicalConflictReport) w.service.conflictReport(w.b, null, null)).getConflicts().isEmpty());
        // The a.txt modify appears only when updates is 2, which is what the test name calls
        // loading incidental updates.
        assertEquals(" |  | a.txt:4 | ", describe(load(accepted, NONE, 2)));
        assertEquals(" |  |  | ", describe(load(accepted, NONE, 1)));
        // Both 0 and 4 make the load throw TeamRepositoryException.
        for (int updates : new int[] { 0, 4 })
            try {
                load(accepted, NONE, updates);
                fail();
            } catch (TeamRepositoryException expected) {
            }
    }
}
