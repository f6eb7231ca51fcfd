/*
 * Shows a centered dialog listing voyage menu items supplied by the caller, optionally dropping
 * leading entries, and runs the tapped item through MenuItemHandler. showVoyageMenu stores the
 * items and a tab index in the arguments, loadItems reads them back and trims the list, and
 * createAdapter wraps the result in VoyageAdapter. A tap first reloads the main voyage on a
 * background task, then handles the item and dismisses unless the activity is finishing.
 * onLocationReceived separately turns a chosen location into a travel content download.
 */
package com.velbevik.view.fragment.menu;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.core.VoyageImporter;
import com.velbevik.dao.TripDao;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.travel.VoyageInfo;
import com.velbevik.model.travel.VoyageMenuItem;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.FontCache;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.RecyclerListDialogFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.menu.MenuItemHandler;

import java.util.ArrayList;

/**
 * Silences the lint warning for the anonymous AsyncTask created in VoyageViewHolder.onClick, which
 * keeps references to this fragment.
 */
@SuppressLint("StaticFieldLeak")
public class VoyageMenuDialog extends RecyclerListDialogFragment<VoyageMenuItem> {
    /**
     * tabIndex sets how many leading items loadItems drops. The items travel as parcelables under
     * KY_DATA in the argument bundle, so they are available again when the fragment is recreated.
     */
    public static void showVoyageMenu(FragmentManager fm, int tabIndex, ArrayList<VoyageMenuItem> data) {
        final String tag = VoyageMenuDialog.class.toString();
        BaseDialogFragment.removeExistingDialog(fm, tag);
        final VoyageMenuDialog menu = new VoyageMenuDialog();
        final Bundle args = new Bundle();
        args.putParcelableArrayList("KY_DATA", data);
        args.putInt("SELECTED_TAB_INDEX", tabIndex);
        menu.setArguments(args);

        menu.show(fm, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    protected final RecyclerView.Adapter createAdapter(ArrayList<VoyageMenuItem> dataList) {
        return new VoyageAdapter(dataList);
    }

    /**
     * Returns an empty list when no data was stored, and the stored list itself when tabIndex is 0
     * or negative. Otherwise it returns a shallow copy with the first tabIndex entries removed,
     * leaving the bundle's list intact. Trimming happens only when the list is longer than
     * tabIndex. With 5 items and tabIndex 2 the result holds items 3 to 5, while with 2 items and
     * tabIndex 2 both are kept.
     */
    @Override
    public final ArrayList<VoyageMenuItem> loadItems() {
        final Bundle args = getArguments();
        int tabIndex = args.getInt("SELECTED_TAB_INDEX");
        ArrayList<VoyageMenuItem> data = args.getParcelableArrayList("KY_DATA");
        if (data == null) {
            return new ArrayList<>();
        } else if (tabIndex <= 0) {
            return data;
        } else {
            ArrayList<VoyageMenuItem> fixedData = (ArrayList<VoyageMenuItem>) data.clone();
            if (fixedData == null) {
                return new ArrayList<>();
            }
            // skip the first tabIndex entries when there are more than that
            int size = data.size();
            for (int i = 0; size > tabIndex && i < tabIndex; i++) {
                fixedData.remove(0);
            }
            return fixedData;
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.recycler_view_dialog_center;
    }

    public final boolean isCenteredDialog() {
        return true;
    }

    private final class VoyageAdapter extends RecyclerView.Adapter {
        private final ArrayList<VoyageMenuItem> items;

        private VoyageAdapter(ArrayList<VoyageMenuItem> items) {
            this.items = items;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(R.layout.item_list_icon_text_row, parent, false);
            return new VoyageViewHolder(convertView);
        }

        final class VoyageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final TextView titleView;
            public final TextView iconView;

            public int position;

            /**
             * Text colour and icon font are the same for every row, so they are set once per
             * holder. onBindViewHolder only changes the text.
             */
            public VoyageViewHolder(View itemView) {
                super(itemView);

                titleView = (TextView) itemView.findViewById(R.id.itemBtn1);

                final Context context = itemView.getContext();
                final int color = AndroidUtils.getColorCompat(context, R.color.darkGreyColor);
                titleView.setTextColor(color);
                iconView = (TextView) itemView.findViewById(R.id.iconITV);
                iconView.setTypeface(FontCache.getMtripAncillariesFont(context));
                iconView.setTextColor(color);

                itemView.setOnClickListener(this);
            }

            /**
             * menuItem is captured before the background load starts. It is null for a position
             * outside the list, and the dialog is then still dismissed without handling anything.
             */
            @Override
            public final void onClick(View view) {
                final VoyageMenuItem menuItem = getItem(position);
                new AsyncTask() {
                    @Override
                    protected final Object doInBackground(Object[] objects) {
                        return loadTravelInfo();
                    }

                    @Override
                    protected final void onPostExecute(Object result) {
                        // The loaded voyage is only handed to super, so a null from a failed load
                        // does not change what follows.
                        super.onPostExecute((VoyageInfo) result);

                        boolean busy = isActivityFinishing();
                        // When isActivityFinishing() is true at completion, nothing is handled and the dialog
                        // stays open.
                        if (!busy) {
                            if (menuItem != null) {
                                // Message-agency items run VoyageImporter.stubSetup first. Its
                                // exception is reported and does not prevent handleMenuItem below.
                                if (menuItem.isMessageAgency()) {
                                    try {
                                        getActivity();
                                        VoyageImporter.stubSetup();
                                    } catch (Exception e) {
                                        AndroidUtils.reportException(e, busy);
                                    }
                                }
                                MenuItemHandler.handleMenuItem((BaseMtripActivity) getActivity(), menuItem);
                            }

                            dismiss();
                        }
                    }

                    // Runs on the background thread. A failing query is reported and yields null
                    // instead of ending the task.
                    private VoyageInfo loadTravelInfo() {
                        VoyageInfo voyageInfo = null;
                        try {
                            voyageInfo = VoyageQueries.getMainVoyage(TripDao.getInstance(getContext()));
                        } catch (Exception e) {
                            AndroidUtils.reportException(e, false);
                        }
                        return voyageInfo;
                    }
                }.execute();
            }
        }

        /**
         * The title is translated into the language of the activity's stored locale preference.
         * The cast requires the dialog to be hosted by a BaseMtripActivity.
         */
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            VoyageMenuItem item = getItem(position);
            if (item == null) {
                return;
            }

            VoyageViewHolder viewHolder = (VoyageViewHolder) holder;
            viewHolder.position = position;

            final String lang = ((BaseMtripActivity) getMenuDialog().getActivity()).getPreferences().locale.getLanguage();
            viewHolder.titleView.setText(item.translate(lang));
            viewHolder.iconView.setText(item.symbol);
        }

        /**
         * Returns the menu item's own id, or -1 for a position outside the list.
         */
        @Override
        public final long getItemId(int position) {
            VoyageMenuItem item = getItem(position);
            return item != null ? item.id : -1;
        }

        @Override
        public final int getItemCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * Bounds-checks the position so callers get null instead of an IndexOutOfBoundsException.
         */
        private VoyageMenuItem getItem(int position) {
            return position >= 0 && items != null && position < items.size() ? items.get(position) : null;
        }

        private VoyageMenuDialog getMenuDialog() {
            return VoyageMenuDialog.this;
        }
    }

    /**
     * Acts only when componentId equals the voyage_menu_item_layout resource id, and does nothing
     * once the activity is finishing. If the activity's onLocationChosen returns true, it has
     * taken the location. Otherwise the latitude and longitude start a travel content download
     * through MenuItemHandler.
     */
    public final void onLocationReceived(int pendingIntentCount, int componentId, Location location) {
        if (componentId == R.layout.voyage_menu_item_layout) {
            if (isActivityFinishing()) {
                return;
            }
            if (((BaseMtripActivity) getActivity()).onLocationChosen(location)) {
                return;
            }

            MenuItemHandler.downloadTravelContent((BaseMtripActivity) getActivity(), TripDao.getInstance(getContext()), location.getLatitude(), location.getLongitude());
        }
    }
}
