// Small replacement of the ObjectBox 2.9.1 API used on aarch64, where no native library is served: only the members this app calls.
package io.objectbox;

/**
 * Builds the model of the generated MyObjectBox. The file store needs none of it (entities are described by their
 * EntityInfo), so the ids are accepted and the built model only lists the entity names.
 */
public class ModelBuilder {

    private final StringBuilder names = new StringBuilder();

    public EntityBuilder entity(String name) {
        names.append(name).append('\n');
        return new EntityBuilder();
    }

    public ModelBuilder lastEntityId(int lastEntityId, long lastEntityUid) {
        return this;
    }

    public ModelBuilder lastIndexId(int lastIndexId, long lastIndexUid) {
        return this;
    }

    public ModelBuilder lastRelationId(int lastRelationId, long lastRelationUid) {
        return this;
    }

    /**
     * ObjectBox encodes the model with FlatBuffers; this gives the names as UTF-8 text, one per
     * line.
     */
    public byte[] build() {
        return names.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    public class EntityBuilder {

        public EntityBuilder id(int id, long uid) {
            return this;
        }

        public EntityBuilder lastPropertyId(int lastPropertyId, long lastPropertyUid) {
            return this;
        }

        public EntityBuilder flags(int flags) {
            return this;
        }

        public PropertyBuilder property(String name, int type) {
            return new PropertyBuilder();
        }

        public ModelBuilder entityDone() {
            return ModelBuilder.this;
        }
    }

    public class PropertyBuilder {

        public PropertyBuilder id(int id, long uid) {
            return this;
        }

        public PropertyBuilder indexId(int indexId, long indexUid) {
            return this;
        }

        public PropertyBuilder flags(int flags) {
            return this;
        }
    }
}
