// Stand-in for the host: what one batch commit does to one change set.
package com.ibm.team.scm.common.internal.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;

public class CommitParameter implements ICommitParameter {

    private final IChangeSetHandle changeSet;
    private final List<IVersionableHandle> itemsToMarkAsMerge = new ArrayList<IVersionableHandle>();
    private final List<PredecessorInfo> predecessorInformation = new ArrayList<PredecessorInfo>();
    private final List<IFolderHandle> foldersToDeleteSubtree = new ArrayList<IFolderHandle>();
    private final List<IVersionableHandle> itemsToDelete = new ArrayList<IVersionableHandle>();
    private final List<IVersionableHandle> itemsToRevert = new ArrayList<IVersionableHandle>();
    private final List<IVersionable> itemsToSave = new ArrayList<IVersionable>();

    public CommitParameter(IChangeSetHandle changeSet) {
        this.changeSet = changeSet;
    }

    public IChangeSetHandle getChangeSet() {
        return changeSet;
    }

    public void addItemsToMarkAsMerge(Collection<? extends IVersionableHandle> items) {
        itemsToMarkAsMerge.addAll(items);
    }

    public List<IVersionableHandle> getItemsToMarkAsMerge() {
        return itemsToMarkAsMerge;
    }

    public void addPredecessorInformation(Collection<? extends PredecessorInfo> predecessors) {
        predecessorInformation.addAll(predecessors);
    }

    public List<PredecessorInfo> getPredecessorInformation() {
        return predecessorInformation;
    }

    public void addFoldersToDeleteSubtree(Collection<? extends IFolderHandle> folders) {
        foldersToDeleteSubtree.addAll(folders);
    }

    public List<IFolderHandle> getFoldersToDeleteSubtree() {
        return foldersToDeleteSubtree;
    }

    public void addItemsToDelete(Collection<? extends IVersionableHandle> items) {
        itemsToDelete.addAll(items);
    }

    public List<IVersionableHandle> getItemsToDelete() {
        return itemsToDelete;
    }

    public void addItemsToRevert(Collection<? extends IVersionableHandle> states) {
        itemsToRevert.addAll(states);
    }

    public List<IVersionableHandle> getItemsToRevert() {
        return itemsToRevert;
    }

    public void addItemsToSave(Collection<? extends IVersionable> items) {
        itemsToSave.addAll(items);
    }

    public List<IVersionable> getItemsToSave() {
        return itemsToSave;
    }
}
