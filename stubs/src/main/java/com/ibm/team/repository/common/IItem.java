// Stand-in for the host: a full item state.
package com.ibm.team.repository.common;

import java.util.Date;

public interface IItem extends IItemHandle {

    String ITEM_ID_PROPERTY = "itemId"; //$NON-NLS-1$

    /** A handle on exactly this state. */
    IItemHandle getStateHandle();

    /** A mutable copy of this state. */
    IItem getWorkingCopy();

    UUID getContextId();

    void setContextId(UUID contextId);

    Date modified();
}
