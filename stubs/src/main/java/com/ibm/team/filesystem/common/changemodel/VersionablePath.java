// Stand-in for the host: the path of a file or folder within its component, fully resolved or relative to an unresolved folder.
package com.ibm.team.filesystem.common.changemodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.ItemId;

/**
 * Names below a starting folder: the component's root folder when the path is resolved, otherwise
 * a folder whose path is not known (yet). The text is the names joined with "/" ("dir/sub/file.txt");
 * the root folder is "/"; a path below an unknown folder starts with {@value #UNKNOWN}.
 */
public final class VersionablePath {

    static final String UNKNOWN = "<unknown>"; //$NON-NLS-1$

    static final VersionablePath ROOT = new VersionablePath(null, Collections.<VersionablePathSegment>emptyList());

    /** A path nothing is known of. */
    static final VersionablePath UNKNOWN_PATH = new VersionablePath(null, null);

    /** Null when the segments start at the component's root folder. */
    private final ItemId<IVersionable> parent;
    /** Null only for {@link #UNKNOWN_PATH}. */
    private final List<VersionablePathSegment> segments;

    VersionablePath(ItemId<IVersionable> parent, List<VersionablePathSegment> segments) {
        this.parent = parent;
        this.segments = segments == null ? null : Collections.unmodifiableList(new ArrayList<VersionablePathSegment>(segments));
    }

    /** The folder the segments hang from, when it still has to be resolved; null otherwise. */
    ItemId<IVersionable> getUnresolvedParent() {
        return parent;
    }

    List<VersionablePathSegment> getSegments() {
        return segments;
    }

    /** This path below the folder whose resolved names are given (null: the folder is unknown). */
    VersionablePath resolveAgainst(List<String> parentNames) {
        if (parentNames == null || segments == null) {
            return this;
        }
        List<VersionablePathSegment> all = new ArrayList<VersionablePathSegment>();
        for (String name : parentNames) {
            all.add(new VersionablePathSegment(name));
        }
        all.addAll(segments);
        return new VersionablePath(null, all);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VersionablePath)) {
            return false;
        }
        VersionablePath other = (VersionablePath) o;
        return Objects.equals(parent, other.parent) && Objects.equals(segments, other.segments);
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(parent) + Objects.hashCode(segments);
    }

    @Override
    public String toString() {
        if (segments == null) {
            return UNKNOWN;
        }
        StringBuilder sb = new StringBuilder();
        if (parent != null) {
            sb.append(UNKNOWN);
        }
        for (VersionablePathSegment segment : segments) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(segment.getName());
        }
        return sb.length() == 0 ? "/" : sb.toString(); //$NON-NLS-1$
    }
}
