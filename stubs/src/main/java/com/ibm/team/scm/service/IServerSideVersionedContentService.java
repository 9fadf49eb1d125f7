// Stand-in for the host: stores and reads content bytes by content hash.
package com.ibm.team.scm.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IVersionableHandle;

public interface IServerSideVersionedContentService {

    /**
     * Reads in to its end and stores the bytes under hash. length is -1 when unknown; the hint may
     * be null. properties are the content properties the metadata provider writes. An IOException
     * from in reaches the caller.
     */
    void storeContent(ContentHash hash, long length, ContentHash predecessorHint, InputStream in, byte[] properties)
            throws TeamRepositoryException, IOException;

    /** Writes the stored bytes of the content that owner holds to out, then closes out; no access check. */
    void fetchContentTrusted(IVersionableHandle owner, ContentHash hash, OutputStream out)
            throws TeamRepositoryException;
}
