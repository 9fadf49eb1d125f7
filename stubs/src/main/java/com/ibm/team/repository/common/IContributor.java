// Stand-in for the host: a contributor (a user).
package com.ibm.team.repository.common;

public interface IContributor extends IItem, IContributorHandle {

    String getName();
}
