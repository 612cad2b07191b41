package com.calvotor.common_lib.database;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Loads a ModelCursor in the background, with every row already read into its cache, and loads
 * again when the data behind the URI changes.
 */
public class ModelCursorLoader<T> extends AsyncTaskLoader<ModelCursor<T>> {
    private final ForceLoadContentObserver mObserver;
    private final Uri mUri;
    private final String[] mProjection;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;
    private final CursorCreator<T> mCreator;
    private ModelCursor<T> mCursor;

    public ModelCursorLoader(Context context, Uri uri, String[] projection, String selection,
                             String[] selectionArgs, String sortOrder, CursorCreator<T> creator) {
        super(context);
        mObserver = new ForceLoadContentObserver();
        mUri = uri;
        mProjection = projection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
        mCreator = creator;
    }

    /**
     * Returns null when the provider gives no cursor.
     */
    @Override
    public ModelCursor<T> loadInBackground() {
        Cursor cursor = getContext().getContentResolver().query(mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);
        if (cursor == null) {
            return null;
        }
        cursor.registerContentObserver(mObserver);
        ModelCursor<T> modelCursor = new ModelCursor<>(cursor, mCreator);
        modelCursor.fillCache();
        return modelCursor;
    }

    /**
     * Closes the cursor that the new one replaces, and any result that comes after a reset.
     */
    @Override
    public void deliverResult(ModelCursor<T> cursor) {
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        ModelCursor<T> oldCursor = mCursor;
        mCursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(ModelCursor<T> cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
