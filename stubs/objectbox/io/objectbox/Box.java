/*
 * In-memory stand-in for ObjectBox, used on Arm machines where no ObjectBox JNI library is served
 * (see the README): only the members that the generated entity code and the app call.
 */
package io.objectbox;

import io.objectbox.query.QueryBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Box<T> {

    private final BoxStore store;
    private final EntityInfo<T> entityInfo;
    /** Rows by id: each holds the values that a cursor collected, by property id. */
    private final TreeMap<Long, Map<Integer, Object>> rows = new TreeMap<>();
    private long lastId;

    Box(BoxStore store, EntityInfo<T> entityInfo) {
        this.store = store;
        this.entityInfo = entityInfo;
    }

    public long put(T entity) {
        // The cursor gets a new empty Transaction and handle 0; the row goes straight to putRow,
        // with no transaction kept.
        return entityInfo.getCursorFactory().createCursor(new Transaction(), 0, store).put(entity);
    }

    synchronized long putRow(long id, Map<Integer, Object> values) {
        if (id == 0) {
            id = ++lastId;
        } else {
            lastId = Math.max(lastId, id);
        }
        rows.put(id, new HashMap<>(values));
        return id;
    }

    public synchronized T get(long id) {
        Map<Integer, Object> row = rows.get(id);
        return row == null ? null : toEntity(id, row);
    }

    public synchronized List<T> getAll() {
        List<T> all = new ArrayList<>();
        rows.forEach((id, row) -> all.add(toEntity(id, row)));
        return all;
    }

    public synchronized boolean remove(long id) {
        return rows.remove(id) != null;
    }

    public QueryBuilder<T> query() {
        return new QueryBuilder<>(this);
    }

    private T toEntity(long id, Map<Integer, Object> row) {
        try {
            // Needs a no-argument constructor and fields named as the properties, since values are
            // set by reflection.
            T entity = entityInfo.getEntityClass().getDeclaredConstructor().newInstance();
            for (Property<T> property : entityInfo.getAllProperties()) {
                Object value = property == entityInfo.getIdProperty() ? (Object) id : row.get(property.id);
                if (value == null) {
                    continue;
                }
                if (property.type == int.class) {
                    value = ((Number) value).intValue();
                }
                Field field = entityInfo.getEntityClass().getDeclaredField(property.name);
                field.setAccessible(true);
                field.set(entity, value);
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + entityInfo.getEntityName(), e);
        }
    }
}
