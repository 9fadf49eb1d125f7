// Stand-in for the host: a state of a folder.
package com.ibm.team.scm.common;

public interface IFolder extends IVersionable, IFolderHandle {
}
