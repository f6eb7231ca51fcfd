package com.velbevik.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.fragment.dialog.ConfirmDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Provides skeletal implementation of content loading, for displaying contents in a list.
 */
public abstract class RecyclerListDialogFragment<T> extends ConfirmDialogFragment implements
        LoaderManager.LoaderCallbacks<ArrayList<T>> {

    protected RecyclerView recyclerView;

    @Override
    @SuppressWarnings("unchecked")
    public void onLoadFinished(final Loader<ArrayList<T>> loader, final ArrayList<T> data) {
        // Results delivered after onDestroy cleared the view, or while closing, are skipped.
        if (recyclerView == null || isActivityFinishing()) {
            return;
        }

        // Empty or failed loads clear the list instead of building an empty adapter.
        if (data == null || data.isEmpty()) {
            recyclerView.setAdapter(null);
            return;
        }

        recyclerView.setAdapter(createAdapter(data));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
        LayoutInflater inflater = (LayoutInflater) builder.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(getLayoutId(), null);
        recyclerView = (RecyclerView) layout.findViewById(R.id.listView);

        // Subclasses opt in to setupLinearList by overriding usesDefaultLayoutManager. The default
        // false selects a vertical setupSpeedyList.
        if (usesDefaultLayoutManager()) {
            UtilsRecyclerView.setupLinearList(recyclerView, getContext());
        } else {
            UtilsRecyclerView.setupSpeedyList(recyclerView, getContext(), true,
                    LinearLayoutManager.VERTICAL);
        }

        final AlertDialog dialog = builder.setView(layout).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                styleButtons(dialog);
            }
        });
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here, after onCreateDialog has set recyclerView, so results have a view
        // to fill.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<ArrayList<T>> onCreateLoader(int id, Bundle args) {
        return new ContentLoader<T>(this);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<T>> loader) {
        if (recyclerView == null || isActivityFinishing()) {
            return;
        }

        recyclerView.setAdapter(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        recyclerView = null;
        // recyclerView is cleared before the loader is destroyed, so a reset callback returns
        // early.
        getLoaderManager().destroyLoader(0);
    }

    /**
     * Implement this method to create the adapter that will display this list's data.
     * 
     * @return the new adapter instance.
     */
    protected abstract RecyclerView.Adapter createAdapter(ArrayList<T> items);

    /**
     * Implement this method to fetch the list's data.
     * 
     * @return an {@link ArrayList} of data items or <code>null</code> when there was an
     *         unexpected problem.
     */
    public abstract ArrayList<T> loadItems();

    /**
     * Implement this method to request a specific layout for this dialog's content.
     * <p>
     * Default implementation returns {@link R.layout#recycler_view_dialog}. layout that must be
     * inflated. Must contain a {@link RecyclerView} with identifier <code>listView</code>.
     * 
     * @return the layout's identifier.
     */
    protected int getLayoutId() {
        return R.layout.recycler_view_dialog;
    }

    /**
     * Override this method to configure this fragment to use the default
     * {@link android.support.v7.widget.RecyclerView.LayoutManager} options.
     * 
     * @return <code>true</code> to use the default list setup, otherwise
     *         <code>false</code>.
     */
    protected boolean usesDefaultLayoutManager() {
        return false;
    }

    /**
     * Holds the fragment weakly so a background load does not keep a destroyed fragment alive. A
     * collected fragment, or any exception from loadItems, yields null.
     */
    private static final class ContentLoader<T> extends AsyncTaskLoader<ArrayList<T>> {

        final WeakReference<RecyclerListDialogFragment> fragmentRef;

        private ContentLoader(final RecyclerListDialogFragment fragment) {
            super(fragment.getContext());
            fragmentRef = new WeakReference<RecyclerListDialogFragment>(fragment);
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            forceLoad();
        }

        @Override
        public ArrayList<T> loadInBackground() {
            return fetchItems();
        }

        private ArrayList<T> fetchItems() {
            try {
                final RecyclerListDialogFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    return fragment.loadItems();
                }
            } catch (final Exception e) {
                // a failed load yields no items
            }

            return null;
        }
    }

}
