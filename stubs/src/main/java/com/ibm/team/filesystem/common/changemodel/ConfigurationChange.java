// Stand-in for the host: the changes (and merges) that take a configuration from one state to another, by item.
package com.ibm.team.filesystem.common.changemodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.SiloedItemId;

public class ConfigurationChange {

    private final Map<SiloedItemId<IVersionable>, List<FileChange>> changes = new LinkedHashMap<SiloedItemId<IVersionable>, List<FileChange>>();
    private final Map<SiloedItemId<IVersionable>, List<FileChange>> merges = new LinkedHashMap<SiloedItemId<IVersionable>, List<FileChange>>();

    public ConfigurationChange() {
    }

    /** Adds a change of its item; several changes of one item are kept in the order they were added. */
    public void addChange(FileChange change) {
        add(changes, change);
    }

    /** Adds a merge into its item: a change from a merged-in state. */
    public void addMerge(FileChange merge) {
        add(merges, merge);
    }

    private static void add(Map<SiloedItemId<IVersionable>, List<FileChange>> map, FileChange change) {
        List<FileChange> list = map.get(change.getItem());
        if (list == null) {
            list = new ArrayList<FileChange>();
            map.put(change.getItem(), list);
        }
        list.add(change);
    }

    /** Every item's changes followed by its merges, in a new map (items in the order first added). */
    public Map<SiloedItemId<IVersionable>, List<FileChange>> getChangesByItem() {
        Map<SiloedItemId<IVersionable>, List<FileChange>> result = new LinkedHashMap<SiloedItemId<IVersionable>, List<FileChange>>();
        for (Map.Entry<SiloedItemId<IVersionable>, List<FileChange>> e : changes.entrySet()) {
            result.put(e.getKey(), new ArrayList<FileChange>(e.getValue()));
        }
        for (Map.Entry<SiloedItemId<IVersionable>, List<FileChange>> e : merges.entrySet()) {
            List<FileChange> list = result.get(e.getKey());
            if (list == null) {
                list = new ArrayList<FileChange>();
                result.put(e.getKey(), list);
            }
            list.addAll(e.getValue());
        }
        return result;
    }

    /**
     * The item's state before the first of its changes (before = true) or after the last one, or
     * null when the item has no change (merges alone do not count).
     */
    FileState getState(SiloedItemId<IVersionable> item, boolean before) {
        List<FileChange> list = changes.get(item);
        if (list == null) {
            return null;
        }
        return before ? list.get(0).getBefore() : list.get(list.size() - 1).getAfter();
    }
}
