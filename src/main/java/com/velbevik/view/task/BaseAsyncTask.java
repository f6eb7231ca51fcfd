package com.velbevik.view.task;

public abstract class BaseAsyncTask extends android.os.AsyncTask<Object, Object, Object>
{
}
