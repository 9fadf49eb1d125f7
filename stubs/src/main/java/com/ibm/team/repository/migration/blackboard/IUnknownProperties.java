// Stand-in for the host: the properties of an imported old-model item that the new model does not map.
package com.ibm.team.repository.migration.blackboard;

import java.sql.Timestamp;

public interface IUnknownProperties {

    /** The unmapped helper (a data object such as a Content) of that name, or null. */
    Object getReferencedHelper(String name);

    /** The unmapped timestamp property of that name, or null. */
    Timestamp getTimestamp(String name);
}
