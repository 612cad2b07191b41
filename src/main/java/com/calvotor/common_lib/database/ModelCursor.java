/*
 * Wraps a database cursor and turns its rows into model objects, caching each one by row position
 * so repeated reads build it only once. getModel builds the row at the current position,
 * getModel(int) moves to a row and then back, and fillCache walks every row so the cache covers
 * the whole result. getListModel then reads the cache in position order, and close clears the
 * cache before closing the wrapped cursor.
 */
package com.calvotor.common_lib.database;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Класс для хранения данных, полученных запросом из БД.
 */
public class ModelCursor<T> extends CursorWrapper {
    // кэш моделей по позиции в курсоре
    private final SparseArray<T> mCache;
    /**
     * Supplies both the model class and the construction of each model from the current row.
     */
    private final CursorCreator<T> mFactory;

    public ModelCursor(Cursor cursor, CursorCreator<T> factory) {
        super(cursor);
        if (cursor != null) {
            // Initial capacity equals the row count; a null cursor leaves the cache null.
            mCache = new SparseArray<>(cursor.getCount());
        } else {
            mCache = null;
        }
        mFactory = factory;
    }

    @Override
    public Uri getNotificationUri() {
        // Always null, so no content URI is exposed for change notifications on this cursor.
        return null;
    }

    public final T getModel() {
        T obj = null;
        Cursor c = getWrappedCursor();
        if (c == null) {
            return obj;
        }

        // указатель на позицию элемента
        int position = c.getPosition();

        obj = mCache.get(position);
        if (obj == null) {
            obj = mFactory.createFromCursor(c, mFactory.getClassName());
            // записываем позицию объекта
            mCache.put(position, obj);
        }

        return obj;
    }

    /**
     * Получение модели БД из курсора по позиции
     *
     * @param position позиция модели в курсоре
     * @return модель из БД
     */
    public final T getModel(int position) {
        T obj = null;
        Cursor c = getWrappedCursor();
        if (c == null) {
            return obj;
        }

        // указатель на позицию элемента
        int oldPosition = c.getPosition();

        obj = mCache.get(position);
        if (obj == null) {
            c.moveToPosition(position);
            obj = mFactory.createFromCursor(c, mFactory.getClassName());
            mCache.put(position, obj); // записываем позицию объекта
            // The cursor is moved back so callers iterating it keep their position.
            c.moveToPosition(oldPosition);
        }

        return obj;
    }

    public final ArrayList<T> getListModel() {
        ArrayList<T> objs = new ArrayList<>();
        if (mCache == null || mCache.size() == 0) {
            return objs;
        }

        // Reads cache keys 0 through size-1, so the result matches the rows in order when the
        // cache holds a contiguous run starting at 0, as fillCache produces; for a 3-row cursor
        // this gives the models at positions 0, 1 and 2.
        for (int idx = 0; idx < mCache.size(); idx++) {
            objs.add(mCache.get(idx));
        }

        return objs;
    }

    final void fillCache() {
        Cursor c = getWrappedCursor();
        // moveToFirst returns false for an empty result, leaving the cache empty.
        if (c != null && c.moveToFirst()) {
            do {
                getModel();
            }
            while (c.moveToNext());
        }
    }

    @Override
    public void close() {
        mCache.clear();
        super.close();
    }
}
