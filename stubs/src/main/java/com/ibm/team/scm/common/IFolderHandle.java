// Stand-in for the host: a handle on a folder.
package com.ibm.team.scm.common;

public interface IFolderHandle extends IVersionableHandle {
}
