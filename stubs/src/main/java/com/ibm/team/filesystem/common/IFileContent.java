// Stand-in for the host: the content of a file state: a hash of stored bytes and how to read them.
package com.ibm.team.filesystem.common;

import com.ibm.team.scm.common.ContentHash;

public interface IFileContent {

    ContentHash getHash();

    /** The encoding of a text file, null for a binary one. */
    String getCharacterEncoding();

    long getRawLength();

    FileLineDelimiter getLineDelimiter();

    long getLineDelimiterCount();

    boolean sameContent(IFileContent other);
}
