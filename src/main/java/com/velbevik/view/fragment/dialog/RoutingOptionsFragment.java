/*
 * Shows a map-options panel with a favorites switch and a list of subjects that can each be shown
 * or hidden on the map. An AsyncTaskLoader reads the entries through GuideSubject, and
 * onLoadFinished wraps them in SubjectAdapter. Tapping a row flips its selected flag and stores it
 * with GuideSubject.setShowOnMap. Toggling the switch stores SHOW_FAVORITE and redraws the list.
 * About 200 ms later, delayedReloadTask reports the stored value through getCallback. While the
 * switch is on, every row is disabled and drawn in the pressed colour.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.GuideSubject;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.ListEntry;
import com.velbevik.view.component.SwitchButton;

import java.util.ArrayList;
import java.util.List;

public class RoutingOptionsFragment extends BaseLocationFragment implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {

    /**
     * Package-private so the adapter's isEnabled can read the checked state. It is null once the
     * view is destroyed.
     */
    SwitchButton favoriteSwitch;
    /**
     * Posted 200 ms after each switch change. It re-enables the switch and passes the stored
     * SHOW_FAVORITE value to onFavoriteToggled. gone is false inside the branch, so the default
     * given to getBoolean is false.
     */
    Runnable delayedReloadTask = new Runnable() {
        @Override
        public void run() {
            boolean gone = isActivityGone();
            if (!gone && favoriteSwitch != null) {
                favoriteSwitch.setEnabled(true);
                getCallback().onFavoriteToggled(((BaseMtripActivity) getActivity()).getPreferences().getBoolean("SHOW_FAVORITE", gone));
            }
        }
    };
    private ListView listView;
    private SubjectAdapter adapter;
    /**
     * A plain Handler is bound to the looper of the thread that constructs the fragment. It is
     * nulled in onDestroyView, and the switch listener checks for that before posting.
     */
    private Handler handler = new Handler();

    public static void showRoutingOptions(FragmentManager fm) {
        // The tag is the fully qualified class name from getName, without the "class " prefix that
        // toString would add.
        BaseDialogFragment.removeExistingDialog(fm, RoutingOptionsFragment.class.getName());
        new RoutingOptionsFragment().show(fm, RoutingOptionsFragment.class.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.map_view_activity_routing_options, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);

        favoriteSwitch = (SwitchButton) view.findViewById(R.id.favoriteSB);
        // The switch starts from the saved SHOW_FAVORITE value, or false if it was never set.
        // Setting it before the listener is attached keeps this initial state from firing a
        // change.
        favoriteSwitch.setChecked(AppPreferences.getInstance(getContext()).getBoolean("SHOW_FAVORITE", false));
        favoriteSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch stays disabled until delayedReloadTask re-enables it.
                favoriteSwitch.setEnabled(false);
                "onCheckedChanged.onCheckedChanged:".concat(String.valueOf(isChecked));
                AndroidUtils.noOp();
                ((BaseMtripActivity) getActivity()).getPreferences().putBoolean("SHOW_FAVORITE", isChecked);
                // Redrawing makes every row re-read isEnabled, which depends on the switch state
                // just changed.
                refreshList();
                if (handler != null && delayedReloadTask != null) {
                    // The pending task is removed before reposting, so several changes within 200
                    // ms lead to a single callback.
                    handler.removeCallbacks(delayedReloadTask);
                    handler.postDelayed(delayedReloadTask, 200);
                }
            }
        });
    }

    /**
     * adapter is null until the first load finishes and again after onDestroyView or a loader
     * reset, so the call is skipped then.
     */
    public final void refreshList() {
        SubjectAdapter theAdapter = adapter;
        if (theAdapter != null) {
            theAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader 0 takes no arguments, and this fragment receives its callbacks.
        getLoaderManager().initLoader(0, null, this);
        AnalyticsLogger.logActivityView("Show map subject");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A delayedReloadTask that is still queued when the view goes away does nothing, because
        // its favoriteSwitch check then sees null.
        favoriteSwitch = null;
        adapter = null;
        handler = null;
        delayedReloadTask = null;
        listView = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ListView only dispatches clicks for rows whose isEnabled is true, so this runs only
        // while the switch is off.
        boolean newState = !adapter.getItem(position).selected;
        adapter.getItem(position).selected = newState;
        refreshList();
        Context context = getContext();
        // id comes from getItemId, which is the entry's own id rather than the position. It is
        // narrowed to int for setShowOnMap.
        GuideSubject.setShowOnMap(TripDao.getInstance(context), (int) id, newState);
        getCallback().onFavoritesChanged();
    }

    @Override
    public Loader<ArrayList<ListEntry>> onCreateLoader(int i, Bundle bundle) {
        // onStartLoading always calls forceLoad, so every start reruns the query instead of
        // reusing an earlier result.
        return new AsyncTaskLoader<ArrayList<ListEntry>>(getActivity()) {

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                forceLoad();
            }

            @Override
            public ArrayList<ListEntry> loadInBackground() {
                return GuideSubject.getSubjectMapItems(TripDao.getInstance(RoutingOptionsFragment.this.getContext()));
            }
        };
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        ArrayList<ListEntry> data = (ArrayList<ListEntry>) o;
        // A result that arrives after onDestroyView, when listView is null, or after the activity
        // is gone is dropped.
        if (listView == null || isActivityGone()) {
            return;
        }
        // A new adapter is built for each result, replacing any earlier one.
        adapter = new SubjectAdapter(data, getContext());
        listView.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (listView == null || isActivityGone()) {
            return;
        }
        // Detaches the list from the data the loader is releasing.
        listView.setAdapter(null);
        adapter = null;
    }

    @Override
    public final boolean isLocationAllowed() {
        return false;
    }

    @Override
    public final void onLocationResult(int locationLoaderID, int requestCode, Location location) {

    }

    public interface FavoriteChangeListener {
        void onFavoritesChanged();

        void onFavoriteToggled(boolean favorites);
    }

    /**
     * Draws one row per ListEntry with a coloured icon label and a subtitle. Enabled rows are
     * coloured by selection, and disabled rows are greyed.
     */
    public final class SubjectAdapter extends ArrayAdapter<ListEntry> {
        private final int pressedColor;
        private final int darkGreyColor;

        public SubjectAdapter(List<ListEntry> my_object, Context context) {
            // Resource ids 0 are passed to the superclass because getView inflates and fills its
            // own layouts.
            super(context, 0, 0, my_object);
            darkGreyColor = AndroidUtils.getColorCompat(context, R.color.TGDarkGreyColor);
            pressedColor = AndroidUtils.getColorCompat(context, R.color.MainBackGroundcolor_pressed);
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Every row reports type 1, so getView inflates the subject row layout.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The entry's id returned here is what ListView passes as the id argument of
            // onItemClick.
            return getItem(position).id;
        }

        /**
         * {@inheritDoc}
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            int flag = getItemViewType(position);
            // Rows are inflated once, and when reused their ItemViewHolder is read back from the
            // view's tag.
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) parent.getContext().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                switch (flag) {
                    case 0:
                        convertView = mInflater.inflate(R.layout.list_view_v3_item, parent, false);
                        break;

                    case 1:
                        convertView = mInflater.inflate(R.layout.list_view_v3_item_subject, parent, false);
                        break;
                    case 3:
                        convertView = mInflater.inflate(R.layout.list_view_v3_item_navigation, parent, false);
                        break;
                }
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            ListEntry entry = getItem(position);
            holder.iconView.setText(entry.title);
            holder.buttonView.setText(entry.subtitle);

            holder.iconView.setTextColor(entry.textColor);

            // In an enabled row, a selected entry gets selectedColor behind the icon and a dark
            // grey subtitle. An unselected entry uses pressedColor for both. A disabled row uses
            // pressedColor whatever its selection.
            if (isEnabled(position)) {
                holder.iconView.setBackgroundColor(entry.selected ? entry.selectedColor : pressedColor);
                holder.buttonView.setTextColor(entry.selected ? darkGreyColor : pressedColor);
            } else {
                holder.iconView.setBackgroundColor(pressedColor);
                holder.buttonView.setTextColor(pressedColor);
            }
            return convertView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row gives the same answer: enabled exactly when the switch exists and is
            // unchecked. After onDestroyView, all rows report disabled.
            return favoriteSwitch != null && !favoriteSwitch.isChecked();
        }
    }

    /**
     * Caches the two TextViews of a row: iconITV shows the entry title and itemBtn1 shows the
     * subtitle.
     */
    private static final class ItemViewHolder {
        public TextView iconView;
        public TextView buttonView;

        public ItemViewHolder(View view) {
            iconView = (TextView) view.findViewById(R.id.iconITV);
            buttonView = (TextView) view.findViewById(R.id.itemBtn1);
        }
    }
}
