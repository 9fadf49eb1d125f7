/*
 * Serves the stored bytes of one file version over HTTP GET. perform_GET reads the workspace and
 * component ids from the URI. It takes either a path or a file item id (with an optional state id)
 * from the query string and asks the SCM REST service for the matching versionable. For a file, it
 * sets content type, encoding, length and an attachment disposition before the content service
 * writes the body, since writing the body commits the response headers. Repository failures become
 * 400 responses.
 */
package com.ibm.team.filesystem.service.internal.rest;

import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.service.internal.Messages;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.scm.common.internal.rest.IScmRestService;
import com.ibm.team.scm.common.internal.rest.dto.VersionableDTO;
import com.ibm.team.scm.service.IServerSideVersionedContentService;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.Path;

public class FilesystemContentService extends TeamRawService implements IFilesystemContentService {
	private static final String CONTENT_LENGTH = "Content-Length";
	private static final String CONTENT_DISPOSITION = "Content-Disposition";
	private static final String ATTACHMENT_CONTENT_DISPOSITION = "attachment";
	
	/**
	 * Static and read on every request, so changing it affects all requests. When false, no
	 * Content-Type is taken from the file item.
	 */
	public static boolean INCLUDE_CONTENT_TYPE = true;
	
	@Override
	public void perform_GET(String uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		IScmRestService.ParmsGetVersionable parms = new IScmRestService.ParmsGetVersionable();
		// A URI such as "ws1/comp1/readme.txt" gives three segments. Only the first two are read,
		// so a trailing file name is accepted but ignored.
		Path uriPath = new Path(uri);
		if (uriPath.segmentCount() < 2) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "missing path of the form: {workspaceItemId}/{componentItemId}[/{fileName}]");
			return;
		}
		parms.workspaceItemId = uriPath.segment(0);
		parms.componentItemId = uriPath.segment(1);
		// TODO: fix the request "path" parameter to be an additional segment instead?!
		String path = request.getParameter("path");
		String itemId = request.getParameter("itemId"); 
		String stateId = request.getParameter("stateId"); 
		// When both are given, path wins and itemId and stateId are ignored.
		if (path == null && itemId == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "missing query arg: path={path} or itemId={fileItemId}");
			return;
		}
		if (path != null) {
			parms.path = path;
		} else {
			// The oid takes the form "<namespace>.<type>/<itemId>", and becomes
			// "<namespace>.<type>/<itemId>/<stateId>" when a state id is present.
			parms.oid = new StringBuilder(getTypeName(IFileItem.ITEM_TYPE)).append("/").append(itemId).toString();
			if (stateId != null) {
				parms.oid = new StringBuilder(parms.oid).append("/").append(stateId).toString();
			}
		}
		try {
			VersionableDTO dto = getScmRestService().getVersionable(parms);
			// A path can resolve to a folder or another versionable. Those are answered with 500
			// and their type name instead of streamed.
			if (!(dto.getVersionable() instanceof IFileItem)) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, NLS.bind(
						Messages.getString("FilesystemContentService.0"), getTypeName(dto.getVersionable().getItemType())));
				return;
			}
			IFileContent content = ((IFileItem)dto.getVersionable()).getContent();
			
			if (INCLUDE_CONTENT_TYPE) {
				response.setContentType(((IFileItem)dto.getVersionable()).getContentType());
			}
			response.setCharacterEncoding(content.getCharacterEncoding());
			// send the length both ways consistently
			long len = content.getRawLength();
			response.setContentLength((int)len);
			response.setHeader(CONTENT_LENGTH, Long.toString(len));
			
			StringBuilder disposition = new StringBuilder(ATTACHMENT_CONTENT_DISPOSITION);
			// include proper filename with encoding
			disposition.append("; filename*=utf-8''");
			// URLEncoder form-encodes, so "my file.txt" becomes "my+file.txt" and then
			// "my%20file.txt", giving "attachment; filename*=utf-8''my%20file.txt". A literal '+'
			// in the name is encoded as %2B first, so the later replace leaves it alone.
			String name = URLEncoder.encode(dto.getVersionable().getName(), "UTF-8");
			// replace plus with %20 to match browser encoding
			name = name.replace("+", "%20");
			disposition.append(name);
			response.setHeader(CONTENT_DISPOSITION, disposition.toString());
			
			// The content hash picks the exact stored bytes, which are written straight into the
			// response stream after all headers are set.
			getContentService().fetchContentTrusted(dto.getVersionable(), content.getHash(), response.getOutputStream());
		} catch (TeamRepositoryException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.toString());
		}
	}

	
	/**
	 * Produces "<namespaceURI>.<name>". String.valueOf turns a null namespace into the text "null"
	 * rather than failing.
	 */
	private String getTypeName(IItemType type) {
		return new StringBuilder(String.valueOf(type.getNamespaceURI())).append(".").append(type.getName()).toString();
	}

	private IScmRestService getScmRestService() {
		return getService(IScmRestService.class);
	}

	/**
	 * Services are looked up on each call rather than held in fields.
	 */
	private IServerSideVersionedContentService getContentService() {
		return getService(IServerSideVersionedContentService.class);
	}


}
