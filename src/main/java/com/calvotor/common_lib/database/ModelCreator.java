/*
 * Builds model objects from cursor rows for ModelCursor by delegating to Model.buildFromCursor
 * with the class it is given; getClassName returns the class passed to the constructor.
 */
package com.calvotor.common_lib.database;

import android.database.Cursor;

public class ModelCreator<T extends Model> implements CursorCreator<T> {
    private Class mClassName;

    public ModelCreator(Class<T> className) {
        mClassName = className;
    }

    @Override
    public T createFromCursor(Cursor c, Class<T> className) {
        return Model.buildFromCursor(c, className);
    }

    @Override
    public Class getClassName() {
        return mClassName;
    }
}
