/*
 * Checks delivered files for a required piece of text and reports every matching file that lacks
 * it as one aggregate problem. run reads the file pattern, required text and insert text from the
 * configuration and clears the list of missing files. It then lets the base advisor walk the
 * delivered change sets, which calls getProblem for each added or modified file. getProblem only
 * queues offending files in that list, and afterwards run builds a single problem whose data lists
 * them. This state lives in instance fields shared by run, getProblem and appendToProblemData, so
 * run is synchronized.
 */
package com.ibm.team.filesystem.service.internal.process;

import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.service.internal.Messages;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorInfo;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.service.IServerSideVersionedContentService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RequiredContentAdvisor extends AbstractVersionableAdvisor {
	
	private static final String TAG_REQUIRED_TEXT = "requiredText"; //$NON-NLS-1$
	private static final String TAG_INSERT_TEXT = "insertText"; //$NON-NLS-1$
	private static final String ATTR_TEXT = "text"; //$NON-NLS-1$
	private static final String TAG_FILE_PATTERN = "filePattern"; //$NON-NLS-1$
	private static final String ATTR_PATTERN = "pattern"; //$NON-NLS-1$
	
	public static final String DATA_TAG_FILE = "file"; //$NON-NLS-1$
	public static final String DATA_ATTR_REQUIRED_CONTENT = "requiredContent"; //$NON-NLS-1$
	public static final String DATA_ATTR_INSERT_TEXT = "insertText"; //$NON-NLS-1$
	
	public static final String ID_REQUIRED_CONTENT_PROBLEM = "com.ibm.team.process.internal.definitions.requiredContentProblem"; //$NON-NLS-1$
	
	public static final String ID_REQUIRED_CONTENT = "com.ibm.team.process.definitions.server.requiredContent"; //$NON-NLS-1$
	
	/**
	 * Keeps the workspace, component and file of one offending file until appendToProblemData
	 * writes them as a file element.
	 */
	private class FileDescriptor {
		private final IWorkspaceHandle workspace;
		private final IComponentHandle component;
		private final IFileItem file;
		FileDescriptor(IWorkspaceHandle workspace, IComponentHandle component, IFileItem file) {
			this.workspace = workspace;
			this.component = component;
			this.file = file;
		}
	}
	
	
	private List<FileDescriptor> fFilesMissingContent;	// Files in the delivery missing the required content
	private String fFilePattern;			// Regular expression specifying which files to check
	private String fRequiredText;			// Text that needs to be in matching files
	private String fInsertText;				// Text to insert in matching files when they are missing requiredText

	
	/* (non-Javadoc)
	 * @see com.ibm.team.process.common.advice.runtime.IOperationAdvisor#run(com.ibm.team.process.common.advice.AdvisableOperation, com.ibm.team.process.common.IProcessConfigurationElement, com.ibm.team.process.common.advice.IAdvisorInfoCollector, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public synchronized void run(AdvisableOperation operation, IProcessConfigurationElement advisorConfiguration, IAdvisorInfoCollector collector, IProgressMonitor monitor) throws TeamRepositoryException {
		// Each field is set only when its element is present, so a missing element leaves it
		// null. A repeated element overwrites it, and the last one wins.
		fFilePattern = fRequiredText = fInsertText = null;
		IProcessConfigurationElement[] children = advisorConfiguration.getChildren();
		for (int i=0; i<children.length; i++) {
			IProcessConfigurationElement child = children[i];
			String elementName = child.getName();
			if (elementName.equals(TAG_FILE_PATTERN)) {
				fFilePattern = child.getAttribute(ATTR_PATTERN);
			} else if (elementName.equals(TAG_REQUIRED_TEXT)) {
				fRequiredText = child.getAttribute(ATTR_TEXT);
			} else if (elementName.equals(TAG_INSERT_TEXT)) {
				fInsertText = child.getAttribute(ATTR_TEXT);
			}
		}
		// Recreated on every run, because getProblem appends to it during super.run; otherwise
		// files from an earlier delivery would be reported again.
		fFilesMissingContent = new ArrayList<FileDescriptor>();
		
		// The base run skips non-deliver operations and turns a repository exception into an
		// exception info, so the list may stay empty.
		super.run(operation, advisorConfiguration, collector, monitor);

		if (fFilesMissingContent.size() > 0) {
			// Create an aggregate problem for all the required content missing problems
			IAdvisorInfo problem = collector.createProblemInfo(Messages.getString("RequiredContentAdvisor.10"), Messages.getString("RequiredContentAdvisor.11"), ID_REQUIRED_CONTENT_PROBLEM); //$NON-NLS-1$ //$NON-NLS-2$
			Exception dataException = null;
			try {
				// The null arguments leave the root element without workspace, component and file
				// attributes; appendToProblemData writes those per file instead.
				setProblemData(problem, null, null, null);
			} catch (ParserConfigurationException e) {
				dataException = e;
			} catch (TransformerException e) {
				dataException = e;
			} catch (IOException e) {
				dataException = e;
			}
			// The problem is added even when building its data failed, and a warning-level info
			// carrying the exception follows it.
			collector.addInfo(problem);
			if (dataException != null) {
				IReportInfo exceptionInfo = collector.createExceptionInfo(Messages.getString("RequiredContentAdvisor.12"), dataException); //$NON-NLS-1$
				exceptionInfo.setSeverity(IStatus.WARNING);
				collector.addInfo(exceptionInfo);
			}
		}
		
	}
	

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.service.internal.process.AbstractVersionableAdvisor#getProblem(com.ibm.team.scm.common.IWorkspaceHandle, com.ibm.team.scm.common.IComponentHandle, com.ibm.team.filesystem.common.IFileItem, com.ibm.team.scm.service.IServerSideVersionedContentService, com.ibm.team.process.common.advice.IAdvisorInfoCollector)
	 */
	protected IReportInfo getProblem(IWorkspaceHandle sourceWorkspace,
			IComponentHandle component, IFileItem file,
			IServerSideVersionedContentService contentService,
			IAdvisorInfoCollector collector) {
		// Nothing is checked unless both pattern and required text are configured. String.matches
		// needs the whole name to match, so .*\.txt accepts notes.txt but txt does not.
		if (fRequiredText != null && fFilePattern != null) {
			if (file.getName().matches(fFilePattern)) {
				try {
					// A file that lacks the text is only queued, and returning null keeps the base
					// advisor from adding a per-file info for it.
					if (!contentContains(file, file.getContent(), contentService, fRequiredText)) {
						// Add the file to the list for reporting later
						fFilesMissingContent.add(new FileDescriptor(sourceWorkspace, component, file));
					}
				} catch (TeamRepositoryException e) {
					// A failed content fetch becomes this file's exception info, which the base
					// advisor adds, and the file is not queued.
					return collector.createExceptionInfo(Messages.getString("RequiredContentAdvisor.13"), e); //$NON-NLS-1$
				}
			}
		}
		return null;
	}
	

	/**
	 * Decodes the whole content in memory with the content's own character encoding and searches
	 * it for requiredText. An empty required text counts as present.
	 */
	private boolean contentContains(IFileItemHandle file, IFileContent content, IServerSideVersionedContentService contentService, String requiredText) throws TeamRepositoryException {
		if (requiredText.length() == 0) {
			return true;
		}
		
		// Fetch the content
		ByteArrayOutputStream outputStream = null;
		try {
			outputStream = new ByteArrayOutputStream();
			contentService.fetchContentTrusted(file, content.getHash(), outputStream);
			
			// Scan the characters of the file for the required text
			char[] chars = outputStream.toString(content.getCharacterEncoding()).toCharArray();
			// Number of leading characters of requiredText matched by the characters just scanned.
			int requiredIndex = 0;
			for (int i=0; i < chars.length; i++) {
				char ch = chars[i];
				// Trace for aab in aaab: positions 0 and 1 match, the a at 2 fails against b, and
				// i drops to 0. The loop then resumes at 1, where a, a and b match and the count
				// reaches 3.
				if (ch == requiredText.charAt(requiredIndex)) {
					requiredIndex++;
				} else {
					// Restart the match one character after the start of the partial match
					i -= requiredIndex;
					requiredIndex = 0;
				}
				// Tested after each step so the method returns at the first full match; reaching
				// the end without one falls through to false.
				if (requiredIndex == requiredText.length()) {
					return true; // Required text found
				}
			}
		} catch (UnsupportedEncodingException e) {
			// Content in an unsupported encoding is not checked
			return true;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					// Just ignore
				}
			}
		}
		return false;
	}


	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.service.internal.process.AbstractVersionableAdvisor#appendToProblemData(org.w3c.dom.Element, java.lang.Object, org.w3c.dom.Document)
	 */
	protected void appendToProblemData(Element dataElement, Object custom, Document doc) {
		// The texts go on the root element once, and each queued file becomes a child element in
		// the order getProblem found it.
		dataElement.setAttribute(DATA_ATTR_REQUIRED_CONTENT, fRequiredText);
		dataElement.setAttribute(DATA_ATTR_INSERT_TEXT, fInsertText);
		for (FileDescriptor fileDescriptor : fFilesMissingContent) {
			Element fileElement = doc.createElement(DATA_TAG_FILE);
			fileElement.setAttribute(DATA_ATTR_WORKSPACE_ITEMID, fileDescriptor.workspace.getItemId().getUuidValue());
			fileElement.setAttribute(DATA_ATTR_COMPONENT_ITEMID, fileDescriptor.component.getItemId().getUuidValue());
			fileElement.setAttribute(DATA_ATTR_FILE_ITEMID, fileDescriptor.file.getItemId().getUuidValue());
			fileElement.setAttribute(DATA_ATTR_FILE_NAME, fileDescriptor.file.getName());
			dataElement.appendChild(fileElement);
		}
	}
	
}
