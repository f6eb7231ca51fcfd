package com.velbevik.view.adapter.decorator.drawer;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Makes the header view that a decoration draws over a list. */
public interface HeaderDrawer
{
	/** The header of the section with key, bound for the item at position and laid out to the list's width. */
	View getHeaderView(RecyclerView parent, int key, int position);
}
