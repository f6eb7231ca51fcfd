package com.velbevik.view.adapter.decorator.drawer;

import com.velbevik.view.adapter.decorator.ItemDecorationProvider;

/** The drawer of the floating header decoration: headers built and kept per key as in SectionHeaderDrawer. */
public class FloatingHeaderDrawer extends SectionHeaderDrawer
{
	public FloatingHeaderDrawer(final ItemDecorationProvider adapter)
	{
		super(adapter);
	}
}
