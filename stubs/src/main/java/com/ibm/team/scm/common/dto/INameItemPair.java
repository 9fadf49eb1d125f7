// Stand-in for the host: one segment of a path: a name and the item of that name.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IVersionableHandle;

public interface INameItemPair {

    String getName();

    IVersionableHandle getItem();
}
