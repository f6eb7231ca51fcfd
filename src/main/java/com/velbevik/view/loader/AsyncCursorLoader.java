package com.velbevik.view.loader;

public abstract class AsyncCursorLoader extends android.support.v4.content.AsyncTaskLoader<android.database.Cursor>
{
}
