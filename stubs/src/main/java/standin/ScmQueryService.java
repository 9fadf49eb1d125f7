// Stand-in for the host: the SCM query service, which finds the in-memory repository's workspaces page by page.
package standin;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ItemQueryResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceSearchCriteria;
import com.ibm.team.scm.service.IScmQueryService;

/** Finds workspaces by kind and modification time, oldest first; a page ends with its last item's time. */
public final class ScmQueryService implements IScmQueryService {

    private final Repository repository;

    public ScmQueryService(Repository repository) {
        this.repository = repository;
    }

    public ItemQueryResult findWorkspaces(IWorkspaceSearchCriteria criteria, int maxResults, IRepositoryProgressMonitor monitor) {
        WorkspaceSearchCriteria c = (WorkspaceSearchCriteria) criteria;
        List<Workspace> matches = new ArrayList<>();
        // the repository holds no streams: only kind bit 1 (workspaces) finds anything
        if ((c.getKind() & 1) != 0)
            for (Workspace w : repository.workspaces())
                if (c.getModifiedAfterOptional() == null || w.modified().getTime() > c.getModifiedAfterOptional().getTime())
                    matches.add(w);
        matches.sort(Comparator.comparing(Workspace::modified));
        List<IItemHandle> page = new ArrayList<>();
        for (Workspace w : matches.subList(0, Math.min(maxResults, matches.size())))
            page.add(Workspace.ITEM_TYPE.createItemHandle(w.getItemId(), null));
        Timestamp last = page.isEmpty() ? null : new Timestamp(matches.get(page.size() - 1).modified().getTime());
        return new ItemQueryResult(page, last);
    }
}
