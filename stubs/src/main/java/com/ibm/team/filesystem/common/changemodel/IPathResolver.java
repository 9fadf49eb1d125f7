// Stand-in for the host: finds where a folder sits in a configuration (a workspace's, for instance).
package com.ibm.team.filesystem.common.changemodel;

import java.util.List;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.internal.util.ItemId;

public interface IPathResolver {

    /**
     * The names of the folders from the component's root folder (excluded) down to the given
     * folder (included): empty for the root folder itself, null when the folder is not in the
     * configuration.
     */
    List<String> getFolderPath(ItemId<IComponent> component, UUID folderItemId) throws TeamRepositoryException;
}
