// Stand-in for the host: describes a change set for links and labels.
package com.ibm.team.scm.common.links;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;

public final class ChangeSetLocationFactory {

    private ChangeSetLocationFactory() {
    }

    /**
     * For example: "Fix the parser" - Component A, Jane Doe, 2024-05-01 14:30. A missing comment
     * reads "<no comment>"; a missing component, author or date is left out.
     */
    public static String getDescription(IChangeSet changeSet, IComponent component, IContributor author) {
        String comment = changeSet.getComment();
        StringBuilder text = new StringBuilder();
        if (comment == null || comment.trim().isEmpty())
            text.append("<no comment>"); //$NON-NLS-1$
        else
            text.append('"').append(comment.trim()).append('"');
        String separator = " - "; //$NON-NLS-1$
        if (component != null && component.getName() != null) {
            text.append(separator).append(component.getName());
            separator = ", "; //$NON-NLS-1$
        }
        if (author != null && author.getName() != null) {
            text.append(separator).append(author.getName());
            separator = ", "; //$NON-NLS-1$
        }
        Date modified = changeSet.modified();
        if (modified != null)
            text.append(separator).append(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(modified)); //$NON-NLS-1$
        return text.toString();
    }
}
