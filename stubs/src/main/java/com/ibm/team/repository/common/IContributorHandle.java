// Stand-in for the host: a handle on a contributor (a user).
package com.ibm.team.repository.common;

public interface IContributorHandle extends IItemHandle {
}
