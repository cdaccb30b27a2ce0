/*
 * Builds the ObjectBox store setup for one entity, VoiceEntity: builder() serializes the schema
 * from getModel() and then registers the entity's metadata, so callers receive a builder that is
 * ready to configure and open.
 */
package com.lanralix.android.voicechanger.entity;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {

  public static BoxStoreBuilder builder() {
    BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
    builder.entity(VoiceEntity_.__INSTANCE);
    return builder;
  }

  private static byte[] getModel() {
    ModelBuilder modelBuilder = new ModelBuilder();
    // Entity 1 is the highest entity id in the model; the zero pairs mean no index or relation ids
    // have been assigned.
    modelBuilder.lastEntityId(1, 3031995527317010355L);
    modelBuilder.lastIndexId(0, 0L);
    modelBuilder.lastRelationId(0, 0L);
    buildEntityVoiceEntity(modelBuilder);
		return modelBuilder.build();
  }

  private static void buildEntityVoiceEntity(ModelBuilder modelBuilder) {
    ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("VoiceEntity");
    // Property 9 is named as the highest property id. The ids below are not in declaration order,
    // so each property keeps its own id pair rather than its position.
    entityBuilder.id(1, 3031995527317010355L).lastPropertyId(9, 7462725190849853707L);
    entityBuilder.property("id", 6).id(1, 2508251211245303429L).flags(1);
    entityBuilder.property("type", 5).id(5, 6475452825629224114L).flags(4);
    entityBuilder.property("name", 9).id(6, 5029200689528350133L);
    entityBuilder.property("originPath", 9).id(2, 4746862728093940496L);
    entityBuilder.property("wavPath", 9).id(9, 7462725190849853707L);
    entityBuilder.property("audioTime", 6).id(7, 3821313860952523141L).flags(4);
    entityBuilder.property("fileSize", 9).id(8, 3790705316140747527L);
    entityBuilder.property("changeVoicePath", 9).id(3, 1555522781714671110L);
    entityBuilder.property("createdAt", 6).id(4, 6522088665019141753L).flags(4);
    entityBuilder.entityDone();
  }
}
