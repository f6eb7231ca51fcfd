/*
 * Turns each cursor row into one pager page. instantiateItem moves the cursor to the page's row,
 * then builds either a fragment (getFragment) or a view (newView, then bindView). It depends on
 * whether a FragmentManager was given. Fragment adds and removes within one pager update share a
 * single transaction that finishUpdate commits. getItemPosition reports every page as changed, so
 * notifyDataSetChanged, as in release, rebuilds all pages from the current cursor.
 */
package com.velbevik.view.adapter;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * A pager over a cursor, one page per row: with a fragment manager each page is the fragment of
 * getFragment(cursor), without one it is the view of newView and bindView.
 */
public abstract class CursorPagerAdapter extends PagerAdapter
{
	private final FragmentManager fragmentManager;
	/**
	 * Position to fragment for pages now added, so getFragment(int) can reach a live page.
	 * destroyItem removes the entry.
	 */
	private final SparseArray<Fragment> fragments = new SparseArray<>();
	/**
	 * Open from the first add or remove of an update until finishUpdate commits it and sets it
	 * back to null.
	 */
	private FragmentTransaction transaction;
	private Cursor cursor;

	protected CursorPagerAdapter(final FragmentManager fragmentManager, final Cursor cursor)
	{
		this.fragmentManager = fragmentManager;
		this.cursor = cursor;
		// With a null cursor, initColumns is skipped and getCount gives 0.
		if (cursor != null)
		{
			initColumns(cursor);
		}
	}

	protected CursorPagerAdapter(final Cursor cursor)
	{
		this(null, cursor);
	}

	/** Reads the column indexes once per cursor. */
	public void initColumns(final Cursor cursor)
	{
	}

	/**
	 * The default throws, so a pager built with a FragmentManager must override this.
	 */
	public Fragment getFragment(final Cursor cursor)
	{
		throw new UnsupportedOperationException("a fragment pager must make its fragments");
	}

	/**
	 * The default throws, so a pager without a FragmentManager must override this.
	 */
	public View newView(final Cursor cursor, final ViewGroup parent)
	{
		throw new UnsupportedOperationException("a view pager must make its views");
	}

	/**
	 * The default does nothing, so a view pager may fill its page in newView alone.
	 */
	public void bindView(final View view, final Cursor cursor)
	{
	}

	/** The fragment shown at position, or null when it is not made yet. */
	public final Fragment getFragment(final int position)
	{
		return fragments.get(position);
	}

	public final Cursor getCursor()
	{
		return cursor;
	}

	/** Closes the cursor; the pager is empty from then on. */
	public final void release()
	{
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}
		// After this, getCount gives 0, and notifyDataSetChanged with POSITION_NONE removes every
		// page.
		cursor = null;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		// A closed cursor counts as empty, so the pager never reads rows from it.
		return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position)
	{
		// The cursor is positioned before the builders run, so getFragment, newView and bindView
		// all read row position.
		cursor.moveToPosition(position);
		if (fragmentManager == null)
		{
			final View view = newView(cursor, container);
			bindView(view, cursor);
			// In view mode, the adapter adds the page to the container itself.
			container.addView(view);
			return view;
		}
		if (transaction == null)
		{
			transaction = fragmentManager.beginTransaction();
		}
		final Fragment fragment = getFragment(cursor);
		// The fragment goes into the container's id, so the pager view must have an id.
		transaction.add(container.getId(), fragment);
		fragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(final ViewGroup container, final int position, final Object object)
	{
		// The object is whatever instantiateItem returned: a Fragment in fragment mode, otherwise
		// the page view.
		if (object instanceof Fragment)
		{
			if (transaction == null)
			{
				transaction = fragmentManager.beginTransaction();
			}
			transaction.remove((Fragment) object);
			fragments.remove(position);
		}
		else
		{
			container.removeView((View) object);
		}
	}

	@Override
	public void finishUpdate(final ViewGroup container)
	{
		if (transaction != null)
		{
			// commitNow runs the transaction at once, so the fragments have views before the pager
			// calls isViewFromObject. Allowing state loss lets it run even after the state was
			// saved.
			transaction.commitNowAllowingStateLoss();
			transaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(final View view, final Object object)
	{
		// A fragment page matches through its root view; a view page matches itself.
		return object instanceof Fragment ? ((Fragment) object).getView() == view : object == view;
	}

	@Override
	public int getItemPosition(final Object object)
	{
		// Every page counts as changed, so after notifyDataSetChanged all pages are destroyed and
		// built again from the cursor.
		return POSITION_NONE;
	}
}
