// Stand-in for the host: gives the bytes of one file state's content when they are needed.
package com.ibm.team.filesystem.common.changemodel;

import java.io.IOException;
import java.io.InputStream;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IFileContentProvider {

    /** A new stream over the content's bytes; the caller closes it. */
    InputStream getInputStream() throws TeamRepositoryException, IOException;
}
