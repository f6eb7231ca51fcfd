package com.velbevik.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Base of the app's recycler row holders. */
public abstract class BaseViewAdapter extends RecyclerView.ViewHolder
{
	protected BaseViewAdapter(final View itemView)
	{
		super(itemView);
	}
}
