/*
 * Lists the user's saved items, loaded on a background loader from TripDao.getSavedItems, with a
 * thumbnail and either a share or a delete button per row. A long press puts the list in selection
 * mode for that row, swapping its share button for delete; a row click or back press leaves
 * selection mode, and back outside it finishes the activity. Deleting removes the entry by its
 * type through TripDao.deleteParam and restarts the loader to rebuild the list. Sharing maps the
 * item's type prefix to a share mode for requestFacebookShare, and shareItem publishes
 * selectedItem's link JSON as a feed bundle. An empty or failed load goes through
 * handleBackPressed.
 */
package com.velbevik.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.component.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

public class SavedItemsActivity extends BaseFacebookActivity implements LoaderManager.LoaderCallbacks<ArrayList<SavedItemsActivity.SavedItem>> {

    /**
     * True while one row is marked for deletion; every rebind reads it to decide which button each
     * row shows.
     */
    private boolean selectionMode;

    /**
     * Item last acted on by a row's share or delete button; shareItem reads its link.
     */
    private SavedItem selectedItem;

    /**
     * Adapter id of the marked row, which for ArrayAdapter is the row position; -1 means no row is
     * marked.
     */
    private long selectedItemId;

    private ListView itemsListView;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSupportLoaderManager().destroyLoader(0);
        itemsListView = null;
        selectedItem = null;
    }

    @Override
    protected final void initServices(final Bundle savedInstanceState) {
        super.initServices(savedInstanceState);

        setContentView(R.layout.saved_items_activity);
        itemsListView = (ListView) findViewById(R.id.itemsLV);

        // Loading starts as soon as the layout is set; results arrive in onLoadFinished on the
        // main thread.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * Types 304 and 305 (the picture and postcard modes chosen by the share button) publish a
     * picture bundle built from the link JSON's picture_local path; any other type publishes the
     * whole link JSON converted to a Bundle. Exceptions such as malformed JSON are reported
     * without being rethrown.
     */
    @Override
    protected final void shareItem(int type) {
        try {
            if (type == 304 || type == 305) {
                JSONObject jobj = new JSONObject(selectedItem.link);
                String localPath = jobj.optString("picture_local");

                publishFeed(getDatabase().createPictureBundle(localPath, getApplicationContext()), type);
            } else if (selectedItem != null) {
                JSONObject jobj = new JSONObject(selectedItem.link);
                publishFeed(AndroidUtils.jsonToBundle(jobj), type);
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }

    @Override
    public Loader<ArrayList<SavedItem>> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<ArrayList<SavedItem>>(this) {

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                forceLoad();
            };

            // A DAO failure is reported and turned into null, which onLoadFinished treats like an
            // empty list.
            @Override
            public ArrayList<SavedItem> loadInBackground() {
                try {
                    return TripDao.getInstance(getApplicationContext()).getSavedItems();
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                }
                return null;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<SavedItem>> loader, ArrayList<SavedItem> data) {
        // Results that arrive after destroy or while finishing are dropped.
        if (itemsListView == null || isFinishing()) {
            return;
        }

        if (data == null || data.size() <= 0) {
            handleBackPressed();
            return;
        }
        itemsListView.setAdapter(new SavedItemsAdapter(data));
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<SavedItem>> loader) {
        if (itemsListView == null || isFinishing()) {
            return;
        }

        itemsListView.setAdapter(null);
    }

    @Override
    public final void handleBackPressed() {
        // In selection mode, back only clears the mark and redraws the rows so share buttons
        // return; the next back press finishes.
        if (selectionMode) {
            selectionMode = false;
            selectedItemId = -1;
            if (itemsListView != null && itemsListView.getAdapter() != null) {
                ((SavedItemsAdapter) itemsListView.getAdapter()).notifyDataSetChanged();
            }
            return;
        }
        finish();
    }

    public final boolean allowsBackNavigation() {
        return true;
    }

    /**
     * Builds rows from saved_items_row, attaching all listeners once per inflated view; each
     * listener reads the holder's position at click time, since a recycled view is rebound to
     * other rows.
     */
    private final class SavedItemsAdapter extends ArrayAdapter<SavedItem> {

        private SavedItemsAdapter(final ArrayList<SavedItem> data) {
            super(getApplicationContext(), R.layout.saved_items_row, data);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            SavedItemViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.saved_items_row, parent, false);
                holder = new SavedItemViewHolder(convertView);
                final SavedItemViewHolder rowHolder = holder;
                convertView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // Marks this row so that after the redraw only it shows delete; returning
                        // true consumes the long press so no click follows.
                        selectionMode = true;
                        selectedItemId = getItemId(rowHolder.position);
                        if (itemsListView != null && itemsListView.getAdapter() != null) {
                            ((SavedItemsAdapter) itemsListView.getAdapter()).notifyDataSetChanged();
                        }
                        return true;
                    }
                });
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A plain click only matters in selection mode, where it clears the mark;
                        // otherwise it does nothing.
                        if (selectionMode) {
                            selectionMode = false;
                            selectedItemId = -1;
                            if (itemsListView != null && itemsListView.getAdapter() != null) {
                                ((SavedItemsAdapter) itemsListView.getAdapter())
                                        .notifyDataSetChanged();
                            }
                        }
                    }
                });
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item is taken from the adapter at click time through the holder's
                        // current position.
                        selectedItem = (SavedItem) ((SavedItemsAdapter) itemsListView.getAdapter()).getItem(rowHolder.position);
                        // The entry is deleted by its type string, selection is cleared, and the
                        // loader restarts so the list reloads from the DAO.
                        TripDao.getInstance(getApplicationContext()).deleteParam(selectedItem.type);
                        selectedItemId = -1;
                        selectionMode = false;
                        getSupportLoaderManager().restartLoader(0, null,
                                SavedItemsActivity.this);
                    }
                });
                holder.shareButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // Sharing stops early when there is no connection.
                            if (!ensureConnected(R.string.To_share_items__please_connect_to_WiFi_and_try_again)) {
                                return;
                            }

                            // share mode is picked from the saved item's type prefix
                            int shareMode = -1;
                            selectedItem = (SavedItem) ((SavedItemsAdapter) itemsListView.getAdapter()).getItem(rowHolder.position);

                            // Prefixes are tested in order and the first match wins; an unmatched
                            // type passes -1 on. For example post_review_x maps to 300, and
                            // post_dashboard maps to 303, the same mode as post_link_to.
                            if (selectedItem.type.startsWith("post_poi")) {
                                shareMode = 302;
                            } else if (selectedItem.type.startsWith("post_postcard")) {
                                shareMode = 305;
                            } else if (selectedItem.type.startsWith("post_picture")) {
                                shareMode = 304;
                            } else if (selectedItem.type.startsWith("post_review") || selectedItem.type.startsWith("post_check_in")) {
                                shareMode = 300;
                            } else if (selectedItem.type.startsWith("post_link_journal")) {
                                shareMode = 311;
                            } else if (selectedItem.type.startsWith("post_link_to")) {
                                shareMode = 303;
                            } else if (selectedItem.type.startsWith("post_link_itineray")) {
                                shareMode = 315;
                            } else if (selectedItem.type.startsWith("post_dashboard")) {
                                shareMode = 303;
                            }

                            requestFacebookShare(shareMode);
                        } catch (Exception e) {
                            AndroidUtils.reportException(e, false);
                        }
                    }
                });

                convertView.setTag(holder);
            } else {
                holder = (SavedItemViewHolder) convertView.getTag();
            }

            final SavedItem item = (SavedItem) getItem(position);

            holder.nameView.setText(item.title);
            // Position is refreshed on every bind because the listeners created at inflation read
            // it later.
            holder.position = position;
            final ImageView photoIcon = holder.photoView;
            // Rows without an image path hide the thumbnail; otherwise ImageLoader gets the path
            // and the local flag.
            final boolean emptyPath = AppUtils.isBlank(item.imagePath);
            if (!emptyPath) {
                photoIcon.setVisibility(View.VISIBLE);
                ImageLoader.load(item.imagePath, photoIcon, item.local);
            } else {
                photoIcon.setVisibility(View.GONE);
            }
            // Both buttons are hidden, then one is shown: delete for the marked row in selection
            // mode, share for every other row. After a long press on row 2, row 2 shows delete
            // while rows 0, 1 and 3 still show share.
            holder.shareButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
            if (selectionMode && getItemId(position) == selectedItemId) {
                holder.deleteButton.setVisibility(View.VISIBLE);
            } else {
                holder.shareButton.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }

    /**
     * Row views found once per inflated layout; position is the only mutable field and tracks the
     * row currently bound.
     */
    static final class SavedItemViewHolder {
        public final TextView nameView;

        public final ImageView photoView;

        public final View shareButton;

        public final View deleteButton;

        public int position;

        public SavedItemViewHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.itemName);
            photoView = (ImageView) view.findViewById(R.id.photoIV);
            shareButton = view.findViewById(R.id.shareBtn);
            deleteButton = view.findViewById(R.id.deleteBtn);
        }
    }

    /**
     * One saved entry as returned by TripDao.getSavedItems; type is both the key for the
     * share-mode prefix and the delete key, link holds JSON text, and local is passed to
     * ImageLoader with imagePath.
     */
    public static final class SavedItem {

        public String title;

        public String type;

        public String imagePath;

        public String link;

        public boolean local;
    }

}
