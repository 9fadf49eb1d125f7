// Stand-in for the host: stores content whose hash and size are known before the bytes arrive.
package com.ibm.team.scm.service.internal.content;

import java.io.IOException;
import java.io.InputStream;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.ContentHash;

public interface IScmInternalServerSideContentService {

    /** Reads in to its end (without closing it) and stores the bytes under hash; the hint may be null. */
    void storeContentInTransaction(ContentHash hash, long size, ContentHash predecessorHint, InputStream in)
            throws TeamRepositoryException, IOException;
}
