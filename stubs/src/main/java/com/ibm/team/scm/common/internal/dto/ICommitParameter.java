// Stand-in for the host: what one batch commit does to one change set.
package com.ibm.team.scm.common.internal.dto;

import java.util.Collection;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;

/** Each add method may be called many times; the items accumulate. */
public interface ICommitParameter {

    Factory FACTORY = new Factory();

    /** Items whose current states are recorded as merged (their predecessors come from addPredecessorInformation). */
    void addItemsToMarkAsMerge(Collection<? extends IVersionableHandle> items);

    void addPredecessorInformation(Collection<? extends PredecessorInfo> predecessors);

    /** Folders deleted with everything below them. */
    void addFoldersToDeleteSubtree(Collection<? extends IFolderHandle> folders);

    void addItemsToDelete(Collection<? extends IVersionableHandle> items);

    /** Item states put back (injected) into the workspace as they are. */
    void addItemsToRevert(Collection<? extends IVersionableHandle> states);

    /** New states to save. */
    void addItemsToSave(Collection<? extends IVersionable> items);

    final class Factory {

        private Factory() {
        }

        /** An empty parameter for the change set (a CommitParameter). */
        public ICommitParameter create(IChangeSetHandle changeSet) {
            return new CommitParameter(changeSet);
        }
    }
}
