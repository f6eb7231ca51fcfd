/*
 * Shows a full-screen dialog that lists the guides for the currently selected SKU and lets the
 * user delete each guide's local data. A loader (id 0) fetches the list off the UI thread, and
 * GuideItemAdapter binds one row per guide. Each row's waiting button either deletes at once or
 * first opens a confirmation dialog, whose answer comes back through handleEvent as event 955.
 * Both paths call deleteGuideData in the background and then restart loader 0 so the list is
 * rebuilt. Dismissing the dialog starts DataSyncService.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.api.InAppConfigLoader;
import com.velbevik.core.AppPaths;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.sync.DataSyncService;
import com.velbevik.model.Guide;
import com.velbevik.model.GuideQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * The loader callbacks drive the guide list, and handleEvent receives the confirmation result
 * raised from a row's delete button.
 */
public class ClearDataFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<ArrayList<Guide>>, BaseDialogFragment.LocationListener {
    @Override
    public void onLoadFinished(Loader<ArrayList<Guide>> loader, ArrayList<Guide> data) {
        // Nothing is touched before onViewCreated has set listView or after state is saved; null
        // data (a failed load) and an empty list both show the empty view.
        if (listView != null) {
            if (!isStateSaved()) {
                if (data == null || data.isEmpty()) {
                    listView.setAdapter(null);
                    listView.showEmptyView();
                } else {
                    listView.hideEmptyView();
                    listView.setAdapter(new GuideItemAdapter(data));
                }
            }
        }
    }


    /**
     * Any dialog already registered under this class's tag is removed first, so only one instance
     * is shown at a time.
     */
    public static void show(FragmentManager fragmentManager) {
        removeExistingDialog(fragmentManager, ClearDataFragment.class.toString());

        ClearDataFragment dlg = new ClearDataFragment();
        dlg.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        dlg.setArguments(new Bundle());
        dlg.show(fragmentManager, ClearDataFragment.class.toString());
    }

    /**
     * Returns false only for a blank guide code. Any other code returns true, even when a step
     * below throws. The database rows go first, then the map file, then the route directory, and
     * finally the per-guide flag is reset.
     */
    static boolean deleteGuideData(String guideCode, Context context) {
        if (AppUtils.isBlank(guideCode)) {
            return false;
        }
        // One try covers every step, so an exception in an early step is reported and skips the
        // later ones.
        try {
            TripDao dao = TripDao.getInstance(context);
            GuideQueries.deleteGuide(dao, guideCode);

            final AppPreferences appSettings = AppPreferences.getInstance(context);
            final AppPaths appPaths = AppPaths.getInstance(context);

            final String writeableDir = appPaths.getDbParentDir();

            // Makes sure the database's parent directory exists; the result of mkdirs is ignored.
            final File dir = new File(writeableDir + "/");
            dir.mkdirs();

            final String mapPath = appPaths.getMapFilePath(guideCode);
            final File mapFile = new File(mapPath);
            // The delete result is ignored, so a map file that is already missing is not an error.
            mapFile.delete();

            final String routePath = appPaths.getRoutePath(guideCode);
            final File routeFile = new File(routePath);
            // The route path is a directory, so it is removed recursively rather than with
            // File.delete.
            AppUtils.deleteDirectory(routeFile);

            // The secure flag keyed by this prefix plus the guide code is set back to false for
            // the deleted guide.
            appSettings.putBooleanSecure("KY_DO_NOT_CHECK_WIKI_n" + guideCode, false);

        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_voyage_edit_activity, container, false);
    }

    /**
     * This is null until onViewCreated runs, so the loader callbacks check it before use.
     */
    private StickyListHeadersRecyclerGridView listView;

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // The back button dismisses the dialog, which goes through onDismiss and starts the sync
        // service.
        rootView.findViewById(R.id.backBtn).setOnClickListener(new DismissClickListener(this));

        listView = (StickyListHeadersRecyclerGridView) rootView.findViewById(R.id.recyclerViewList);
        listView.setEmptyView(rootView.findViewById(R.id.emptyView));
        UtilsRecyclerView.setupSpeedyList(listView, getContext(), false, 1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader 0 is started once the activity exists. Both delete paths later restart the same
        // id to refresh the list.
        AnalyticsLogger.logActivityView("Clean-data");

        // init loader
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<ArrayList<Guide>> onCreateLoader(int id, Bundle args) {
        return new GuideListLoader(getContext());
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Guide>> loader) {
        // Drops the adapter so the list no longer shows the reset loader's data, unless state is
        // already saved.
        if (listView != null) {
            if (!isStateSaved()) {
                listView.setAdapter(null);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Every dismissal starts the sync service, whether or not anything was deleted.
        DataSyncService.start(getContext());
    }

    /**
     * Only event 955 with a non-empty parameter is handled. validate passes the same event code
     * and the row's guide code to showConfirmDialog.
     */
    @Override
    public final void handleEvent(int event, final String parameter, Object tag) {
        // 955 is the delete confirmation dialog
        if (event == 955 && parameter != null && parameter.length() > 0) {
            // Deletion runs off the UI thread. The Boolean result is always TRUE and is not read
            // in onPostExecute.
            final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                    // The hosting activity gets message 95 through sendHandlerMessage before the
                    // work starts, and gets the same code through sendArgMessage once it finishes.
                    super.onPreExecute();
                    ((BaseMtripActivity) getActivity()).sendHandlerMessage(95);
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    deleteGuideData(parameter, getContext());
                    return Boolean.TRUE;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // When state is saved, the UI update and the list reload are skipped.
                    // Otherwise a "Done" notice is shown and loader 0 is restarted so the deleted
                    // guide drops out of the list.
                    if (!isStateSaved()) {
                        ((BaseMtripActivity) getActivity()).sendArgMessage(95);

                        TripUtils.showNoticeResource((BaseMtripActivity) getActivity(), R.string.Done);
                        getLoaderManager().restartLoader(0, null, ClearDataFragment.this);
                    }
                }
            };
            task.execute();
        }
    }

    /**
     * Delayed and ignored events need no handling here.
     */
    @Override
    public final void handleDelayedEvent(int event, String parameter, Object tag) {

    }

    @Override
    public final void onEventIgnored(int event) {

    }

    /**
     * Loads the guide list on a worker thread for loader 0.
     */
    private static final class GuideListLoader extends AsyncTaskLoader<ArrayList<Guide>> {
        GuideListLoader(Context context) {
            super(context);
        }

        @Override
        public ArrayList<Guide> loadInBackground() {
            return loadGuides();
        }

        /**
         * Reads the selected SKU from the database and passes it, along with the app name, to
         * InAppConfigLoader. Any exception is reported and null is returned, which onLoadFinished
         * shows as the empty view.
         */
        private ArrayList<Guide> loadGuides() {
            ArrayList<Guide> data = null;
            String sku;
            try {
                TripDao dao = TripDao.getInstance(getContext());
                sku = GuideQueries.getSelectedSku(dao);

                data = InAppConfigLoader.loadGuidesFor(getContext(), sku, getContext().getString(R.string.app_name));
            } catch (Exception e) {
                AndroidUtils.reportException(e, false);
                data = null;
            }
            return data;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Each start forces a fresh load, because no result is cached for deliverResult to
            // reuse.
            forceLoad();
        }
    }

    /**
     * Keeps the list reference it was given; a reload builds a new adapter instead of changing
     * this one.
     */
    private final class GuideItemAdapter extends RecyclerView.Adapter<GuideItemViewHolder> {
        private final ArrayList<Guide> items;

        GuideItemAdapter(ArrayList<Guide> items) {
            this.items = items;
        }

        @Override
        public final GuideItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GuideItemViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.guide_in_app_items_edit, parent, false));
        }

        @Override
        public final void onBindViewHolder(GuideItemViewHolder holder, int position) {
            Guide guide = null;
            // A null list or an out-of-range position binds null, which hides the row.
            if (position >= 0 && items != null && position < items.size()) {
                guide = items.get(position);
            }
            holder.bind(guide);
        }

        @Override
        public final int getItemCount() {
            return items != null ? items.size() : 0;
        }
    }

    private final class GuideItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set by bind and read by the waiting-task callbacks, so they always act on the guide this
         * row currently shows.
         */
        public String guideCode;
        public final TextView titleView;
        public final Button clearButton;

        public GuideItemViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.poiTitleTV);
            clearButton = (Button) itemView.findViewById(R.id.clearDataBtn);

            ((WaitingButton) itemView.findViewById(R.id.waitingClearDataBtn)).setWaitingTask(new WaitingButton.WaitingTask() {
                @Override
                public final void onStart() {
                    // Prevents repeated taps while the task runs; bind enables the button again
                    // when the row is rebound after the reload.
                    clearButton.setEnabled(false);
                }

                @Override
                public final boolean validate() {
                    // Looks up the setting for this guide code and passes it to
                    // AppPreferences.isAlwaysShowAccommodation. When that returns true, a
                    // Delete/Cancel dialog tagged with event 955 and the guide code opens in the
                    // child fragment manager. handleEvent then does the deletion. The method
                    // returns true only when no dialog was opened.
                    final Context context = getContext();
                    AppSettings.getInstance(context);
                    boolean confirm = AppPreferences.isAlwaysShowAccommodation(
                            AppSettings.valueOrEmpty(context, guideCode),
                            context);
                    if (confirm) {
                        // ask for confirmation before deleting
                        FragmentManager fragmentManager = getChildFragmentManager();
                        Navigator.showConfirmDialog(
                                fragmentManager,
                                getString(R.string.Delete),
                                getString(R.string.Cancel),
                                getString(R.string.This_guide_may_not_be_downloaded_again_using_the_same_code___Are_you_sure_you_want_to_delete_it__),
                                955,
                                guideCode);
                    }
                    return !confirm;
                }

                @Override
                public final Object doInBackground() {
                    // Uses the same deleteGuideData as the confirmation path in handleEvent.
                    deleteGuideData(guideCode, getContext());
                    return Boolean.TRUE;
                }

                @Override
                public final boolean onResult(Object result) {
                    // Reloads the list through loader 0 and logs the deletion; the method always
                    // returns false.
                    getLoaderManager().restartLoader(0, null, ClearDataFragment.this);
                    AnalyticsLogger.logUserAction("delete guide");
                    return false;
                }
            });
        }

        /**
         * Stores shortName as the code that the delete callbacks use and shows the localised
         * title.
         */
        private void bind(Guide guide) {
            if (guide == null) {
                itemView.setVisibility(View.GONE);
                return;
            }

            itemView.setVisibility(View.VISIBLE);

            guideCode = guide.shortName;
            titleView.setText(guide.localTitle);
            clearButton.setEnabled(true);
        }
    }
}
