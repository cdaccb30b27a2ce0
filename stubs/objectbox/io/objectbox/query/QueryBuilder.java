/*
 * In-memory stand-in for ObjectBox, used on Arm machines where no ObjectBox JNI library is served
 * (see the README): only the members that the generated entity code and the app call.
 */
package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.Property;

public class QueryBuilder<T> {

    private final Box<T> box;
    private Property<T> orderDesc;

    public QueryBuilder(Box<T> box) {
        this.box = box;
    }

    public QueryBuilder<T> orderDesc(Property<T> property) {
        orderDesc = property;
        return this;
    }

    public Query<T> build() {
        return new Query<>(box, orderDesc);
    }
}
