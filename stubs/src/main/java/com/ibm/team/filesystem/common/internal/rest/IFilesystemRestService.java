// Stand-in for the host: the filesystem's REST service (change set details and blame).
package com.ibm.team.filesystem.common.internal.rest;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.internal.rest.IScmRestService;
import com.ibm.team.scm.common.internal.rest.dto.ChangeSetDTO;

public interface IFilesystemRestService {

    /** The change set with one entry per change: its paths and, for modified files, its diff. */
    ChangeSetDTO getChangeSet(IScmRestService.ParmsGetChangeSet parms) throws TeamRepositoryException;

    /** The item ids of the change sets that blame the file. */
    String[] getBlame(ParmsGetBlame parms) throws TeamRepositoryException;

    /** A file, and either a workspace with a component or a baseline. */
    class ParmsGetBlame {
        public String fileItemId;
        public String fileStateId;
        public String changeSetItemId;
        public String workspaceItemId;
        public String componentItemId;
        public String baselineItemId;
    }
}
