// Small replacement of the ObjectBox 2.9.1 API used on aarch64, where no native library is served: only the members this app calls.
package io.objectbox.internal;

/** Reads the id field of an entity. */
public interface IdGetter<T> {
    long getId(T object);
}
