/*
 * In-memory stand-in for ObjectBox, used on Arm machines where no ObjectBox JNI library is served
 * (see the README): only the members that the generated entity code and the app call.
 */
package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.Property;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.List;

public class Query<T> {

    private final Box<T> box;
    private final Property<T> orderDesc;

    Query(Box<T> box, Property<T> orderDesc) {
        this.box = box;
        this.orderDesc = orderDesc;
    }

    /** All entities, by id, or by the orderDesc property from the highest value down. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<T> find() {
        List<T> all = box.getAll();
        if (orderDesc != null) {
            all.sort(Comparator.comparing((T entity) -> (Comparable) valueOf(entity)).reversed());
        }
        return all;
    }

    private Object valueOf(T entity) {
        try {
            Field field = entity.getClass().getDeclaredField(orderDesc.name);
            field.setAccessible(true);
            return field.get(entity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
