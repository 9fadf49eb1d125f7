// Stand-in for the host: fetches versionable states.
package com.ibm.team.scm.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;

public interface IScmItemService {

    /** Asks for every property of the fetched states (as does a null properties array). */
    String[] COMPLETE = null;

    /** The full state; a missing state throws (VersionedContentNotFound when it does not exist). */
    IVersionable fetchState(IVersionableHandle state, String[] properties) throws TeamRepositoryException;

    /** The full states, in order; null entries for states that could not be fetched. */
    IVersionable[] fetchStates(IVersionableHandle[] states, String[] properties) throws TeamRepositoryException;
}
