/*
 * Tests comparing workspace a with a remote workspace. The result holds a sync report of what the
 * remote has beyond a, and a logical conflict report from a trial accept of that into a. compare
 * fixes the local side to a, passes no repository descriptor and the NONE flags, and forwards the
 * component filter and the progress monitor. The tests cover conflicts, active change sets,
 * components that a lacks, remote repository URLs, repeats when a workspace changes during an
 * attempt, and argument checks.
 */
package com.ibm.team.filesystem.service.internal.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import org.junit.Before;
import org.junit.Test;

import com.ibm.team.filesystem.common.CompareWorkspacesException;
import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.filesystem.common.internal.dto.CompareResult;
import com.ibm.team.filesystem.common.internal.dto.LogicalConflictReport;
import com.ibm.team.filesystem.service.internal.TwoWorkspaces;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.WorkspaceComparisonFlags;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;

/** Comparing workspace a (local) with a remote one through the registered service. */
public class CompareOperationTest {

    private TwoWorkspaces w;

    @Before
    public void setUp() throws Exception {
        w = new TwoWorkspaces();
    }

    /**
     * The filter is varargs, so a call without components passes an empty array rather than null;
     * a null filter is refused.
     */
    private CompareResult compare(IWorkspaceHandle remote, IRepositoryProgressMonitor monitor, IComponentHandle... filter) throws Exception {
        return (CompareResult) w.service.compareWorkspaces(w.a, remote, null, filter, WorkspaceComparisonFlags.NONE, monitor);
    }

    /** ILogicalConflictReport has no getter for its conflicts. */
    private static List<ILogicalConflict> conflicts(CompareResult result) throws Exception {
        return ((LogicalConflictReport) result.getLogicalConflictReport()).getConflicts();
    }

    private static List<UUID> ids(List<? extends IItemHandle> handles) {
        // Item ids make the lists comparable with equals, in the order given.
        List<UUID> ids = new ArrayList<>();
        for (IItemHandle h : handles)
            ids.add(h.getItemId());
        return ids;
    }

    @Test
    public void theRemoteAheadByTwoChangeSetsComesWithTheConflictThatAcceptingThemWouldRaise() throws Exception {
        w.commit(w.a, w.edit(w.a, w.aTxt, "mine\n", w.src, "a.txt"));
        w.commit(w.b, w.edit(w.b, w.aTxt, "theirs\n", w.src, "a.txt"));
        // b is now two closed change sets ahead: an edit of a.txt that clashes with a's, and a new
        // file that clashes with nothing.
        w.commit(w.b, w.file(w.src, "c.txt", "c\n"));

        List<ILogicalConflict> conflicts = conflicts(compare(w.b, null, w.component));
        assertEquals(1, conflicts.size());
        // Only a.txt conflicts; the new c.txt adds no conflict.
        assertTrue(conflicts.get(0).item().sameItemId(w.aTxt));
    }

    @Test
    public void theRemoteActiveChangeSetsAreLeftOutOfTheIncomingAndTheTrialAccept() throws Exception {
        w.commit(w.a, w.edit(w.a, w.aTxt, "mine\n", w.src, "a.txt"));
        ChangeSet closed = w.commit(w.b, w.file(w.src, "c.txt", "c\n"));
        ChangeSet active = w.repository.createChangeSet(w.b, w.component, "active");
        // The active change set is never closed.
        w.repository.commit(active, w.edit(w.b, w.aTxt, "theirs\n", w.src, "a.txt"));
        CompareResult result = compare(w.b, null);
        // Only the closed change set is incoming, and the active edit of a.txt raises no conflict.
        assertEquals(ids(List.of(closed)), ids(result.getSyncReport().incomingChangeSetsAfterBasis()));
        assertTrue(conflicts(result).isEmpty());
    }

    @Test
    public void aComponentThatOnlyTheRemoteHasFailsTheTrialAcceptUnlessTheFilterExcludesIt() throws Exception {
        Component other = w.repository.createComponent("other");
        // remote holds the shared component and a second one that a lacks.
        Workspace remote = w.repository.createWorkspace("remote", w.component, other);
        // remote receives the first entry of a's configuration history for the shared component.
        w.repository.deliver(remote, w.repository.configuration(w.a, w.component).history.get(0));
        ChangeSet cs = w.repository.createChangeSet(remote, other, "other");
        w.repository.commit(cs, w.file(other.getRootFolder(), "x.txt", "x\n"));
        w.repository.close(cs);

        // With an empty filter the trial accept reaches the component that a lacks and fails. The
        // exception wraps ComponentNotInWorkspaceException and still carries the sync report, with
        // both components and the change set.
        CompareWorkspacesException e = assertThrows(CompareWorkspacesException.class, () -> compare(remote, null));
        assertTrue(e.getCause() instanceof ComponentNotInWorkspaceException);
        IChangeHistorySyncReport data = e.getData();
        assertEquals(ids(List.of(w.component, other)), ids(data.remoteComponents()));
        assertEquals(ids(List.of(cs)), ids(data.incomingChangeSetsAfterBasis()));

        // Filtering to the shared component leaves the other component out of the report, so
        // nothing is incoming.
        IChangeHistorySyncReport sync = compare(remote, null, w.component).getSyncReport();
        assertEquals(ids(List.of(w.component)), ids(sync.remoteComponents()));
        assertTrue(sync.incomingChangeSetsAfterBasis().isEmpty());
    }

    @Test
    public void aRemoteRepositoryIsServedWhenItsURLIsThisHostsOwnAndRefusedOtherwise() throws Exception {
        ChangeSet theirs = w.commit(w.b, w.file(w.src, "c.txt", "c\n"));
        Baseline baseline = w.repository.createBaseline(w.b, w.component, "theirs");
        // start returns this host's URL, and the finally block stops the host even when an
        // assertion fails.
        String url = w.host.start();
        try {
            // Given the host's own URL, the remote side is served, and its change set and baseline
            // come back as incoming.
            CompareResult result = (CompareResult) w.service.compareWorkspaces(w.a, w.b, new RemoteRepoDescriptor(url),
                    new IComponentHandle[0], WorkspaceComparisonFlags.NONE, null);
            assertEquals(ids(List.of(theirs)), ids(result.getSyncReport().incomingChangeSetsAfterBasis()));
            assertEquals(ids(List.of(baseline)), ids(result.getSyncReport().incomingBaselines(w.component)));
            assertTrue(conflicts(result).isEmpty());

            String other = "http://elsewhere.example:9443/";
            // Any other URL is refused, and the message names it.
            TeamRepositoryException e = assertThrows(TeamRepositoryException.class, () -> w.service.compareWorkspaces(w.a, w.b,
                    new RemoteRepoDescriptor(other), new IComponentHandle[0], WorkspaceComparisonFlags.NONE, null));
            assertTrue(e.getMessage().contains(other));
        } finally {
            w.host.stop();
        }
    }

    /**
     * Lets a change made inside a monitor throw the checked TeamRepositoryException.
     */
    private interface Change {
        void run() throws TeamRepositoryException;
    }

    /** A monitor that makes the change on the calls that the predicate picks. */
    private static IRepositoryProgressMonitor changing(IntPredicate when, Change change) {
        int[] calls = { 0 };
        return () -> {
            try {
                if (when.test(++calls[0]))
                    change.run();
            } catch (TeamRepositoryException e) {
                throw new IllegalStateException(e);
            }
            return false;
        };
    }

    @Test
    public void anAttemptDuringWhichAWorkspaceChangesIsRepeatedAndThe100thGivesUp() throws Exception {
        List<Baseline> taken = new ArrayList<>();
        // the second call comes between the attempt's compare and its trial accept; a baseline
        // changes the workspace but none of its configurations
        CompareResult result = compare(w.b, changing(call -> call == 2, () -> taken.add(w.repository.createBaseline(w.b, w.component, "new"))));
        // The result lists exactly the baseline made on call 2, so the comparison that produced it
        // ran after that change.
        assertEquals(ids(taken), ids(result.getSyncReport().incomingBaselines(w.component)));

        List<ChangeSet> made = new ArrayList<>();
        CompareWorkspacesException e = assertThrows(CompareWorkspacesException.class,
                () -> compare(w.b, changing(call -> true, () -> made.add(w.commit(w.b, w.file(w.src, made.size() + ".txt", "new\n"))))));
        // Giving up raises CompareWorkspacesException carrying the message of a
        // StaleDataException.
        assertEquals(new StaleDataException().getMessage(), e.getMessage());
        // the last attempt compared before its own change and that of the 100th pass
        IChangeHistorySyncReport data = e.getData();
        // The incoming list holds every commit except the last two.
        assertEquals(ids(made.subList(0, made.size() - 2)), ids(data.incomingChangeSetsAfterBasis()));
    }

    @Test
    public void theFacadeRefusesFlagsThatWorkspaceComparisonFlagsDoesNotKnowAndAMissingFilter() {
        // An unknown flag value, 2, and a null filter each come back as a TeamRepositoryException
        // caused by an IllegalArgumentException.
        TeamRepositoryException flags = assertThrows(TeamRepositoryException.class,
                () -> w.service.compareWorkspaces(w.a, w.b, null, new IComponentHandle[0], 2, null));
        assertTrue(flags.getCause() instanceof IllegalArgumentException);
        TeamRepositoryException filter = assertThrows(TeamRepositoryException.class,
                () -> w.service.compareWorkspaces(w.a, w.b, null, null, WorkspaceComparisonFlags.NONE, null));
        assertTrue(filter.getCause() instanceof IllegalArgumentException);
    }
}
