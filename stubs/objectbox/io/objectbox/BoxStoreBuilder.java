// Small replacement of the ObjectBox 2.9.1 API used on aarch64, where no native library is served: only the members this app calls.
package io.objectbox;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Builds a BoxStore whose files are in "objectbox/" under the app's files directory. */
public class BoxStoreBuilder {

    final byte[] model;
    private final List<EntityInfo<?>> entities = new ArrayList<>();
    private Object context;

    public BoxStoreBuilder(byte[] model) {
        if (model == null) {
            throw new IllegalArgumentException("Model may not be null");
        }
        this.model = model;
    }

    public void entity(EntityInfo<?> entityInfo) {
        entities.add(entityInfo);
    }

    public BoxStoreBuilder androidContext(Object context) {
        if (context == null) {
            throw new NullPointerException("Context may not be null");
        }
        this.context = context;
        return this;
    }

    public BoxStore build() {
        // Without a context, "objectbox/" of the working directory, like the real store's default.
        File base = context != null ? ((Context) context).getFilesDir() : new File(".");
        // The model bytes go unread here, while real ObjectBox builds its schema from them.
        return new BoxStore(new File(base, "objectbox"), entities);
    }
}
