/*
 * In-memory stand-in for ObjectBox, used on Arm machines where no ObjectBox JNI library is served
 * (see the README): only the members that the generated entity code and the app call.
 */
package io.objectbox;

public class Property<ENTITY> {

    public final EntityInfo<ENTITY> entity;
    public final int ordinal;
    public final int id;
    public final Class<?> type;
    public final String name;

    public Property(EntityInfo<ENTITY> entity, int ordinal, int id, Class<?> type, String name) {
        this.entity = entity;
        this.ordinal = ordinal;
        this.id = id;
        this.type = type;
        this.name = name;
    }

    /**
     * isId and dbName are dropped here; ObjectBox keeps both.
     */
    public Property(EntityInfo<ENTITY> entity, int ordinal, int id, Class<?> type, String name, boolean isId,
                    String dbName) {
        this(entity, ordinal, id, type, name);
    }
}
