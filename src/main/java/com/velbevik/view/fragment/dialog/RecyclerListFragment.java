/*
 * Dialog-fragment base that fills a RecyclerView with data loaded off the main thread.
 * onActivityCreated starts loader 0, whose AsyncTaskLoader calls the subclass's loadData in the
 * background. onLoadFinished passes the result to the subclass's createAdapter and installs the
 * adapter, while onLoaderReset removes it. Subclasses may override the layout and the column
 * count.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;

public abstract class RecyclerListFragment<T extends RecyclerView.Adapter, D> extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<D> {
    protected RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(this.getLayoutResId(), container);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout from getLayoutResId must contain a RecyclerView with id listView.
        this.recyclerView = ((RecyclerView) view.findViewById(R.id.listView));
        // The span count comes from getSpanCount, which is a single column unless overridden.
        UtilsRecyclerView.setupSpeedyList(this.recyclerView,this.getContext(), true,this.getSpanCount());
    }


    @Override
    public Loader<D> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<D>(this.getActivity()) {
            @Override
            public final D loadInBackground() {
                return RecyclerListFragment.this.loadData();
            }

            @Override
            protected final void onStartLoading() {
                super.onStartLoading();
                // Nothing is cached: every start of the loader forces a fresh loadData run.
                forceLoad();
            }
        };
    }

    protected abstract D loadData();

    @Override
    public void onLoadFinished(Loader<D> loader, D data) {
        // Results arriving after onDestroy cleared the view, or while the activity is finishing,
        // are dropped.
        if (!this.isActivityFinishing() && this.recyclerView != null) {
            this.recyclerView.setAdapter(this.createAdapter(data));
        }
    }

    protected abstract T createAdapter(D data);

    @Override
    public void onLoaderReset(Loader<D> loader) {
        if (!this.isActivityFinishing() && this.recyclerView != null) {
            this.recyclerView.setAdapter(null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys the same loader id 0 that onActivityCreated started.
        this.getLoaderManager().destroyLoader(0);
        this.recyclerView = null;
    }

    protected int getSpanCount() {
        return 1;
    }

    protected int getLayoutResId() {
        return R.layout.recycler_view_dialog;
    }

    public final void scrollToPosition(int position) {
        RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();
        // Positions at or beyond the item count are ignored; recyclerView must be set, which holds
        // only between onViewCreated and onDestroy.
        if (layoutManager != null && position < this.recyclerView.getLayoutManager().getItemCount()) {
            layoutManager.scrollToPosition(position);
        }

    }
}
