/*
 * Offers two actions for one trip in a list dialog: delete the trip, or remove only its downloaded
 * guides and maps. loadData builds the two MenuItem rows and DeleteAdapter styles them by id.
 * Tapping the delete row opens a confirmation dialog with id 955, whose result comes back through
 * handleEvent; tapping the other row starts local removal at once. deleteTrip and removeVoyageData
 * do their work in AsyncTasks and signal the host BaseMtripActivity with message 95. They then
 * tell a ConfirmListener on the parent fragment or activity when the whole trip was deleted or its
 * server deletion failed, and dismiss the dialog.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.RecyclerListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog offering to delete a trip, or only its downloaded guides and maps.
 */
public class VoyageDeleteDialog extends RecyclerListFragment implements BaseDialogFragment.LocationListener {

    @Override
    protected final RecyclerView.Adapter createAdapter(final Object items) {
        // items is the list loadData built.
        ArrayList<MenuItem> menuItems = (ArrayList<MenuItem>) items;
        return new DeleteAdapter(menuItems);
    }

    protected final class DeleteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<MenuItem> items;
        /**
         * Resolved once per adapter and used for the label of every row except the delete row.
         */
        private final int tintColor;

        private DeleteAdapter(List<MenuItem> items) {
            this.items = items;
            this.tintColor = AndroidUtils.getColorCompat(getContext(), R.color.darkGreyColor);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.item_list_icon_text_row, parent, false);
            // Only the delete-trip row, view type 12, gets the destructive background;
            // getItemViewType maps every other id to 22.
            if (viewType == 12) {
                view.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection_destructive);
            }
            return new ItemViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            VoyageDeleteDialog.MenuItem item = getItem(position);
            if (item != null) {
                // The holder keeps the row id so its onClick can tell which action was tapped.
                itemHolder.itemType = item.id;
                itemHolder.label.setText(item.label);

                // The delete row's label is white; every other label takes the tint color.
                if (itemHolder.itemType == 12) {
                    itemHolder.label.setTextColor(Color.WHITE);

                } else {
                    itemHolder.label.setTextColor(tintColor);
                }
            }
        }

        @Override
        public final int getItemViewType(final int position) {
            VoyageDeleteDialog.MenuItem data = getItem(position);
            // Example: the Delete row (id 12) yields view type 12 and the guides-and-maps row (id
            // 22) yields 22; any other id would also yield 22.
            if (data.id == 12) {
                return data.id;
            }
            return 22;
        }

        @Override
        public final int getItemCount() {
            if (items != null) {
                return items.size();
            }
            return 0;
        }

        private VoyageDeleteDialog.MenuItem getItem(final int position) {
            if (items != null && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        private final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView label;
            public int itemType;

            public ItemViewHolder(View cellView) {
                super(cellView);
                cellView.setOnClickListener(this);

                // Rows are text only: the icon is hidden and the label centred.
                cellView.findViewById(R.id.iconITV).setVisibility(View.GONE);
                label = (TextView) cellView.findViewById(R.id.itemBtn1);
                label.setGravity(Gravity.CENTER);
            }

            @Override
            public final void onClick(View v) {
                if (itemType == 12) {
                    AnalyticsLogger.logActivityView("Delete-travel");
                    // Nothing is deleted yet. The confirmation dialog is opened on the child
                    // fragment manager with id 955, and handleEvent starts the full deletion when
                    // it receives that id.
                    Navigator.showConfirmDialog(getChildFragmentManager(), getString(R.string.Delete), getString(R.string.Cancel),
                            getString(R.string.Do_you_want_to_remove_this_trip__),
                            955, null, true, "loading", true);

                } else if (itemType == 22) {
                    AnalyticsLogger.logActivityView("Delete-travel-data");
                    // Removing only guides and maps needs no confirmation and skips the server.
                    deleteTrip(false);
                }
            }
        }
    }

    public static void showDialog(FragmentManager fragmentManager, int voyageId) {
        // Removes any dialog shown under the same tag first, so only one is open.
        BaseDialogFragment.removeExistingDialog(fragmentManager, VoyageDeleteDialog.class.toString());

        VoyageDeleteDialog dialog = new VoyageDeleteDialog();
        Bundle args = new Bundle();
        // deleteTrip and removeVoyageData read this id back from the arguments.
        args.putInt("voyage_id", voyageId);
        dialog.setArguments(args);

        dialog.show(fragmentManager, VoyageDeleteDialog.class.toString());
    }

    public void onSectionSelected(final int section) {
    }

    @Override
    public final void handleEvent(final int effectiveId, final String tag, final Object data) {
        // 955 is the id given to the confirmation dialog in ItemViewHolder.onClick.
        if (effectiveId == 955) {
            deleteTrip(true);
        }
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        // Clears the list when the loader is reset, unless the activity is finishing.
        if (recyclerView != null && !isActivityFinishing()) {
            recyclerView.setAdapter(null);
        }
    }

    @Override
    public final void handleDelayedEvent(final int effectiveId, final String tag, final Object data) {
    }

    public final boolean isDismissible() {
        return false;
    }

    /**
     * When removeData is set, deletes the trip on the server first and then its local data;
     * otherwise only the downloaded data is removed.
     */
    private void deleteTrip(final boolean removeData) {
        if (!removeData) {
            removeVoyageData(removeData);
            return;
        }

        // The server request runs off the main thread, and onPreExecute sends handler message 95
        // to the host activity before it starts.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return com.velbevik.api.VoyageApi.deleteGuide(getContext(), getArguments().getInt("voyage_id"));
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((BaseMtripActivity) getActivity()).sendHandlerMessage(95);
            }

            @Override
            protected void onPostExecute(Object o) {
                ApiResponse response = (ApiResponse) o;
                super.onPostExecute(response);

                // While isActivityFinishing() returns true, the result is dropped: no listener call, no
                // message and no dismiss.
                if (isActivityFinishing()) {
                    return;
                }

                // On success the local data is removed with removeData true, and that task
                // notifies the listener and dismisses. On failure the listener is still notified,
                // the error dialog is shown and this dialog closes without any local data being
                // removed.
                if (response != null && response.isSuccessful()) {
                    removeVoyageData(true);

                } else {
                    if (getParentFragment() instanceof ConfirmListener) {
                        ((ConfirmListener) getParentFragment()).onConfirmed();

                    } else if (getActivity() instanceof ConfirmListener) {
                        ((ConfirmListener) getActivity()).onConfirmed();
                    }

                    ((BaseMtripActivity) getActivity()).sendArgMessage(95);
                    ((BaseMtripActivity) getActivity()).showCancelDialog(R.string.Cannot_delete_your_trip___Please_try_again);
                    dismiss();
                }
            }

        }.execute();
    }

    private void removeVoyageData(final boolean removeData) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // Runs off the main thread with the trip id from the arguments and removeData
                // passed through unchanged.
                return com.velbevik.model.VoyageQueries.removeVoyageData(getArguments().getInt("voyage_id"), removeData, com.velbevik.dao.TripDao.getInstance(getContext()));
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((BaseMtripActivity) getActivity()).sendHandlerMessage(95);
            }

            @Override
            protected void onPostExecute(Object success) {
                super.onPostExecute(success);

                if (isActivityFinishing()) {
                    return;
                }

                // Only a full trip deletion notifies the ConfirmListener; removing guides and maps
                // alone leaves the listener uncalled.
                if (removeData) {
                    if (getParentFragment() instanceof ConfirmListener) {
                        ((ConfirmListener) getParentFragment()).onConfirmed();

                    } else if (getActivity() instanceof ConfirmListener) {
                        ((ConfirmListener) getActivity()).onConfirmed();
                    }
                }

                ((BaseMtripActivity) getActivity()).sendArgMessage(95);
                // The Done notice and the dismiss follow in both modes.
                TripUtils.showNoticeResource((BaseMtripActivity) getActivity(), R.string.Done);
                dismiss();
            }
        }.execute();
    }

    @Override
    protected final int getSpanCount() {
        return 4;
    }

    /**
     * Notified after the trip was removed, or when its deletion on the server failed
     */
    public interface ConfirmListener {
        void onConfirmed();
    }

    /**
     * Used to store menu item data for recycler view items
     */
    public static final class MenuItem {
        public MenuItem(int menuId, String label) {
            this.id = menuId;
            this.label = label;
        }

        /**
         * id is 12 for the delete-trip row and 22 for the guides-and-maps row; the adapter and
         * click handler branch on it.
         */
        int id;
        String label;
    }

    @Override
    protected final Object loadData() {
        ArrayList<MenuItem> menuItems = new ArrayList<>();
        // Row order is fixed: the destructive delete row first, then the data-only row.
        menuItems.add(new MenuItem(12, getString(R.string.Delete)));
        menuItems.add(new MenuItem(22, getString(R.string.Delete_guides_and_maps)));
        return menuItems;
    }
}
