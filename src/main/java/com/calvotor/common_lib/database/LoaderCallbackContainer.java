/*
 * Loads model lists from the database through a LoaderManager and passes them to the subclass. The
 * constructor stores the query parameters and immediately calls restartLoader, which makes the
 * manager call onCreateLoader to build the loader from Model.getLoader; each finished load's
 * cursor is turned into a list via getListModel and handed to onLoadComplete. start and stop
 * forward to the current loader and do nothing while it is absent.
 */
package com.calvotor.common_lib.database;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Класс - обертка для удобной загрузки данных из бд.
 */
public abstract class LoaderCallbackContainer<T extends Model> implements LoaderManager.LoaderCallbacks<ModelCursor<T>> {
    private Context mContext;
    private String mQuery;
    private String[] mArgs;
    private String mSortOrder;
    private Class mClassName;
    /**
     * Set in onCreateLoader and cleared in onLoaderReset; start and stop check it for null.
     */
    Loader<ModelCursor<T>> mLoader;

    public LoaderCallbackContainer(Context context, LoaderManager loaderManager, int id, Class<T> className) {
        this(context, loaderManager, id, className, null, null);
    }

    public LoaderCallbackContainer(Context context, LoaderManager loaderManager, int id, Class<T> className, String query) {
        this(context, loaderManager, id, className, query, null);
    }

    public LoaderCallbackContainer(Context context, LoaderManager loaderManager, int id, Class<T> className, String query, String sortOrder) {
        // Passes null as the selection arguments.
        this(context, loaderManager, id, className, query, null, sortOrder);
    }

    public LoaderCallbackContainer(Context context, LoaderManager loaderManager, int id, Class<T> className, String query, String[] args, String sortOrder) {
        // Keeps the application context rather than the one given.
        mContext = context.getApplicationContext();

        mClassName = className;
        mQuery = query;
        mArgs = args;
        mSortOrder = sortOrder;

        // Must come after the fields are set, because the manager may call onCreateLoader, which
        // reads them, during this call; restartLoader also discards any earlier loader with the
        // same id.
        loaderManager.restartLoader(id, null, this);
    }

    public abstract void onLoadComplete(ArrayList<T> list);

    @Override
    public Loader<ModelCursor<T>> onCreateLoader(int i, Bundle bundle) {
        mLoader = Model.getLoader(mContext, mClassName, mQuery, mArgs, mSortOrder);
        return mLoader;
    }

    @Override
    public void onLoadFinished(Loader<ModelCursor<T>> loader, ModelCursor<T> data) {
        // The list holds only models already cached in the cursor.
        onLoadComplete(data.getListModel());
    }

    @Override
    public void onLoaderReset(Loader<ModelCursor<T>> loader) {
        mLoader = null;
    }

    public void start() {
        if (mLoader != null) mLoader.startLoading();
    }

    public void stop() {
        if (mLoader != null) mLoader.stopLoading();
    }
}
