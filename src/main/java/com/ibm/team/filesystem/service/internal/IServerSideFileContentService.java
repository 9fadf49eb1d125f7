package com.ibm.team.filesystem.service.internal;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.ContentHash;

import java.io.InputStream;

/**
 * The server side of the file content service: stores file content from Java code, with the
 * same checks as an upload over HTTP.
 */
public interface IServerSideFileContentService {

	/**
	 * Stores the bytes of <code>in</code> under <code>hash</code>, after checking them against
	 * the given length, encoding, line delimiter and delimiter count.
	 */
	void storeContent(ContentHash hash, long length, ContentHash predecessorHintHash,
			String characterEncoding, FileLineDelimiter lineDelimiter, long lineDelimiterCount, InputStream in)
			throws TeamRepositoryException;

	void storeContent();
}
