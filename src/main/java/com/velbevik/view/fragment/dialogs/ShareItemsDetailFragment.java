/*
 * Shows a full-screen dialog that lists, one text row per entry, the labels of items waiting to be
 * shared. onActivityCreated starts loader 0, which reads the labels in the background every time
 * it starts. onLoadFinished installs a fresh adapter over the result, or clears the list when the
 * result is null or empty. onDestroy clears the list reference and destroys the loader, so later
 * callbacks leave the views alone.
 */
package com.velbevik.view.fragment.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import java.util.ArrayList;

/**
 * {@link BaseDialogFragment} listing the items that will be shared.
 * 
 */
public class ShareItemsDetailFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks {
    private RecyclerView listView;
    
    /**
     * Show the {@link ShareItemsDetailFragment}
     * 
     * @param fm {@link FragmentManager}
     */
    public static void showShareItemsDetail(FragmentManager fm) {
        // Any dialog already shown under this tag is removed first, so only one instance stays on
        // screen.
        BaseDialogFragment.removeExistingDialog(fm, ShareItemsDetailFragment.class.toString());

        ShareItemsDetailFragment diag = new ShareItemsDetailFragment();
        diag.setStyle(
                DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

        diag.setArguments(new Bundle());
        diag.show(fm, ShareItemsDetailFragment.class.toString());
    }
    
    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share_items_detail_activity, container);
    }
    
    /** {@inheritDoc} */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        view.findViewById(R.id.backBtn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
        });
        
        listView = (RecyclerView) view.findViewById(R.id.listView);
        // The list is configured here, before onActivityCreated starts the loader, so the first
        // result finds a set-up RecyclerView.
        UtilsRecyclerView.setupSpeedyList(listView, getContext(), true, 1);
    }
    
    /** {@inheritDoc}. */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Loader id 0 is reused if it already exists in this loader manager; onDestroy destroys
        // the same id.
        getLoaderManager().initLoader(0, null, this);
    }
    
    /** {@inheritDoc}. */
    @Override
    public Loader<ArrayList<String>> onCreateLoader(int arg0, Bundle arg1) {
        return new AsyncTaskLoader<ArrayList<String>>(getActivity()) {
            
            @Override
            public ArrayList<String> loadInBackground() {
                
                return loadItems();
            }
            
            /** Retrieve the details of the items to share. */
            private ArrayList<String> loadItems() {
                try {
                    // Both context lookups go through the outer fragment. A failure is reported
                    // and yields null, which onLoadFinished shows as an empty list.
                    return TripDao.getInstance(ShareItemsDetailFragment.this.getContext()).getSuggestionLabels(
                            ShareItemsDetailFragment.this.getContext());
                }
                catch (Exception exception) {
                    AndroidUtils.reportException(exception, false);
                }
                return null;
            }
            
            /** {@inheritDoc} */
            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                
                // forceLoad on every start means no cached result is reused; the labels are reread
                // each time the loader starts.
                forceLoad();
            }
            
        };
    }
    
    /** {@inheritDoc}. */
    @Override
    public void onLoadFinished(Loader arg0, Object loadResult) {
        // The raw callback type is cast to the list type produced by the loader in onCreateLoader.
        ArrayList<String> items = (ArrayList<String>) loadResult;
        
        if (listView != null) {
            boolean isOffest = isStateSaved();
            if (!isOffest) {
                // Null (a failed load) and empty both remove the adapter, so no stale rows remain.
                if (items == null || items.isEmpty()) {
                    listView.setAdapter(null);
                    return;
                }

                // Each result gets a new adapter rather than updating the old one.
                listView.setAdapter(new ItemsAdapter(items));
            }
        }
    }
    
    /** {@inheritDoc}. */
    @Override
    public void onLoaderReset(Loader arg0) {
        if (listView != null) {
            boolean isOffest = isStateSaved();
            if (!isOffest) {

                // On reset the adapter is dropped so the list no longer holds the old data.
                listView.setAdapter(null);
            }
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        listView = null;
        // The list reference is cleared first, so any callback arriving during teardown hits the
        // null checks above.
        getLoaderManager().destroyLoader(0);
    }
    
    /** Adapter bound to the items list container. */
    private final class ItemsAdapter extends RecyclerView.Adapter {
        private final ArrayList<String> items;
        
        private ItemsAdapter(ArrayList<String> _items) {
            items = _items;
        }
        
        /** {@inheritDoc} */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are inflated with attachToRoot false, so the RecyclerView attaches them itself.
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            return new ItemViewHolder(
                    inflater.inflate(R.layout.share_items_detail_items, parent, false));
        }
        
        /** {@inheritDoc} */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {
            // A position outside the list, a null list or a null entry returns without binding.
            final String item = position >= 0 && items != null && position < items.size() ? items
                    .get(position) : null;
            if (item == null) {
                return;
            }
            
            final ItemViewHolder holder = (ItemViewHolder) _holder;
            holder.itemName.setText(item);
            
        }
        
        /** {@inheritDoc} */
        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return items != null ? items.size() : 0;
        }
    }
    
    /** ViewHolder for a item. */
    static final class ItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView itemName;
        
        public ItemViewHolder(View view) {
            super(view);
            
            // The text view is looked up once per row here, so binding does not search the view
            // tree again.
            itemName = (TextView) view.findViewById(R.id.itemName);
            
        }
    }
}
