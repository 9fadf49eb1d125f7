// Stand-in for the host: a logical change of one file or folder, with the paths that locate it.
package com.ibm.team.filesystem.common;

public interface IChangeSummary {

    /** The name given to a path segment whose real name could not be found. */
    String UNKNOWN_PATH = "<unknown>"; //$NON-NLS-1$

    /** The names of the item's path, root side first, ending with the item's own name. */
    String[] getPathHint();
}
