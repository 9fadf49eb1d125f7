// Stand-in for the host: one name of a versionable path, and the path an item's own state gives.
package com.ibm.team.filesystem.common.changemodel;

import java.util.Collections;

import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.ItemId;

public final class VersionablePathSegment {

    private final String name;

    VersionablePathSegment(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    /**
     * The path that the state alone tells: its name below its parent folder, whose own path is
     * still to be resolved. A state with no parent is a component's root folder: the empty path.
     */
    public static VersionablePath pathFor(IVersionable item) {
        IFolderHandle parent = item.getParent();
        if (parent == null) {
            return VersionablePath.ROOT;
        }
        return new VersionablePath(ItemId.create(parent),
                Collections.singletonList(new VersionablePathSegment(item.getName())));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VersionablePathSegment && ((VersionablePathSegment) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
