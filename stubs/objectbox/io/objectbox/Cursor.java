// Small replacement of the ObjectBox 2.9.1 API used on aarch64, where no native library is served: only the members this app calls.
package io.objectbox;

/**
 * Base of the generated cursors: the generated put(T) hands the entity's values to collect400000, which stores them
 * in the box the cursor handle stands for.
 */
public abstract class Cursor<T> {

    protected static final int PUT_FLAG_FIRST = 1;
    protected static final int PUT_FLAG_COMPLETE = 1 << 1;

    protected final Transaction tx;
    protected final long cursor;
    protected final EntityInfo<T> entityInfo;
    protected final BoxStore boxStoreForEntities;

    protected Cursor(Transaction tx, long cursor, EntityInfo<T> entityInfo, BoxStore boxStore) {
        this.tx = tx;
        this.cursor = cursor;
        this.entityInfo = entityInfo;
        this.boxStoreForEntities = boxStore;
    }

    protected abstract long getId(T entity);

    public abstract long put(T entity);

    /**
     * Collects up to four String properties (a property id of 0 skips its slot) of the object keyIfComplete
     * (0 for a new object). With PUT_FLAG_COMPLETE the object is stored and its id returned.
     */
    protected static long collect400000(long cursor, long keyIfComplete, int flags,
                                        int idStr1, String valueStr1,
                                        int idStr2, String valueStr2,
                                        int idStr3, String valueStr3,
                                        int idStr4, String valueStr4) {
        // Only this String variant exists here; the real Cursor also has collect methods for other
        // types.
        return Box.collect(cursor, keyIfComplete, flags,
                idStr1, valueStr1, idStr2, valueStr2, idStr3, valueStr3, idStr4, valueStr4);
    }
}
