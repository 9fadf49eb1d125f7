// Stand-in for the host: a map kept in a file, for more entries than fit the heap.
package com.ibm.team.internal.repository.rcp.dbhm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;

/**
 * Kept in memory; close() writes the entries to the backing file (Java serialization), and a map
 * made on a non-empty file starts with the entries written there. The keys and values must be
 * serializable.
 */
public class PersistentDiskBackedHashMap<K, V> {

    private final File backing;
    private final HashMap<K, V> map;

    /** maxEntries is the number of entries the caller expects; the stand-in keeps them all in memory. */
    public PersistentDiskBackedHashMap(long maxEntries, File backing) {
        this.backing = backing;
        this.map = backing.length() > 0 ? read(backing) : new HashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static <K, V> HashMap<K, V> read(File file) {
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return (HashMap<K, V>) in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public V get(Object key) {
        return map.get(key);
    }

    public V put(K key, V value) {
        return map.put(key, value);
    }

    /** Writes the entries to the backing file. */
    public void close() throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(backing)))) {
            out.writeObject(map);
        }
    }
}
