/*
 * Shows the guides returned by InAppConfigLoader in a RecyclerView with sticky headers and a
 * circular download indicator per row, and sends taps on rows and options to download, launch,
 * purchase or dialog actions. Guides come from loader 0, whose bundle carries the
 * restore-purchases flag, and each finished load builds a new GuideAdapter with a matching header
 * decoration. Download broadcasts reach progressReceiver, which keeps only the latest one per 200
 * ms and hands it to BroadcastHandler, which shows any error dialog and then passes the intent to
 * the view holders of visible rows through refreshVisibleItems. The inherited dialogShown flag and
 * the isScrolling field act as busy markers: while either is set, rows are not refreshed. The
 * first visible position is saved in preferences before reloads and on destroy, and is restored
 * once after the next load.
 */
package com.velbevik.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.api.InAppConfigLoader;
import com.velbevik.core.AppPaths;
import com.velbevik.core.OfflineDataManager;
import com.velbevik.core.VoyageImporter;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.model.ArticleDescription;
import com.velbevik.model.Guide;
import com.velbevik.model.GuideQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.adapter.decorator.ItemDecorationProvider;
import com.velbevik.view.adapter.decorator.StickyHeaderDecoration;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.waiting.CircularDownloadProgressView;
import com.velbevik.view.fragment.dialog.GuideInAppDialog;
import com.velbevik.view.fragment.setting.GeneralSettingsFragment;
import com.velbevik.view.fragment.setting.MoreDialogFragment;
import com.velbevik.view.web.BaseWebViewDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import static com.velbevik.tools.AppUtils.emptyIfNull;
import static com.velbevik.tools.AppUtils.isBlank;

@SuppressLint("StaticFieldLeak")
public class GuideIAMtripActivity extends BaseMtripActivity implements LoaderManager.LoaderCallbacks, AbsListView.OnScrollListener, GuideInAppDialog.GuideOptionListener, GeneralSettingsFragment.OnSettingsChangedListener, ItineraryNameDialogFragment.NameCallback {
    /**
     * Preference key for the saved first visible position. saveScrollPosition writes it, and
     * onLoadFinished reads it and removes it only once it has been applied.
     */
    private static final String KY_KEY_SCROLL_STATE_ = "KY_KEY_SCROLL_STATE_";
    private static final String REFRESHED_INTENT = "com.velbevik.dl6";
    /**
     * Used both as the launching intent's extra and as the loader bundle key; true makes
     * loadGuides ask loadAllGuides to restore all purchases.
     */
    private static final String RESTORE_ALL_PURCHASES = "restore_previous_p";
    private StickyListHeadersRecyclerGridView guideList;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Starts true, is set again at the start of every load and is cleared when a load finishes, so
     * refreshVisibleItems touches no rows while the list is being replaced or is moving.
     */
    private boolean isScrolling = true;
    /**
     * These three values are kept by onScroll and onScrollStateChanged only to decide when the
     * list needs an invalidate.
     */
    private int scrollState;
    private int visibleItemCount;
    private int firstVisibleItem;
    /**
     * Appended to each guide's lowercased short name to form its thumbnail file name in
     * GuideItemViewHolder.bind.
     */
    public String imageSuffix;
    IntentFilter downloadFilter3 = new IntentFilter("com.velbevik.dl");
    private IntentFilter refreshFilter = new IntentFilter(REFRESHED_INTENT);
    private String selectedGuideId = null;
    /**
     * Reloads the list when a download-finished broadcast (fbMode 122) arrives, saving the scroll
     * position first so the new adapter can return to it.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean finishing = GuideIAMtripActivity.this.isFinishing();
            if (finishing) {
                return;
            }
            int fbMode = intent.getIntExtra("fbMode", -1);
            getClass().getName();
            new Diagnostics((byte) 0);
            if (fbMode == 122) {
                saveScrollPosition();
                reloadGuides(false);
            }
        }
    };
    private BroadcastHandler handler3 = new BroadcastHandler(this);
    /**
     * Coalesces bursts of download broadcasts: each one replaces any message still pending, so
     * only the last intent received within 200 ms reaches BroadcastHandler.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message msg = handler3.obtainMessage();
            msg.obj = intent;
            // Clearing the queue first is what drops stale progress; for example, broadcasts at 0,
            // 50 and 120 ms lead to a single message, carrying the 120 ms intent, delivered at 320
            // ms.
            handler3.removeCallbacksAndMessages(null);
            handler3.sendMessageDelayed(msg, 200);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();
        setContentView(R.layout.guide_in_app_activity_mtrip);

        AppPreferences.setGmapReset(context, true);

        imageSuffix = "_thb" + (AndroidUtils.isHighResolution(getResources()) ? "@2x" : "") + ".png";
        // apply locale
        setLocale(AppPreferences.getCurrentLocale(context));

        // wipe boolean for is_editing
        preferences.removeKey("is_edit_mode");


        findViewById(R.id.aboutBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The intro text is read from TripDao off the main thread, and the dialog opens
                // only if the activity is still alive and the read succeeded.
                new android.os.AsyncTask() {

                    @Override
                    protected Object doInBackground(Object[] params) {
                        return loadAboutText();
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        String content = (String) result;
                        super.onPostExecute(content);
                        boolean finishing = isFinishing();
                        // content is null when getIntroText threw; in that case the failure has
                        // already been reported and no dialog is shown.
                        if (!finishing && content != null) {
                            String pathPrefix = "file://" + AppPaths.getInstance(getApplicationContext()).getDataDir() + "/files";
                            String title = getString(R.string.About);
                            BaseWebViewDialog.openUrlDialogWithOptions(getSupportFragmentManager(), -1, pathPrefix, false, content, title, false, -18, finishing);
                        }
                    }

                    private String loadAboutText() {
                        try {
                            return ArticleDescription.getIntroText(TripDao.getInstance(getApplicationContext()));
                        } catch (Exception e) {
                            AndroidUtils.reportException(e, false);
                            return null;
                        }
                    }
                }.execute();
            }
        });
        findViewById(R.id.settingTv).setOnClickListener(new IAMtripClickListener(this));

        // init refreshLayout
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);

        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.light_light_gray);

        refreshLayout.setColorSchemeResources(R.color.mainColor);
        refreshLayout.setOnRefreshListener(new IAMtripRefreshListener(this));
        // The pull distance is 128 converted through the display metrics, so the gesture needs the
        // same physical length on every screen density.
        refreshLayout.setDistanceToTriggerSync(AndroidUtils.toPixels(128, getResources().getDisplayMetrics()));

        // init guide list
        guideList = (StickyListHeadersRecyclerGridView) findViewById(R.id.recyclerViewList);
        guideList.setHasFixedSize(true);

        // use a linear layout manager
        guideList.setLayoutManager(new LinearLayoutManager(context));
        // The launching intent's restore flag is copied into the loader bundle, so the first load
        // restores purchases only when the caller asked for it.
        Bundle bundle = new Bundle();
        final Intent intent = getIntent();
        boolean restoreAllPurchases = intent.getBooleanExtra(RESTORE_ALL_PURCHASES, false);
        bundle.putBoolean(RESTORE_ALL_PURCHASES, restoreAllPurchases);
        // load guides
        getSupportLoaderManager().initLoader(0, bundle, this);
    }


    @Override
    public final void showError(String errorMessage) {
        Navigator.showConfirmDialog(this, getString(R.string.Cancel), getString(R.string.try_again), errorMessage, 1);
    }

    @Override
    public final void onPurchaseDelivered(String fullUpgradeSku) {
        super.onPurchaseDelivered(fullUpgradeSku);
        reloadGuides(true);
    }

    @Override
    public final void handleBackPressed() {
        finish();
    }

    @Override
    public Loader<ArrayList<Guide>> onCreateLoader(int id, final Bundle args) {
        return new AsyncTaskLoader<ArrayList<Guide>>(this) {

            @Override
            public ArrayList<Guide> loadInBackground() {
                return loadGuides();
            }

            private ArrayList<Guide> loadGuides() {
                try {
                    // Set from the loader thread so that progress broadcasts arriving mid-load are
                    // ignored until onLoadFinished clears it.
                    isScrolling = true;
                    boolean restoreAllPurchases = false;
                    if (args != null) {
                        restoreAllPurchases = args.getBoolean(RESTORE_ALL_PURCHASES, false);
                    }

                    // loading guides
                    return InAppConfigLoader.loadAllGuides(restoreAllPurchases, "aruba", GuideIAMtripActivity.this);
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    // A failed load yields null, which onLoadFinished turns into an empty list.
                    return null;
                }
            }

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                // Without forceLoad, an AsyncTaskLoader started this way would never call
                // loadInBackground.
                forceLoad();
            }
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader loader, Object object) {
        // populate adapter
        ArrayList<Guide> items = (ArrayList<Guide>) object;
        boolean finishing = isFinishing();
        // The adapter is not touched once the activity is finishing or onDestroy has cleared the
        // views.
        if (!finishing && guideList != null && refreshLayout != null) {
            refreshLayout.setRefreshing(false);
            if (items == null) {
                guideList.setAdapter(null);
            } else {
                final GuideAdapter adapter = new GuideAdapter(items);
                // the sticky headers are drawn from the adapter of this load
                if (guideList.getItemDecorationCount() > 0) {
                    guideList.removeItemDecorationAt(0);
                }
                guideList.addItemDecoration(new StickyHeaderDecoration(adapter), 0);
                guideList.setAdapter(adapter);
                isScrolling = false;
                // A value of -1 is treated as no saved position. A saved position is applied and
                // removed only when it is inside the new list: with 5 guides, position 3 is
                // restored, while position 7 is left stored for a later load.
                int scrollPosition = preferences.getIntValue(KY_KEY_SCROLL_STATE_);
                if (scrollPosition != -1) {
                    if (scrollPosition < items.size()) {
                        guideList.setSelection(scrollPosition);
                        preferences.removeKey(KY_KEY_SCROLL_STATE_);
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 44233 && resultCode == RESULT_OK) {
            getApplicationContext();
        }
    }

    @Override
    protected void onDestroy() {
        // The position is saved while guideList still exists, before the teardown below clears it.
        saveScrollPosition();
        super.onDestroy();
        // Marking the activity busy makes refreshVisibleItems return at once for any handler
        // message that is still queued.
        dialogShown = true;
        getSupportLoaderManager().destroyLoader(0);

        imageSuffix = null;
        if (guideList != null) {
            guideList.release();
            guideList = null;
        }
        downloadFilter3 = null;
        progressReceiver = null;
        handler3 = null;
        refreshLayout = null;
        refreshFilter = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(getApplicationContext());
        // Both receivers go through LocalBroadcastManager, so they only get broadcasts sent within
        // this app's process.
        bManager.registerReceiver(progressReceiver, downloadFilter3);
        bManager.registerReceiver(refreshReceiver, refreshFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(getApplicationContext());
        // Only progressReceiver is removed here, so no progress messages are queued while the
        // activity is paused.
        bManager.unregisterReceiver(progressReceiver);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        boolean finishing = isFinishing();
        if (!finishing && guideList != null) {
            guideList.setAdapter(null);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any state other than idle counts as scrolling and pauses row refreshes.
        isScrolling = scrollState != SCROLL_STATE_IDLE;
        this.scrollState = scrollState;
        // The list is redrawn when scrolling stops, or when onScroll reported more visible rows
        // than the list has children; for example, first 4 plus 6 visible is 10, which is more
        // than 8 children.
        boolean redraw = this.scrollState == SCROLL_STATE_IDLE || (guideList != null && firstVisibleItem + visibleItemCount > guideList.getChildCount());
        if (redraw && guideList != null) {
            guideList.invalidate();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
    }

    @Override
    public final void handleEvent(int eventId, String guideId, Object data) {
        // A string resource id doubles as the event id; this event only records the current time
        // under LAST_TIM_POPUP.
        if (eventId == R.string.Do_you_want_to_proceed_now__) {
            AppPreferences appPreferences = AppPreferences.getInstance(getApplicationContext());
            long timeMillis = System.currentTimeMillis();
            appPreferences.putLong("LAST_TIM_POPUP", timeMillis);
            return;
        }
        if (eventId == 1) {
            recreateActivity();
            return;
        }
        super.handleEvent(eventId, guideId, data);
    }

    @Override
    public final void handleDelayedEvent(int event, String guideCode, Object data) {

        // Delayed events map dialog results to actions. Event 7 comes from the fbMode 121121
        // dialog and event 2110 from the fbMode 121 download error dialog, both sent by
        // BroadcastHandler.
        if (event == 7) {
            restorePurchases();
        } else if (event == R.string.Do_you_want_to_proceed_now__) {
            restorePurchases();
        } else if (event == 470139) {
            UiHelper.validateCoupon(this, guideCode, this);
        } else if (event == 1) {
            ensureConnected(R.string.To_restore_your_purchased_guides_you_need_to_be_connected_to_the_internet);
        } else if (event == 2110) {
            OfflineDataManager.startCurrentLocationDownload(this);
        } else {
            super.handleDelayedEvent(event, guideCode, data);
        }
    }

    private void saveScrollPosition() {
        // Nothing is saved once onDestroy has cleared guideList.
        if (guideList != null && preferences != null) {
            int scrollPosition = guideList.getFirstVisiblePosition();
            preferences.putInt(KY_KEY_SCROLL_STATE_, scrollPosition);
        }
    }

    private void restorePurchases() {
        // Sync starts only when ensureConnected reports a connection.
        boolean connected = ensureConnected(R.string.You_are_not_connected_to_the_Internet);
        if (!connected) {
            return;
        }
        VoyageImporter.startSyncService(this, false);
    }


    /**
     * Restarts loader 0, discarding the current load, with the given restore flag; onLoadFinished
     * then builds a fresh adapter.
     */
    void reloadGuides(boolean restoreAllPurchases) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(RESTORE_ALL_PURCHASES, restoreAllPurchases);
        getSupportLoaderManager().restartLoader(0, bundle, this);
    }

    private void launchGuide() {
        new GuideLaunchTask(this).execute();
    }

    void showMoreSettings() {
        MoreDialogFragment.showMoreDialog(getSupportFragmentManager());
    }

    private void loadGuide(final String guideId) {
        // When the category POI translated setting is on, the current position is kept for the
        // reload; otherwise any saved position is cleared so the next load starts at the top.
        final boolean poiTranslated = AppSettings.isCategoryPoiTranslated(getApplicationContext());
        if (poiTranslated && guideList != null) {
            saveScrollPosition();
        } else {
            preferences.removeKey(KY_KEY_SCROLL_STATE_);
        }
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return loadDownload();
            }

            private DownloadItem loadDownload() {
                try {
                    GuideQueries.selectGuide(guideId, TripDao.getInstance(getApplicationContext()));
                    return OfflineDataManager.buildDownloadStatus(getApplicationContext(), guideId, poiTranslated, -1, false, true, true);
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                DownloadItem item = (DownloadItem) result;
                super.onPostExecute(item);
                boolean finishing = isFinishing();
                if (!finishing) {
                    // A guide that is not downloaded yet is queued for download. If it is also
                    // required, only the list is reloaded so its row can show progress; in every
                    // other case the guide is launched at once.
                    if (!item.isDownloaded()) {
                        OfflineDataManager.startDownload(GuideIAMtripActivity.this, item.sku, poiTranslated,
                                AppSettings.getDownloadFlags(getApplicationContext()), finishing);
                    }
                    // finishing is always false at this point, so this clears the busy flag that
                    // was set in onPreExecute.
                    dialogShown = finishing;
                    if (!item.isDownloaded() && item.isRequired()) {
                        reloadGuides(false);
                    } else {
                        launchGuide();
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Pauses row refreshes while the download status is being built.
                dialogShown = true;
            }
        }.execute();
    }

    /**
     * Adapter over one loaded guide list that also supplies the sticky header decoration. Hidden
     * or selected guides are header rows (type 0), other guides are item rows (type 1001), and a
     * position with no guide is type -1, which binds nothing.
     */
    public final class GuideAdapter extends RecyclerView.Adapter implements ItemDecorationProvider {
        private final ArrayList<Guide> items;

        private GuideAdapter(ArrayList<Guide> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Any type other than 0, including -1, is inflated as a guide item row.
            if (viewType == 0) {
                View v = inflater.inflate(R.layout.list_hearder, parent, false);
                HeaderViewHolder vh = new HeaderViewHolder(v);
                return vh;
            } else {
                View v = inflater.inflate(R.layout.guide_in_app_items, parent, false);
                GuideItemViewHolder vh = new GuideItemViewHolder(v);
                return vh;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            int viewType = getItemViewType(position);

            if (viewType == 0) {
                HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
                Guide item = getItem(position);
                String title = item.shortName;
                if (!isBlank(title)) {
                    viewHolder.titleView.setText(title.toUpperCase());
                } else {
                    viewHolder.titleView.setText("");
                }
            } else if (viewType != -1) {
                int itemCount = getItemCount();
                // Each item row is given the next guide so it can hide its separator. With 3
                // guides, position 1 binds (guide 1, guide 2, 2), and position 2, the last, binds
                // (guide 2, null, 2).
                if (position != itemCount - 1 && position + 1 < itemCount) {
                    ((GuideItemViewHolder) holder).bind(
                            getItem(position),
                            getItem(position + 1), position + 1);
                } else {
                    ((GuideItemViewHolder) holder).bind(
                            getItem(position),
                            null, position);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            Guide item = getItem(position);
            if (item == null) {
                return -1;
            } else if (item.isHidden || item.isSelected) {
                return 0;
            } else {
                return 1001;
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * Returns null instead of throwing when the position is outside the list or there is no
         * list.
         */
        private Guide getItem(int position) {
            return position >= 0 && items != null && position < items.size() ? items.get(position) : null;
        }

        @Override
        public boolean hasHeaders() {
            return true;
        }

        @Override
        public int getSpanCount() {
            return 1;
        }

        @Override
        public int getPositionInSection(int headerIndex) {
            return headerIndex;
        }

        @Override
        public int getSectionIndex(int headerIndex) {
            return headerIndex;
        }

        /**
         * Only selected guides get key -201; every other position, including one with no guide,
         * gets -200.
         */
        @Override
        public long getSectionKeyAt(int position) {
            Guide guide = getItem(position);
            if (guide == null) {
                return -200L;
            } else if (guide.isSelected) {
                return -201L;
            } else {
                return -200L;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.list_hearder, parent, false);
            HeaderViewHolder vh = new HeaderViewHolder(v);
            return vh;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            Guide item = getItem(position);
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;


            if (item != null) {
                String title = item.shortName;

                if (!isBlank(title)) {

                    viewHolder.titleView.setText(title.toUpperCase());
                } else {
                    viewHolder.titleView.setText("");
                }
            } else {

                viewHolder.titleView.setText("");
            }

        }


        @Override
        public boolean isHeader(int position) {
            return getItemViewType(position) == 0;
        }

        /**
         * Unlike getSectionKeyAt, this key also gives -201 to owned guides that are not hidden,
         * grouping purchased guides together.
         */
        @Override
        public long getSectionKey(int position) {
            Guide guide = getItem(position);
            if (guide == null) {
                return -200L;
            } else if (guide.isSelected || (!guide.isHidden && guide.isOwned)) {
                // purchased
                return -201L;
            } else {
                return -200L;
            }
        }
    }

    /**
     * Shared download indicator logic for guide rows. downloadState holds 10 for a reset or
     * finished row, 4 while downloading and 2 for an error; any other value is drawn as idle.
     */
    private abstract class BaseGuideViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final CircularDownloadProgressView progressView;
        public int downloadState;
        public int position;
        protected String guideId;

        private BaseGuideViewHolder(View view) {
            super(view);
            progressView = (CircularDownloadProgressView) view.findViewById(R.id.circularDownloadProgressview);
            progressView.setOnClickListener(this);
        }


        /**
         * Draws the indicator for one guide. A blank id hides it; state 10 shows idle; state 4
         * with an intent for this guide follows that intent; state 2 shows an error; anything else
         * shows idle.
         */
        public final void updateDownloadState(String guideId, int downloadState, Intent intent) {
            this.guideId = guideId;
            boolean isBlank = isBlank(guideId);
            if (isBlank) {
                progressView.setVisibility(View.GONE);
                return;
            }
            // Broadcasts are matched to a row by comparing hash codes of the guide id and of the
            // intent's string extra; with no intent, -10 is used instead.
            int guideHash = guideId.hashCode();
            // isBlank is false at this point, so the indicator is always made visible.
            progressView.setVisibility(isBlank?View.GONE:View.VISIBLE);
            boolean clearView = downloadState == 10;
            String brDLHack = "BCD_DL_HACK_FOR_CHINESE_CARACTER";
            int packageNameHash = intent!=null?emptyIfNull(intent.getStringExtra(brDLHack)).hashCode():-10;
            if (clearView) {
                progressView.showIdle();
                return;
            } else if (guideHash == packageNameHash && downloadState == 4) {
                try {


                    if (intent == null) {
                        if (progressView != null) {
                            //Failsafe in case no progress was set
                            progressView.showIdle();
                        }
                        return;
                    }
                    int fbMode2 = intent.getIntExtra("fbMode", -1);

                    // The fbModes 121, 125, 130 and 131 re-enter without an intent; the hashes
                    // then no longer match (for any id whose hash is not -10), so a row in state 4
                    // falls through to idle. Mode 122 leaves the row for the list reload, and
                    // every mode other than 124 is ignored.
                    if (fbMode2 == 121) {
                        handleDownloadIntent(null);
                        return;
                    } else if (fbMode2 == 122) {
                        return;
                    } else if (fbMode2 == 125) {
                        handleDownloadIntent(null);
                        return;
                    } else if (fbMode2 == 130) {
                        handleDownloadIntent(null);
                        return;
                    } else if (fbMode2 == 131) {
                        handleDownloadIntent(null);
                        return;
                    } else if (fbMode2 != 124) {
                        return;
                    }
                    // progress update
                    double[] info = intent.getDoubleArrayExtra("BRODCAST_INFO_INTENT");
                    if (!(isFinishing() || progressView == null || info == null)) {
                        progressView.setVisibility(View.VISIBLE);
                        // The progress is at least 1% of the total in info[0]: with a total of 200
                        // and 50 done it shows 25, and with a total of 1000 and 3 done, max(3, 10)
                        // gives 1.
                        progressView.setProgressValue((int) (Math.max(info[1], Math.abs(info[0] / 100.0)) / info[0] * 100.0));
                    }
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                }
            } else if (downloadState == 2) {
                progressView.showError();
            } else {
                progressView.showIdle();
            }
        }



        /**
         * Moves the row's state from a broadcast for this guide, then redraws it: fbMode 122 sets
         * 10, while 124 or 126126126 sets 4. A null intent only redraws the current state.
         */
        public final void handleDownloadIntent(Intent _intent) {
            int state = downloadState;
            boolean isReset = state == 10;
            if (_intent != null) {
                // only broadcasts for this guide change its state
                boolean forGuide = guideId.hashCode() == (_intent != null ? emptyIfNull(_intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER")).hashCode() : -10);

                if (forGuide) {

                    boolean isRestarted = _intent.getIntExtra("fbMode", -1) == 126126126;
                    boolean isFinished = _intent.getIntExtra("fbMode", -1) == 122;
                    boolean isDownloading = isRestarted || _intent.getIntExtra("fbMode", -1) == 124;

                    if (downloadState != 10 && isFinished) {
                        downloadState = 10;
                    } else if (isDownloading) {
                        downloadState = 4;
                    }
                }
            }
            // The only redraw skipped is a row that was already 10 and is still 10, so a finished
            // row is not reset again by later broadcasts.
            if (!isReset || downloadState != 10) {
                updateDownloadState(guideId, downloadState, _intent);
            }
        }


        @Override
        public void onClick(View v) {
            // A tap on the indicator of a row with a guide that has not finished opens the abort
            // dialog in the error state (2) and runs the row action otherwise. Taps anywhere else,
            // or on a blank or finished row, run the row action.
            boolean isAbort = v.getId() == R.id.circularDownloadProgressview;
            if (isAbort) {
                boolean isBlank = isBlank(guideId);
                if (isBlank || downloadState == 10) {
                    isAbort = false;
                } else {
                    isAbort = downloadState == 2 || isBlank;
                    if (!isAbort) {
                        onItemAction();
                    } else {
                        Navigator.showAbortDownloadDialog(GuideIAMtripActivity.this);
                    }
                    return;
                }
            }
            onItemAction();
        }

        /**
         * Row action for a tap, supplied by the concrete holder.
         */
        protected abstract void onItemAction();
    }

    public static final class HeaderViewHolder extends RecyclerView.ViewHolder {
        // each data item is just a string in this case
        public final TextView titleView;

        public HeaderViewHolder(View v) {
            super(v);
            titleView = (TextView) v;
        }
    }

    /**
     * Item row for one guide: thumbnail, title, free label, separator and the inherited download
     * indicator.
     */
    private final class GuideItemViewHolder extends BaseGuideViewHolder {


        private Guide guide;
        private final View separatorView;
        public ImageView photoView;
        public final TextView titleView;
        public boolean showStatus;
        public String guideCode;
        public TextView statusView;

        public GuideItemViewHolder(View v) {
            super(v);
            // The holder is stored as the view's tag so refreshVisibleItems can find it from a
            // child view; header views have no such tag and are skipped there.
            v.setTag(this);
            v.setOnClickListener(this);
            separatorView = v.findViewById(R.id.separatorIV);
            photoView = ((ImageView) v.findViewById(R.id.photoIV));

            // The photo height is the stored screen height divided by
            // AppPreferences.getMinorVersion().
            photoView.getLayoutParams().height = AppPreferences.getInstance(v.getContext()).screenHeight / AppPreferences.getMinorVersion();

            titleView = (TextView) v.findViewById(R.id.poiTitleTV);
            statusView = (TextView) v.findViewById(R.id.guideStatueTV);

        }

        public void bind(Guide guide, Guide next, int _position) {
            position = _position;
            this.guide = guide;
            // The starting state comes from the guide's sortPriority and is drawn with no intent,
            // so a row shows progress only after a matching broadcast arrives.
            downloadState = this.guide.sortPriority;
            updateDownloadState(this.guide.shortName, downloadState, null);

            separatorView.setVisibility(View.VISIBLE);
            // The separator is hidden under the last row and above a hidden guide, which is drawn
            // as a header row.
            if (next == null) {
                //last
                separatorView.setVisibility(View.GONE);
            } else if (next.isHidden) {
                separatorView.setVisibility(View.GONE);
            }
            showStatus = guide.isFree;
            statusView.setVisibility(guide.isFree ? View.VISIBLE : View.GONE);
            Context context = GuideIAMtripActivity.this.getApplicationContext();
            final String brdID = guide.shortName;
            if (brdID != null) {
                AppPaths appPaths = AppPaths.getInstance(context);
                String name = brdID.toLowerCase(Locale.getDefault()) + imageSuffix;
                ImageLoader.load(name, "graphics", photoView, appPaths.getGraphicsDir());
            } else {

                photoView.setImageBitmap(null);
            }
            guideId = guide.shortName;
            guideCode = guide.getCleanKey();

            titleView.setText(guide.getLocalizedTitle(context));
        }


        @Override
        protected void onItemAction() {

            boolean finishing = isFinishing();
            if (finishing) {
                return;
            }


            Context context = getApplicationContext();
            // These settings are stored before any branch, so the loading and launch steps that
            // follow read the language and the translated flag of the guide that was tapped.
            AppSettings.setCategoryLanguage(guideId, context);
            boolean showDetails = !guide.isUnlocked();
            AppSettings.setCategoryPoiTranslated(showDetails, context);
            if (guide.isUnlocked()) {
                new AsyncTask() {

                    @Override
                    protected Object doInBackground(Object[] params) {
                        return loadDownload();
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        DownloadItem item = (DownloadItem) result;
                        super.onPostExecute(item);
                        boolean finishing = isFinishing();
                        if (!finishing) {
                            // With no status, a missing download or a guide that is not required,
                            // a download is started. Launch needs a status that is downloaded or
                            // not required, so a guide that is neither downloaded nor required is
                            // both downloaded and launched.
                            if (item == null || !item.isDownloaded() || !item.isRequired()) {
                                OfflineDataManager.startDownload(GuideIAMtripActivity.this, guideId, finishing, -1, finishing);
                            }
                            if (!(item == null || preferences == null)) {
                                if (item.isDownloaded() || !item.isRequired()) {
                                    launchGuide();
                                }
                            }
                        }
                    }

                    private DownloadItem loadDownload() {
                        try {


                            Context context = getApplicationContext();
                            TripDao tripDao = TripDao.getInstance(context);
                            GuideQueries.selectGuide(guideId, tripDao);
                            return OfflineDataManager.buildDownloadStatus(getApplicationContext(), guideId, false, -1, false, true, true);
                        } catch (Exception e) {
                            AndroidUtils.reportException(e, false);
                            return null;
                        }
                    }
                }.execute();
            } else {

                // The match ignores case, and selectedGuideId is cleared first so that only one
                // tap uses it.
                if (guideId.equalsIgnoreCase(selectedGuideId)) {
                    selectedGuideId = null;
                    loadGuide(guideId);
                } else {
                    GuideInAppDialog.showGuideDialog(getSupportFragmentManager());
                }
            }
        }

    }
    /**
     * Runs the coalesced download broadcast on the main thread. It holds the activity only weakly,
     * so a pending message does not keep it reachable through this handler.
     */
    private static final class BroadcastHandler extends Handler {
        private final WeakReference<GuideIAMtripActivity> activityRef;

        BroadcastHandler(GuideIAMtripActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GuideIAMtripActivity activity = activityRef.get();
            if (activity != null) {
                boolean finished = activity.isFinishing();
                if (finished) {
                    return;
                }
                try {
                    Intent intent = (Intent) msg.obj;
                    finished = activity.isFinishing();
                    if (finished) {
                        return;
                    }
                    try {
                        final Context context = activity.getApplicationContext();
                        int fbMode = intent.getIntExtra("fbMode", -1);
                        // Error and prompt dialogs by fbMode: 130 shows the settings error with
                        // the intent's info string, 121121 asks to download guide data (event 7),
                        // 131 shows the download error, and 121 offers to retry (event 2110).
                        if (fbMode == 130) {
                            String url = intent.getStringExtra("BRODCAST_INFO_INTENT");
                            activity.showSettingsError(url);
                        } else if (fbMode == 121121) {
                            String title = UiHelper.getSettingsLabel(context);
                            String message = activity.getString(R.string.We_need_to_download_guide_s_data);
                            message += "\n" + activity.getString(R.string.Do_you_want_to_proceed_now__);
                            activity.sendSettingsMessageDialogDelay(title, activity.getString(R.string.try_again), message, 7);
                        } else if (fbMode == 131) {
                            activity.showDownloadError(intent);
                        } else if (fbMode == 121) {
                            String downloadError = intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER");
                            Navigator.showConfirmDialog(activity, activity.getString(R.string.Contact_us), activity.getString(R.string.try_again), activity.getString(R.string.There_was_an_error_while_downloading_the__STRING__file___Please_try_again___If_it_continues_please_contact_us_at_STRING, downloadError, "support@guide.example"), 2110);
                        }
                    } catch (Exception e) {
                        AndroidUtils.reportException(e, finished);
                    }

                    // Runs for every fbMode, after any dialog, so rows are updated even when
                    // showing a dialog failed.
                    activity.refreshVisibleItems(intent);
                } catch (Exception e) {
                    AndroidUtils.reportException(e, finished);
                }
            }
        }
    }

    /**
     * Passes one download broadcast to the holder of each visible row, in position order. It does
     * nothing while finishing or busy, and stops part way if scrolling starts or the activity
     * becomes busy.
     */
    public final void refreshVisibleItems(Intent _intent) throws Exception {
        if (isFinishing() || dialogShown) {
            return;
        }

        int firstVisibleItem = guideList.getFirstVisiblePosition();
        int i = guideList.getLastVisiblePosition();
        // One extra position past the last visible one is included when the child count allows it.
        int j = i + 1;
        if (j < guideList.getChildCount()) {
            i = j;
        }
        for (int position = firstVisibleItem; !isFinishing() && position <= i; position++) {
            // A position is mapped to a child by its offset from the first visible position, and
            // the loop stops at the first offset with no child.
            int childIndex = position - firstVisibleItem;
            if (childIndex >= guideList.getChildCount()) {
                break;
            }
            if (isScrolling||dialogShown) {
                break;
            }
            View v = guideList.getChildAt(childIndex);

            if (v != null) {

                Object tag = v.getTag();
                if (tag instanceof BaseGuideViewHolder) {
                    ((BaseGuideViewHolder) tag).handleDownloadIntent(_intent);
                }
            }
        }
        int fbMode = _intent.getIntExtra("fbMode", -1);
        // A finished download also schedules a redraw from the main thread queue.
        if (fbMode == 122) {
            guideList.postInvalidate();
        }
    }

    @Override
    public final void onSettingsChanged() {
        boolean finished = isFinishing();
        if (!finished && preferences != null) {
            // A settings change looks for a pending guide download in the background, and that
            // task reloads the list.
            new PendingDownloadTask(this).execute();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onNameEntered() {
        final Context context = getApplicationContext();
        // Completes option 40: once a name is entered, the app's own guide is loaded with the
        // translated flag off.
        AppSettings.setCategoryPoiTranslated(false, context);
        AppSettings.getInstance(context);
        final String appKey = AppSettings.getAppNameLower();
        loadGuide(appKey);
    }

    /**
     * Options from the guide dialog: 40 asks for an itinerary name, 41 and 42 load the app's guide
     * with the translated flag on or off and remember it as selected, 43 starts a purchase, 44
     * reloads with purchases restored and 45 syncs in the background.
     */
    @Override
    public final void onOptionSelected(int option) {
        Context context = getApplicationContext();
        switch (option) {
            case 40:
                AppSettings.setCategoryPoiTranslated(true, context);
                ItineraryNameDialogFragment.showDialog(getSupportFragmentManager());
                break;
            case 41:
                AppSettings.setCategoryPoiTranslated(true, context);
                AppSettings.getInstance(context);
                final String appKey = AppSettings.getAppNameLower();
                selectedGuideId = appKey;
                loadGuide(appKey);
                break;

            case 42:
                AppSettings.setCategoryPoiTranslated(false, context);

                AppSettings.getInstance(context);
                final String appKey2 = AppSettings.getAppNameLower();
                selectedGuideId = appKey2;
                loadGuide(appKey2);
                break;
            case 43:
                AppSettings.getInstance(context);
                final String appName = AppSettings.getAppName(context);
                launchPurchase(appName, true);
                break;
            case 44:
                reloadGuides(true);
                break;
            case 45:
                syncInBackground();
                break;
            default:
                break;
        }
    }
}
