// Stand-in for the host: a data object that lives inside an item.
package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.EObject;

import com.ibm.team.repository.common.UUID;

public interface Helper extends EObject {

    UUID getInternalId();
}
