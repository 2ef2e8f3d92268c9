/*
 * Describes the ObjectBox model for the single entity AutomaticaDraft and returns a
 * BoxStoreBuilder for it. The entity stores id, inn, fullName, types and json, and inn is its only
 * indexed property.
 */
package com.quavivia.unilever.data.model.automatica;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {

    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(AutomaticaDraft_.__INSTANCE);
        return builder;
    }

    /**
     * The last entity and index ids equal those used below: entity 1, and index 1 on inn. There
     * are no relations, so the last relation id is 0.
     */
    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        modelBuilder.lastEntityId(1, 8712477728258365746L);
        modelBuilder.lastIndexId(1, 7490097963224132193L);
        modelBuilder.lastRelationId(0, 0);

        buildEntityAutomaticaDraft(modelBuilder);
        return modelBuilder.build();
    }

    private static void buildEntityAutomaticaDraft(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("AutomaticaDraft");
        // lastPropertyId names property 6, the highest in use; the properties use ids 1, 2, 4, 5
        // and 6, not in listing order.
        entityBuilder.id(1, 8712477728258365746L).lastPropertyId(6, 5037822804354793960L);
        entityBuilder.flags(1);
        {
            ModelBuilder.PropertyBuilder propertyBuilder = entityBuilder.property("id", 6);
            propertyBuilder.id(1, 5155093825983019386L).flags(1);
        }
        {
            ModelBuilder.PropertyBuilder propertyBuilder = entityBuilder.property("inn", 9);
            propertyBuilder.id(2, 8708892132334660284L).flags(2080);
            // This index is the one recorded by lastIndexId.
            propertyBuilder.indexId(1, 7490097963224132193L);
        }
        {
            entityBuilder.property("fullName", 9).id(5, 1031220632807079892L);
        }
        {
            entityBuilder.property("types", 9).id(6, 5037822804354793960L);
        }
        {
            entityBuilder.property("json", 9).id(4, 2478729960723097731L);
        }
        entityBuilder.entityDone();
    }

}
