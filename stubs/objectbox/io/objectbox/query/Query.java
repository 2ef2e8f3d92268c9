// Small replacement of the ObjectBox 2.9.1 API used on aarch64, where no native library is served: only the members this app calls.
package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.Property;

import java.util.ArrayList;
import java.util.List;

/** A built query: runs its conditions against the box's current objects on each call. */
public class Query<T> {

    private final Box<T> box;
    private final List<Property<T>> properties;
    private final List<String> values;

    Query(Box<T> box, List<Property<T>> properties, List<String> values) {
        this.box = box;
        this.properties = properties;
        this.values = values;
    }

    /** The matching objects, in id order. */
    public List<T> find() {
        synchronized (box) {
            List<T> list = new ArrayList<>();
            for (long id : box.findIds(properties, values)) {
                list.add(box.get(id));
            }
            return list;
        }
    }

    /** The only matching object, or null; more than one is an error. */
    public T findUnique() {
        List<T> list = find();
        if (list.size() > 1) {
            // ObjectBox throws NonUniqueResultException here; this stub throws
            // IllegalStateException instead.
            throw new IllegalStateException("Query does not have a unique result (more objects)");
        }
        return list.isEmpty() ? null : list.get(0);
    }

    public long count() {
        return box.findIds(properties, values).size();
    }

    /** Removes the matching objects; returns how many. */
    public long remove() {
        synchronized (box) {
            List<Long> ids = box.findIds(properties, values);
            for (long id : ids) {
                box.remove(id);
            }
            return ids.size();
        }
    }
}
