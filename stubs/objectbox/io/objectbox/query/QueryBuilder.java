// Small replacement of the ObjectBox 2.9.1 API used on aarch64, where no native library is served: only the members this app calls.
package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;

import java.util.ArrayList;
import java.util.List;

/** Collects "property equals value" conditions (all must hold) for a Query. */
public class QueryBuilder<T> {

    private final Box<T> box;
    private final List<Property<T>> properties = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    @Internal
    public QueryBuilder(Box<T> box) {
        this.box = box;
    }

    /** Matches objects whose stored value of the property equals value, ignoring case (as in ObjectBox 2.9.1). */
    public QueryBuilder<T> equal(Property<T> property, String value) {
        properties.add(property);
        values.add(value);
        return this;
    }

    public Query<T> build() {
        return new Query<>(box, new ArrayList<>(properties), new ArrayList<>(values));
    }
}
