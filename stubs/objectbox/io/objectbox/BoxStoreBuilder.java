/*
 * In-memory stand-in for ObjectBox, used on Arm machines where no ObjectBox JNI library is served
 * (see the README): only the members that the generated entity code and the app call.
 */
package io.objectbox;

import java.util.HashMap;
import java.util.Map;

public class BoxStoreBuilder {

    private final Map<Class<?>, EntityInfo<?>> entities = new HashMap<>();

    /**
     * The model is ignored here; ObjectBox reads the schema from it.
     */
    public BoxStoreBuilder(byte[] model) {
    }

    public BoxStoreBuilder entity(EntityInfo<?> entityInfo) {
        entities.put(entityInfo.getEntityClass(), entityInfo);
        return this;
    }

    public BoxStoreBuilder androidContext(Object context) {
        return this;
    }

    public BoxStore build() {
        return new BoxStore(entities);
    }
}
