/*
 * Checks filesystem versionables against property rules. validateItems walks the array in order
 * and throws a PropertyConstraintException at the first failure: either a file item whose own
 * validate status is not OK, with getErrorMessage flattening that status tree into the message, or
 * a folder that carries any properties. Versionables of other types, and null elements, pass
 * unchecked. produceNewMergeDetails adds no merge details.
 */
package com.ibm.team.filesystem.service.internal;

import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.validation.PropertyConstraintException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.service.internal.IVersionablePropertyParticipant;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

public class FilesystemPropertyValidatorService extends AbstractService implements
		IVersionablePropertyParticipant {
	
	private static String LINE_SEPARATOR = System.getProperty("line.separator");

	public void validateItems(IVersionable[] versionables)
			throws PropertyConstraintException {
		for (IVersionable versionable : versionables) {
			if(versionable instanceof IFileItem) {
				IFileItem fileItem = (IFileItem) versionable;
				
				IStatus errorReasons = fileItem.validate();
				if(!errorReasons.isOK()) {
					String errorMessage = "";
					errorMessage = getErrorMessage(errorMessage, errorReasons);
					throw new PropertyConstraintException(errorMessage);
				}
			} else if (versionable instanceof IFolder) {
				Versionable v = (Versionable) versionable;
				// A single property is enough to fail a folder, and the bound message names the
				// folder.
				if(v.getProperties().size() != 0) { //TODO: add variability for this?
					throw new PropertyConstraintException(NLS.bind(Messages.getString("FilesystemPropertyValidatorService_0"), versionable.getName()));
				}
			}
		}
	}
	
	/**
	 * Builds the text depth first: each status adds its message and a line separator, and each
	 * multi-status level indents its children four more spaces. A multi-status "A" with children
	 * "B" and "C" gives "A", then "    B", then "    C", each on its own line.
	 */
	private String getErrorMessage(String prefix, IStatus errorReason) {
		String errorMessage;
		errorMessage = prefix + errorReason.getMessage() + LINE_SEPARATOR;
		if(errorReason.isMultiStatus()) {
			String newPrefix = prefix + "    ";
			for(IStatus child : errorReason.getChildren()) {
				errorMessage = errorMessage + getErrorMessage(newPrefix, child);
			}
		}
		
		return errorMessage;
	}

	public List<String> produceNewMergeDetails(IWorkspaceHandle workspaceHandle,
			IItemConflictReport previousState, IItemConflictReport newState) {
		// we will not add any additional new merge details to what the
		// default version control would add, so just return
		// an empty list
		return Collections.emptyList();
	}
}
