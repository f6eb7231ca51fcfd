package com.velbevik.view.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads a voyage screen's rows together with the voyage they belong to.
 */
@SuppressWarnings("rawtypes")
public abstract class VoyageLoader extends AsyncTaskLoader {

    public VoyageLoader(final Context context) {
        super(context);
    }

    /** The destination rows and the voyage read with them. */
    public static final class LoaderResult<T> {
        public final Cursor cursor;
        public final T data;

        public LoaderResult(final Cursor cursor, final T data) {
            this.cursor = cursor;
            this.data = data;
        }

        public int getCount() {
            return cursor != null ? cursor.getCount() : 0;
        }
    }
}
