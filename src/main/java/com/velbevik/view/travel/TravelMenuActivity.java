/*
 * Shows the travel home menu as a list in which an item with id -121 renders as an auto-scrolling
 * picture pager and every other item as an icon-and-title row. initServices sets the layout, adds
 * a divider decoration and starts loader 0. That loader's background load fills menuData with
 * header pictures, or the group logo as a fallback, and with menu items. onLoadFinished then
 * installs a MenuAdapter, or opens the load-voyage screen when nothing came back. Tapping a row
 * hands its item to MenuItemHandler, while dialog, permission and activity-result callbacks route
 * to the map, the journal or an image import whose new marker's journal is opened through
 * openVoyage.
 */
package com.velbevik.view.travel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.VoyageImporter;
import com.velbevik.dao.TripDao;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.MapMarker;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.travel.VoyageInfo;
import com.velbevik.model.travel.VoyageMenuItem;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontCache;
import com.velbevik.view.BaseLocationActivity;
import com.velbevik.view.fragment.ImageFragment;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;
import com.velbevik.view.fragment.journal.NoteEditDialog;
import com.velbevik.view.menu.MenuItemHandler;
import com.velbevik.view.travel.pager.TravelPagerAdapter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The {@link TravelMenuActivity} is the activity containing the photos and main menu.
 */
@SuppressLint("StaticFieldLeak")
public class TravelMenuActivity extends BaseLocationActivity implements LoaderManager.LoaderCallbacks<ArrayList<VoyageMenuItem>>, AlertDialogFragment.AlertDialogListener, NoteEditDialog.NoteSavedListener {

    /**
     * Set in initServices and nulled in onDestroy; the loader callbacks test it for null so
     * results arriving after destruction are dropped.
     */
    private RecyclerView         recyclerView;
    /**
     * Written by the loader's background thread and read on the main thread when pager rows are
     * created, through getImages and hasServices; nulled in onDestroy.
     */
    private VoyageInfo          menuData = new VoyageInfo();

    @Override
    public void onLoadFinished(Loader<ArrayList<VoyageMenuItem>> loader, ArrayList<VoyageMenuItem> data) {
        // Results are ignored once the activity is finishing or destroyed, because the list view
        // may no longer exist.
        if (recyclerView != null && !isFinishing()) {
            if (data != null && !data.isEmpty()) {
                recyclerView.setAdapter(new MenuAdapter(data));
            } else {
                recyclerView.setAdapter(null);
                Navigator.openLoadVoyage(this, true);
            }
        }
    }

    @Override
    public Loader<ArrayList<VoyageMenuItem>> onCreateLoader(int id, Bundle args) {
        // The anonymous loader reaches the activity's fields through this captured reference.
        final TravelMenuActivity me = this;
        return new AsyncTaskLoader<ArrayList<VoyageMenuItem>>(this) {
            @Override
            public final ArrayList<VoyageMenuItem> loadInBackground() {
                return loadMenuItems();
            }

            @Override
            protected final void onStartLoading() {
                super.onStartLoading();
                // AsyncTaskLoader does not start work by itself, so without forceLoad
                // loadInBackground would never run; this reloads on every start.
                forceLoad();
            }

            private ArrayList<VoyageMenuItem> loadMenuItems() {
                try {
                    boolean        found  = false;
                    String         images = me.preferences.getString("KEY_LOGIN_MOBILE_HEADER_PICTURES");
                    // An empty string or a literal "[]" counts as no header pictures, so found
                    // stays false and the logo fallback below may apply.
                    if(!AppUtils.isEmpty(images) && !"[]".equalsIgnoreCase(images)) {
                        found = true;
                    }
                    if(found) {
                        me.menuData.loadImages(new JSONArray(images));
                    }
                    GroupInfo user = GroupInfo.load(TripDao.getInstance(me.getApplicationContext()));
                    // The logo fallback runs only with a stored group, and only when there were no
                    // header pictures or when parsing them produced no images.
                    if(user != null && (!found || !me.menuData.hasImages())) {
                        images = user.pictureBig;
                        if(!AppUtils.isEmpty(images)) {
                            // Builds a one-page picture set keyed at 0 and flagged as a logo;
                            // setting hasServices makes PagerViewHolder size the pager at 25% of
                            // screen height instead of 35%.
                            SparseArray<ImageFragment.ImageArguments> pictures = new SparseArray<>();
                            ImageFragment.ImageArguments arg   = new ImageFragment.ImageArguments();
                            arg.pictureName = user.logoFileName();
                            arg.pictureUrl  = images;
                            arg.isLogo      = true;
                            pictures.put(0, arg);
                            me.menuData.hasServices = true;
                            me.menuData.setImages(pictures);
                        }
                    }
                    String menuItems = AppPreferences.getInstance(me.getApplicationContext()).getString("KEY_MENU_ITEMS");
                    if(!AppUtils.isEmpty(menuItems) && !"[]".equalsIgnoreCase(menuItems)) {
                        // True when the group's contact JSON has at least one of the keys website,
                        // email or phone; it is passed to loadMenu together with the found flag.
                        boolean hasContacts = user != null && user.groupContacts != null && (user.groupContacts.has("website") || user.groupContacts.has("email") || user.groupContacts.has("phone"));
                        me.menuData.loadMenu(new JSONArray(menuItems),found, false, me.getApplicationContext(),hasContacts, true);
                    }
                    return me.menuData.getMenuItems();
                } catch (Exception ex) {
                    return null;
                }
            }
        };
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<VoyageMenuItem>> loader) {
        if (recyclerView != null && !isFinishing()) {
            recyclerView.setAdapter(null);
        }
    }

    @Override
    public final void onDialogAction(int dialogId, int eventId) {
        // Only dialog 1044 is handled; its three event ids open the note editor, the journal home
        // or the map, and any other event id is ignored.
        if(dialogId == 1044) {
            switch (eventId) {
                case 12111112: {
                    NoteEditDialog.showNoteEditor(getSupportFragmentManager());
                } break;
                case 12111113: {
                    Navigator.openJournalHome(this);
                } break;
                case 12111114: {
                    Navigator.openMap(this);
                } break;
            }
        }
    }

    @Override
    public final void onNoteSaved(int id, long tripId) {
        // A saved note opens the journal of the id it reports, through openVoyage.
        openVoyage(id);
    }

    @Override
    public final void onLocationUpdate(int dialogId, int eventId, Location location) {
        // Only location results tagged with the menu item layout id are handled here; the rest are
        // ignored.
        if (eventId == R.layout.voyage_menu_item_layout) {
            if(isFinishing()) {
                return;
            }
            // When onLocationChosen returns false, travel content is downloaded for the location's
            // latitude and longitude instead.
            if(!onLocationChosen(location)) {
                MenuItemHandler.downloadTravelContent(this, TripDao.getInstance(getApplicationContext()), location.getLatitude(), location.getLongitude());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing these fields makes any late loader callback skip its work, and destroying
        // loader 0 stops further deliveries.
        menuData     = null;
        recyclerView = null;
        getSupportLoaderManager().destroyLoader(0);
    }

    @Override
    public final void handleBackPressed() {
        finish();
    }

    /**
     * Callback called from activity launched for result.
     *
     * @param requestCode the code associated with this result.
     * @param resultCode the result code.
     * @param data attached data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results act; for request 81 the returned intent's URI is imported, and a
        // null intent skips the import.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case 81: {
                    if (data != null) {
                        AppPreferences.getInstance(getApplicationContext()).putBoolean("PREF_IS_NEW_JOURNAL",true);
                        importImage(data.getData());
                    }
                } break;
                case 84: {
                    // Request 84 carries no usable data, so the image URI is rebuilt as a
                    // FileProvider URI from the file name stored in preferences under
                    // C_IMAGE_FILE_NAME_.
                    AppPreferences.getInstance(getApplicationContext()).putBoolean("PREF_IS_NEW_JOURNAL",true);
                    importImage(AndroidUtils.getFileProviderUri(getApplicationContext(), new File(preferences.getString("C_IMAGE_FILE_NAME_"))));
                } break;
            }
        }
    }

    /**
     * Import a picture onto a marker.
     *
     * @param imageUri the uri of the image to import onto the marker.
     */
    private void importImage(final Uri imageUri) {
        final TravelMenuActivity me = this;
        // onPreExecute and onPostExecute bracket the background save with sendHandlerMessage(93)
        // and sendArgMessage(93), and neither runs if the activity is already finishing.
        new AsyncTask<Void, Void, MapMarker>() {

            @Override
            protected final MapMarker doInBackground(Void[] args) {
                return loadMapMarker();
            }

            @Override
            protected final void onPostExecute(MapMarker marker) {
                if (!me.isFinishing()) {
                    me.sendArgMessage(93);
                    // A null marker, which comes from a failed save, only ends the bracket; no
                    // journal is opened.
                    if (marker != null) {
                        me.openVoyage(marker.orderIndex);
                    }
                }
            }

            @Override
            protected final void onPreExecute() {
                if (me.isFinishing()) {
                    return;
                }
                me.sendHandlerMessage(93);
            }

            private MapMarker loadMapMarker() {
                try {
                    // Waits 1.5 seconds before building the marker, so every import takes at least
                    // that long.
                    Thread.sleep(1500);
                    MapMarker marker = new MapMarker(1);
                    marker.sourceId  = AppUtils.newLocalPngName();
                    // The marker gets coordinates only when a last location is known; otherwise
                    // they stay at whatever MapMarker(1) sets.
                    Location location = LocationProvider.getInstance().getLastLocation();
                    if (location != null) {
                        marker.setLatitude(location.getLatitude());
                        marker.setLongitude(location.getLongitude());
                    }
                    // The marker returned by saveEntryFromUri supplies the orderIndex that
                    // onPostExecute opens as a journal.
                    return me.getTripDao().saveEntryFromUri(marker, imageUri, me.getApplicationContext(), me, TripDao.getInstance(me.getApplicationContext()));
                } catch (Exception ex) {
                    // Failures are reported and turned into null rather than propagated, so
                    // onPostExecute always runs.
                    AndroidUtils.reportException(ex, false);
                    return null;
                }
            }
        }.execute();
    }

    /**
     * Called with the result of a permission request.
     *
     * @param requestCode the request code of the permission request.
     * @param permissions the requested permissions.
     * @param grantResults the grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, so the grant decision rests on the first
        // requested permission alone.
        if(grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 12: {
                    Navigator.openMap(this);
                } break;
                case 553: {
                    MenuItemHandler.openNearbyContent(this);
                } break;
            }
        } else {
            // A refusal is answered only for request 12, with a delayed dialog 1446 offering
            // Cancel and Settings buttons; other refusals are silent.
            if(requestCode == 12) {
                sendSettingsMessageDialogDelay(getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)), 1446);
            }
        }
    }

    /**
     * Sets up the menu list and starts loading its items.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *     previously being shut down then this Bundle contains the data it most
     *     recently supplied in {@link #onSaveInstanceState(Bundle)}.  <b><i>Note: Otherwise it is null.</i></b>
     */
    @Override
    protected final void initServices(Bundle savedInstanceState) {
        super.initServices(savedInstanceState);
        setContentView(R.layout.recycler_view_dialog_center);
        recyclerView = (RecyclerView) findViewById(R.id.listView);
        // Fixed size is set because list changes come from whole adapter swaps, not from item
        // content resizing the list.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // Width in pixels of each divider line, measured from the left edge of the row's icon
        // frame.
        final int offset = (int)getResources().getDimension(R.dimen.dip_margin_left_nav);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                Paint paint;
                // Positions start at 1, so nothing is drawn under row 0. With four children the
                // loop draws under positions 1 and 2, then breaks when i reaches 4, leaving the
                // last row without a line.
                int x, y, i = 1, count = parent.getChildCount();
                if(count > 1) {
                    paint = new Paint();
                    paint.setColor(AndroidUtils.getColorCompat(parent.getContext(), R.color.light_gray));
                    paint.setStrokeWidth(AndroidUtils.toPixels(1, getResources().getDisplayMetrics()));
                    while(true) {
                        RecyclerView.ViewHolder holder = parent.findViewHolderForAdapterPosition(i++);
                        if(holder == null || i == count) {
                            break;
                        }
                        // Pager rows get no divider; continue still advances, because i was
                        // already incremented in the lookup.
                        if(holder.getItemViewType() == 1) {
                            continue;
                        }
                        // The line starts at the icon frame's x position and sits on the row's
                        // bottom edge.
                        x = (int)holder.itemView.findViewById(R.id.iconFL).getX();
                        y = holder.itemView.getBottom();
                        c.drawLine(x, y, x + offset, y, paint);
                    }
                }
            }
        });
        // Loader 0 is created or reattached here; its results arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * Start the journal of the given entry id.
     *
     * @param id the id of the journal to open.
     */
    private void openVoyage(int id) {
        // The id is stored as the main journal before navigation, so the opened screen shows that
        // journal.
        getTripDao().setMainJournal(id);
        Navigator.openJournalTravel(this, false);
    }

    /**
     * Turns the header pager's pages every five seconds and wraps to the first page after the
     * last; it reschedules itself on the holder's item view.
     */
    private static final class PagerAutoScroller implements Runnable {

        /**
         * Held weakly, so a pending callback does not keep a recycled or destroyed row alive; run
         * stops once the holder is gone.
         */
        private final WeakReference<MenuAdapter.PagerViewHolder> holderRef;
        /**
         * Starts at 1 because the pager is first shown at page 0, so the first tick moves to page
         * 1.
         */
        private int currentPage = 1;

        private PagerAutoScroller(MenuAdapter.PagerViewHolder holder) {
            holderRef = new WeakReference<>(holder);
        }

        @Override
        public final void run() {
            final MenuAdapter.PagerViewHolder holder = holderRef.get();
            if(holder == null) {
                return;
            }
            final View view = holder.itemView;
            if(view == null) {
                return;
            }
            // Drops any other pending copy of this runnable, so only the one posted at the end of
            // this run is ever queued.
            view.removeCallbacks(this);
            final ViewPager pager = holder.pager;
            if(pager == null) {
                return;
            }
            final PagerAdapter adapter = pager.getAdapter();
            if(adapter == null) {
                return;
            }
            final int count = adapter.getCount();
            if(count < 2) {
                // With fewer than two pages the scroller stops and does not reschedule itself.
                return;
            }
            // With three pages the ticks show 1, 2, then jump to 0 without animation and reset the
            // counter to 1, repeating that cycle.
            if(currentPage >= count) {
                currentPage = 0;
                pager.setCurrentItem(currentPage);
            } else {
                pager.setCurrentItem(currentPage, true);
            }
            ++currentPage;
            // Reposting keeps the rotation going until one of the early returns above ends it.
            view.postDelayed(this, 5000);
        }
    }

    /**
     * Adapts the loaded menu items into rows: an item with id -121 becomes a picture pager, and
     * every other item an icon-and-title row with a click handler.
     */
    final class MenuAdapter extends RecyclerView.Adapter {

        private final ArrayList<VoyageMenuItem> items;

        private MenuAdapter(ArrayList<VoyageMenuItem> items) {
            this.items = items;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(viewType == 1) {
                // Pager rows take their pictures from menuData at creation time, so later image
                // changes do not reach an existing row.
                return new PagerViewHolder(inflater.inflate(R.layout.view_pager_row, parent, false), menuData.getImages());
            } else {
                return new ItemViewHolder(inflater.inflate(R.layout.item_list_icon_text_row, parent, false));
            }
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            VoyageMenuItem item = getItem(position);
            // Pager rows are fully set up in their constructor and are skipped here, as are
            // positions without an item.
            if(item == null || getItemViewType(position) == 1) {
                return;
            }
            ItemViewHolder holder1 = (ItemViewHolder)holder;
            holder1.position       = position;
            // The title is translated to the language of the app preferences' locale, and the icon
            // text is drawn in the ancillaries font set by the holder.
            holder1.titleView.setText(item.translate(getPreferences().locale.getLanguage()));
            holder1.iconView.setText(item.symbol);
        }

        @Override
        public final int getItemViewType(int position) {
            // The row type comes from the item id: -121 means pager, type 1, and any other id
            // means a normal row, type 0.
            if(getItemId(position) == -121) {
                return 1;
            }
            return 0;
        }

        @Override
        public final long getItemId(int position) {
            VoyageMenuItem item = getItem(position);
            if(item != null) {
                return item.id;
            }
            // Positions outside the list get -1, which never equals -121, so they count as normal
            // rows.
            return -1;
        }

        @Override
        public final int getItemCount() {
            return this.items != null ? this.items.size() : 0;
        }

        private VoyageMenuItem getItem(int position) {
            // Bounds and null checks make out-of-range positions return null instead of throwing.
            if(position >= 0 && this.items != null && position < this.items.size()) {
                return this.items.get(position);
            }
            return null;
        }

        final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            /**
             * Set on every bind and read on click, so the click always resolves the item currently
             * shown in the row.
             */
            public int          position;
            public final TextView titleView;
            public final TextView iconView;

            public ItemViewHolder(View view) {
                super(view);
                this.titleView = (TextView)view.findViewById(R.id.itemBtn1);
                int color = AndroidUtils.getColorCompat(view.getContext(), R.color.TGDarkGreyColor);
                titleView.setTextColor(color);
                iconView  = (TextView)view.findViewById(R.id.iconITV);
                iconView.setTypeface(FontCache.getMtripAncillariesFont(view.getContext()));
                iconView.setTextColor(color);
                view.setOnClickListener(this);
            }

            @Override
            public final void onClick(View view) {
                // The item is resolved at tap time; a null item still runs the task but triggers
                // no handling.
                final VoyageMenuItem menuItem = getItem(position);
                (new AsyncTask<Void, Void, VoyageInfo>() {

                    @Override
                    protected final VoyageInfo doInBackground(Void[] params) {
                        return loadMainVoyage();
                    }

                    @Override
                    protected final void onPostExecute(VoyageInfo mainVoyage) {
                        super.onPostExecute(mainVoyage);
                        // Nothing is handled if the activity started finishing while the query
                        // ran.
                        if(isFinishing()) {
                            return;
                        }
                        if (menuItem != null) {
                            if (menuItem.isMessageAgency()) {
                                try {
                                    // Message-agency items run this setup first; a failure is
                                    // reported but does not stop the item from being handled.
                                    VoyageImporter.stubSetup();
                                } catch (Exception ex) {
                                    AndroidUtils.reportException(ex, isFinishing());
                                }
                            }
                            MenuItemHandler.handleMenuItem(TravelMenuActivity.this, menuItem);
                        }
                    }

                    private VoyageInfo loadMainVoyage() {
                        try {
                            return VoyageQueries.getMainVoyage(TripDao.getInstance(getApplicationContext()));
                        } catch (Exception ex) {
                            AndroidUtils.reportException(ex, false);
                            return null;
                        }
                    }
                }).execute();
            }
        }

        final class PagerViewHolder extends RecyclerView.ViewHolder {

            /**
             * The pager shows the header pictures and is sized, wired and started once, in the
             * constructor.
             */
            private final ViewPager pager;
            /**
             * One scroller per row holds this holder weakly and drives the automatic page turns.
             */
            private final PagerAutoScroller autoScroller;

            @SuppressLint("ClickableViewAccessibility")
            PagerViewHolder(View view, SparseArray<ImageFragment.ImageArguments> pictures) {
                super(view);
                pager = (ViewPager) view.findViewById(R.id.poinOfInterestVP);
                if(menuData.hasServices) {
                    // Height is 25% of screen height when menuData.hasServices is set, otherwise
                    // 35%, never below 180 dp; for a 1920-pixel screen that gives 480 or 672
                    // pixels.
                    double ratio = AppPreferences.getInstance(getApplicationContext()).screenHeight * 0.25;
                    pager.getLayoutParams().height = (int)Math.max(ratio, AndroidUtils.toPixels(180, getResources()
                            .getDisplayMetrics()));
                } else {
                    double ratio = AppPreferences.getInstance(getApplicationContext()).screenHeight * 0.35;
                    pager.getLayoutParams().height = (int)Math.max(ratio, AndroidUtils.toPixels(180, getResources()
                            .getDisplayMetrics()));
                }
                // A shared touch listener and a fade transformer are attached before the adapter
                // so they apply from the first page.
                pager.setOnTouchListener(PagerTouchListener.INSTANCE);
                pager.setPageTransformer(false, new GuideVoyageActivity.FadePageTransformer());
                pager.setAdapter(new TravelPagerAdapter(getSupportFragmentManager(), pictures));
                pager.setCurrentItem(0);
                autoScroller = new PagerAutoScroller(this);
                // Auto-scrolling starts only with more than one picture; the first turn happens
                // after five seconds.
                if(pictures != null && pictures.size() > 1) {
                    itemView.postDelayed(autoScroller, 5000);
                }
            }
        }
    }

}
