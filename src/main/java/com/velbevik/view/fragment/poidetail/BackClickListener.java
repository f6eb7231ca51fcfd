/*
 * Click listener that closes the given PoiPagerFragment by calling its dismissSelf on each click.
 */
package com.velbevik.view.fragment.poidetail;

import android.view.View;

final class BackClickListener implements View.OnClickListener
{
	private final PoiPagerFragment fragment;

	public BackClickListener(PoiPagerFragment poiPagerFragment)
	{
		this.fragment = poiPagerFragment;
	}

	@Override
	public final void onClick(View v)
	{
		fragment.dismissSelf();
	}
}
