package com.ibm.team.filesystem.service.internal.operations;

import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.service.internal.Messages;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.service.IScmItemService;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * For each line of a file state, the change set in the history of a baseline or of a workspace
 * component that last brought that line in. The file's states are walked back through the change
 * sets that changed it, and each state's lines are matched with the lines of the state before it.
 */
public class BlameOperation {

    private IBaselineHandle baseline;
    private IWorkspaceHandle workspace;
    private IComponentHandle component;
    private ServiceHelper services;

    public BlameOperation(IBaselineHandle baseline, ServiceHelper services) {
        this.baseline = baseline;
        this.services = services;
    }

    public BlameOperation(IWorkspaceHandle workspace, IComponentHandle component, ServiceHelper services) {
        this.workspace = workspace;
        this.component = component;
        this.services = services;
    }

    /**
     * The file's state is the handle's state; without one, the file's state after the given change
     * set; without a change set, its current state in the baseline or workspace.
     */
    public IChangeSetHandle[] getBlame(IFileItemHandle file, IChangeSetHandle changeSet,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        ConfigurationHandle config = baseline != null
                ? services.getScmFsService().retrieveConfigHandleFromBaseline(baseline)
                : services.getScmFsService().retrieveConfigHandleFromWorkspace(workspace, component);

        // the change set that made each state of the file, and the state it started from
        Map<UUID, IChangeSet> madeBy = new HashMap<UUID, IChangeSet>();
        Map<UUID, IVersionableHandle> before = new HashMap<UUID, IVersionableHandle>();
        IItemHandle[] history = services.getScmFsService().retrieveHistoryOfItemFromConfig(config, file);
        IItem[] changeSets = services.getRepoItemService().fetchItems(history, IRepositoryItemService.COMPLETE);
        UUID state = file.hasStateId() ? file.getStateId() : null;
        for (IItem item : changeSets) {
            IChangeSet cs = (IChangeSet) item;
            for (IChange change : cs.changes()) {
                if (change.item().sameItemId(file) && change.afterState() != null) {
                    madeBy.put(change.afterState().getStateId(), cs);
                    before.put(change.afterState().getStateId(), change.beforeState());
                    if (state == null && changeSet != null && cs.sameItemId(changeSet)) {
                        state = change.afterState().getStateId();
                    }
                }
            }
        }
        // a given change set that made no state of the file, or a given state that no change set in the history made
        if (file.hasStateId() ? !madeBy.containsKey(state) : changeSet != null && state == null) {
            throw new TeamRepositoryException(Messages.getString("BlameOperation.0")); //$NON-NLS-1$
        }
        if (state == null) {
            IVersionable current = services.getScmFsService().retrieveItemsFromConfig(config,
                    new IVersionableHandle[] { file }, IScmItemService.COMPLETE, null)[0];
            if (current == null || ItemUtil.DELETED_UUID.equals(current.getStateId())) {
                throw new TeamRepositoryException(Messages.getString("FilesystemServiceInternal.0")); //$NON-NLS-1$
            }
            state = current.getStateId();
        }

        // the states from the oldest known one to the one asked for
        List<UUID> states = new ArrayList<UUID>();
        for (UUID s = state; s != null && !states.contains(s); s = before.get(s) == null ? null : before.get(s).getStateId()) {
            services.checkCancelled(monitor);
            states.add(0, s);
        }

        List<String> lines = new ArrayList<String>();
        List<IChangeSetHandle> blame = new ArrayList<IChangeSetHandle>();
        for (UUID s : states) {
            List<String> next = readLines((IFileItemHandle) file.getItemType().createItemHandle(file.getItemId(), s));
            IChangeSetHandle author = madeBy.get(s) == null ? null : (IChangeSetHandle) madeBy.get(s).getStateHandle();
            blame = match(lines, blame, next, author);
            lines = next;
        }
        return blame.toArray(new IChangeSetHandle[blame.size()]);
    }

    private List<String> readLines(IFileItemHandle state) throws TeamRepositoryException {
        IFileItem item = (IFileItem) services.getScmItemService().fetchState(state, IScmItemService.COMPLETE);
        IFileContent content = item.getContent();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        services.getContentService().fetchContentTrusted(item, content.getHash(), bytes);
        String text;
        try {
            text = content.getCharacterEncoding() == null ? bytes.toString("ISO-8859-1") //$NON-NLS-1$
                    : bytes.toString(content.getCharacterEncoding());
        } catch (UnsupportedEncodingException e) {
            throw new TeamRepositoryException(e);
        }
        List<String> lines = new ArrayList<String>(Arrays.asList(text.split("\r\n|\r|\n", -1))); //$NON-NLS-1$
        // the delimiter that ends the last line starts no line of its own
        if (lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        return lines;
    }

    /**
     * The lines of the new state that match lines of the old one (a longest common subsequence)
     * keep their change set; the others get the change set that made the new state.
     */
    private static List<IChangeSetHandle> match(List<String> oldLines, List<IChangeSetHandle> oldBlame,
            List<String> newLines, IChangeSetHandle author) {
        int n = oldLines.size();
        int m = newLines.size();
        int[][] common = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                common[i][j] = oldLines.get(i).equals(newLines.get(j)) ? common[i + 1][j + 1] + 1
                        : Math.max(common[i + 1][j], common[i][j + 1]);
            }
        }
        List<IChangeSetHandle> result = new ArrayList<IChangeSetHandle>();
        int i = 0;
        for (int j = 0; j < m; j++) {
            while (i < n && common[i][j] == common[i + 1][j]) {
                i++;
            }
            if (i < n && oldLines.get(i).equals(newLines.get(j)) && common[i][j] == common[i + 1][j + 1] + 1) {
                result.add(oldBlame.get(i++));
            } else {
                result.add(author);
            }
        }
        return result;
    }
}
