// Stand-in for the host: a change with the paths of its item before and after it.
package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.filesystem.common.IChangeSummary;
import com.ibm.team.scm.common.dto.INameItemPair;

public class ChangeSynopsis extends BasicChange implements IChangeSummary {

    public ChangeSynopsis() {
        this(FilesystemDTOPackage.eINSTANCE.getChangeSynopsis());
    }

    protected ChangeSynopsis(EClass eClass) {
        super(eClass);
    }

    /** The item's path before the change, root side first, ending with the item (live list). */
    public List<INameItemPair> getSourceParentPath() {
        return list("sourceParentPath"); //$NON-NLS-1$
    }

    /** The item's path after the change, root side first, ending with the item (live list). */
    public List<INameItemPair> getDestinationParentPath() {
        return list("destinationParentPath"); //$NON-NLS-1$
    }

    /** The names of the path after the change, or before it when there is none (a delete, modify or no-op); nameless segments (the root) are left out. */
    public String[] getPathHint() {
        List<INameItemPair> path = getDestinationParentPath();
        if (path.isEmpty())
            path = getSourceParentPath();
        List<String> names = new ArrayList<String>(path.size());
        for (INameItemPair pair : path) {
            String name = pair.getName();
            if (name != null && !name.isEmpty())
                names.add(name);
        }
        return names.toArray(new String[names.size()]);
    }
}
