// Stand-in for the host: the SCM REST service.
package com.ibm.team.scm.common.internal.rest;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.internal.rest.dto.ChangeSetDTO;
import com.ibm.team.scm.common.internal.rest.dto.VersionableDTO;

public interface IScmRestService {

    /** The change set's DTO; its change list is mutable. */
    ChangeSetDTO getChangeSet(ParmsGetChangeSet parms) throws TeamRepositoryException;

    /** The versionable that path or oid names in the workspace's component, with its full state. */
    VersionableDTO getVersionable(ParmsGetVersionable parms) throws TeamRepositoryException;

    class ParmsGetChangeSet {
        public String workspaceItemId;
        public String changeSetItemId;
    }

    class ParmsGetVersionable {
        public String workspaceItemId;
        public String componentItemId;
        /** A path from the component's root, such as "/folder/file.txt". */
        public String path;
        /** "namespaceURI.TypeName/itemId[/stateId]". */
        public String oid;

        public ParmsGetVersionable() {
        }
    }
}
