package com.calvotor.common_lib.database;

import android.database.Cursor;

/**
 * Интерфейс для создания экземпляра модели по заданному курсору.
 */
public interface CursorCreator<T> {

    /**
     * Builds one model from the cursor's current row; className tells the implementation which
     * type to create.
     */
    T createFromCursor(Cursor c, Class<T> className);

    Class<T> getClassName();
}
