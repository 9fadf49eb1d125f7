// Stand-in for the host: configuration utilities.
package com.ibm.team.scm.common.internal;

import java.util.Collection;
import java.util.LinkedHashSet;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;

public final class ConfigUtil {

    private ConfigUtil() {
    }

    /** The item ids of the handles, each once, in order. */
    public static Collection<UUID> getItemIds(Collection<? extends IItemHandle> handles) {
        Collection<UUID> ids = new LinkedHashSet<UUID>();
        for (IItemHandle handle : handles)
            ids.add(handle.getItemId());
        return ids;
    }
}
