/*
 * In-memory stand-in for ObjectBox, used on Arm machines where no ObjectBox JNI library is served
 * (see the README): only the members that the generated entity code and the app call.
 */
package io.objectbox;

import java.util.HashMap;
import java.util.Map;

public abstract class Cursor<T> {

    protected static final int PUT_FLAG_COMPLETE = 2;

    protected final Transaction tx;
    protected final long cursor;
    protected final EntityInfo<T> entityInfo;
    protected final BoxStore boxStore;
    private final Map<Integer, Object> values = new HashMap<>();

    protected Cursor(Transaction tx, long cursor, EntityInfo<T> entityInfo, BoxStore boxStore) {
        this.tx = tx;
        this.cursor = cursor;
        this.entityInfo = entityInfo;
        this.boxStore = boxStore;
    }

    public abstract long getId(T entity);

    public abstract long put(T entity);

    /**
     * The cursor handle is ignored; values are collected into a Java map instead of passed to
     * ObjectBox's native store.
     */
    protected long collect400000(long cursor, long keyIfComplete, int flags,
                                 int idStr1, String valueStr1, int idStr2, String valueStr2,
                                 int idStr3, String valueStr3, int idStr4, String valueStr4) {
        collect(idStr1, valueStr1);
        collect(idStr2, valueStr2);
        collect(idStr3, valueStr3);
        collect(idStr4, valueStr4);
        return complete(keyIfComplete, flags);
    }

    protected long collect313311(long cursor, long keyIfComplete, int flags,
                                 int idStr1, String valueStr1, int idStr2, String valueStr2,
                                 int idStr3, String valueStr3, int idBA1, byte[] valueBA1,
                                 int idLong1, long valueLong1, int idLong2, long valueLong2,
                                 int idLong3, long valueLong3, int idInt1, int valueInt1,
                                 int idInt2, int valueInt2, int idInt3, int valueInt3,
                                 int idFloat1, float valueFloat1, int idDouble1, double valueDouble1) {
        collect(idStr1, valueStr1);
        collect(idStr2, valueStr2);
        collect(idStr3, valueStr3);
        collect(idBA1, valueBA1);
        collect(idLong1, valueLong1);
        collect(idLong2, valueLong2);
        collect(idLong3, valueLong3);
        collect(idInt1, valueInt1);
        collect(idInt2, valueInt2);
        collect(idInt3, valueInt3);
        collect(idFloat1, valueFloat1);
        collect(idDouble1, valueDouble1);
        return complete(keyIfComplete, flags);
    }

    private void collect(int propertyId, Object value) {
        if (propertyId != 0) {
            values.put(propertyId, value);
        }
    }

    /** On the last call of a put, stores the collected row and returns its id (assigned when 0). */
    private long complete(long key, int flags) {
        // Until a call carries PUT_FLAG_COMPLETE, values stay in the map and the key is returned
        // unchanged, so a multi-call put builds one row.
        if ((flags & PUT_FLAG_COMPLETE) == 0) {
            return key;
        }
        // Transaction tx is never used: the row goes to the in-memory Box at once, unlike
        // ObjectBox, where it is written within the transaction.
        long id = boxStore.boxFor(entityInfo.getEntityClass()).putRow(key, values);
        values.clear();
        return id;
    }
}
