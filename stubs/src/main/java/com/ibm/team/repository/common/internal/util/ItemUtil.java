// Stand-in for the host: item utilities.
package com.ibm.team.repository.common.internal.util;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.team.repository.common.UUID;

public final class ItemUtil {

    /** The state id of a deleted state. */
    public static final UUID DELETED_UUID = UUID.valueOf("_deletedState"); //$NON-NLS-1$

    private ItemUtil() {
    }

    /** Whether the feature is stored with the item (and so may be set and copied). */
    public static boolean isPersistent(EClass eClass, EStructuralFeature feature) {
        return !feature.isTransient() && !feature.isDerived() && feature.isChangeable();
    }
}
