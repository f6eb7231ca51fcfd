/*
 * Feeds a ViewPager with one ImageFragment per entry of a SparseArray of arguments keyed by
 * position. The state-saving base adapter asks getCount for the page total and calls getItem to
 * build each page when it is needed.
 */
package com.velbevik.view.travel.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.velbevik.view.fragment.ImageFragment;

/**
 * Viewpager adapter creating a fragment for each argument entry
 */
public final class TravelPagerAdapter extends FragmentStatePagerAdapter {
	/**
	 * Fragment arguments by position
	 */
	private SparseArray<ImageFragment.ImageArguments> fragments = new SparseArray<ImageFragment.ImageArguments>();
	
	public TravelPagerAdapter(final FragmentManager fm, final SparseArray<ImageFragment.ImageArguments> fragments) {
		super(fm);
		this.fragments = fragments;
	}
		
	@Override
	public final int getCount() {
		// A null array yields zero pages, so the pager shows nothing and getItem is not reached.
		return fragments == null ? 0 : fragments.size();
	}

	@Override
	public final Fragment getItem(final int position) {
		// SparseArray.get looks up by key, not by index, so keys are expected to run from 0 to
		// size-1; a missing key hands null arguments to newInstance.
		return ImageFragment.newInstance(fragments.get(position));
	}

	@Override
	public final void destroyItem(final ViewGroup container, final int position, final Object object) {
		super.destroyItem(container, position, object);
		
	}
	
	
}
