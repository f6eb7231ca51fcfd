package com.velbevik.view.fragment.guide.subject;

import android.database.Cursor;
import android.support.v4.app.LoaderManager;

import com.velbevik.view.fragment.BaseFragment;

/**
 * A guide page listing its subject's places through loader 0, which restarts when the distance
 * mode changes.
 */
public abstract class GuideListFragment extends BaseFragment implements GuideFragment, LoaderManager.LoaderCallbacks<Cursor> {
}
