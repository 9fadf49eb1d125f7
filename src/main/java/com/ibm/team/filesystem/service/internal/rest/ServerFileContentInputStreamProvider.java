/*
 * Holds a file item and its content record, and fetches their bytes only when a stream is
 * requested. Each call to getInputStream fetches again through the content service.
 */
package com.ibm.team.filesystem.service.internal.rest;

import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.changemodel.IFileContentProvider;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.service.IServerSideVersionedContentService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Opens the content of a file state when it is asked for, through the versioned content service.
 */
public class ServerFileContentInputStreamProvider implements IFileContentProvider {

	private final IServerSideVersionedContentService contentService;
	private final IFileItem item;
	private final IFileContent content;

	public ServerFileContentInputStreamProvider(IServerSideVersionedContentService contentService, IFileItem item,
			IFileContent content) {
		this.contentService = contentService;
		this.item = item;
		this.content = content;
	}

	/**
	 * The whole content is read into memory before the stream is returned. Fetch failures
	 * therefore surface here, not in the constructor.
	 */
	public InputStream getInputStream() throws TeamRepositoryException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		contentService.fetchContentTrusted(item, content.getHash(), out);
		return new ByteArrayInputStream(out.toByteArray());
	}
}
