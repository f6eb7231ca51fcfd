/*
 * Shows a full-screen "more" menu dialog. Loader 0 builds a list of Article2 entries in the
 * background, five fixed items followed by the legal documents from the trip database, and
 * MenuAdapter displays them; a tap dispatches on the entry's ownerId. The loader starts in
 * onActivityCreated, restarts in onSettingsChanged and is destroyed in onDestroy. A settings
 * change relayed from the nested SettingsDialogFragment also sets reloadOnDismiss, so dismissing
 * this dialog starts a download with state and passes the notice on.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.AppPaths;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.model.Article2;
import com.velbevik.model.ArticleDescription;
import com.velbevik.model.LegalDocument;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.web.BaseWebViewDialog;

import java.util.ArrayList;

public class MoreDialogFragment extends BaseDialogFragment implements
        LoaderManager.LoaderCallbacks,
        BaseDialogFragment.LocationListener,
        GeneralSettingsFragment.OnSettingsChangedListener {

    private StickyListHeadersRecyclerGridView recyclerView;
    private TextView logoutButton;
    private TextView titleView;
    /**
     * Set only by onSettingsChanged and read in onDismiss; it stays false unless settings changed
     * while this dialog was open.
     */
    private boolean reloadOnDismiss;

    /**
     * Calls removeExistingDialog with the class tag, then shows a new full-screen instance whose
     * arguments set show_best_app_new and onLanguageChange to false.
     */
    public static void showMoreDialog(FragmentManager fragmentManager) {
        removeExistingDialog(fragmentManager, MoreDialogFragment.class.toString());

        MoreDialogFragment fragment = new MoreDialogFragment();
        fragment.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen);

        Bundle arguments = new Bundle();
        arguments.putBoolean("show_best_app_new", false);
        arguments.putBoolean("onLanguageChange", false);
        fragment.setArguments(arguments);

        fragment.show(fragmentManager, MoreDialogFragment.class.toString());
    }

    @Override
    public final void handleEvent(int clickFlag, String url, Object extra) {
        // Log-out starts a background sync on the host activity instead of being forwarded; every
        // other event goes to the activity's handleEvent.
        if (clickFlag == R.string.Log_out_from_account) {
            ((BaseMtripActivity) getActivity()).syncInBackground();
        } else {
            ((BaseMtripActivity) getActivity()).handleEvent(clickFlag, url, extra);
        }
    }

    @Override
    public final void handleDelayedEvent(int clickFlag, String url, Object extra) {
        ((BaseMtripActivity) getActivity()).handleDelayedEvent(clickFlag, url, extra);
    }

    /**
     * Ignored events are dropped here, whereas SettingsDialogFragment forwards them to the
     * activity.
     */
    @Override
    public final void onEventIgnored(int clickId) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys loader 0 and releases the list before the view references are cleared.
        getLoaderManager().destroyLoader(0);
        if (recyclerView != null) {
            recyclerView.release();
        }
        recyclerView = null;
        titleView = null;
        logoutButton = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_container_panel_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.backBtn).setOnClickListener(new MoreDialogDismissListener(this));

        recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.setupSpeedyList(recyclerView, getContext(), false, 1);

        logoutButton = (TextView) view.findViewById(R.id.logoutBtn);
        titleView = (TextView) view.findViewById(R.id.titleTV);
        // The logout button and title belong to the shared layout and are hidden in this dialog.
        logoutButton.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Acts only after a settings change: it starts a download with state, then notifies the
        // parent fragment if that listens, otherwise the activity; the return keeps both from
        // being notified.
        if (reloadOnDismiss) {
            DownloadLauncher.startDownloadWithState(getContext());
            if (getParentFragment() instanceof GeneralSettingsFragment.OnSettingsChangedListener) {
                ((GeneralSettingsFragment.OnSettingsChangedListener) getParentFragment()).onSettingsChanged();
                return;
            }
            if (getActivity() instanceof GeneralSettingsFragment.OnSettingsChangedListener) {
                ((GeneralSettingsFragment.OnSettingsChangedListener) getActivity()).onSettingsChanged();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts loader 0, the same id that onSettingsChanged restarts and onDestroy destroys.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<ArrayList<Article2>> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<ArrayList<Article2>>(getActivity()) {
            @Override
            public final ArrayList<Article2> loadInBackground() {
                return loadMenuItems();
            }

            // The fixed entries use menu ids as ownerId: -10003 delete, -108 restore, -100
            // settings, 22 help, 6 about. Legal documents use their sort order as the id and carry
            // their html. Any exception is reported and null is returned; onLoadFinished ignores
            // null, so a failure leaves the current adapter in place.
            private ArrayList<Article2> loadMenuItems() {
                ArrayList<Article2> menuItems = new ArrayList<>();
                try {
                    menuItems.add(new Article2(-10003, getString(R.string.Delete_guides_and_maps), " 3 "));
                    menuItems.add(new Article2(-108, getString(R.string.Restore_purchased), " N "));
                    menuItems.add(new Article2(-100, getString(R.string.Settings), " 1 "));
                    menuItems.add(new Article2(22, getString(R.string.Help), " q "));
                    menuItems.add(new Article2(6, getString(R.string.About), " t "));

                    TripDao tripDao = TripDao.getInstance(getContext());
                    ArrayList<LegalDocument> items = LegalDocument.getLegalDocuments(tripDao);
                    for (LegalDocument legalDocument : items) {
                        menuItems.add(new Article2(legalDocument.getSortOrder(), legalDocument.getTitle(getResources()), legalDocument.getTypeMarker(), legalDocument.html));
                    }

                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return null;
                }
                return menuItems;
            }

            @Override
            protected final void onStartLoading() {
                super.onStartLoading();
                // AsyncTaskLoader does not run loadInBackground on its own; forcing a load on each
                // start is what triggers it, and it runs again on every start.
                forceLoad();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        ArrayList<Article2> items = (ArrayList<Article2>) data;
        // A new adapter is set only for a non-null, non-empty list while the activity is not
        // finishing.
        if (recyclerView != null && items != null) {
            boolean isEmpty = items.isEmpty();
            if (!isEmpty && !isActivityFinishing()) {
                recyclerView.setAdapter(new MenuAdapter(items));
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (recyclerView != null && !isActivityFinishing()) {
            // Detaches the old list when the loader is reset, unless the activity is finishing.
            recyclerView.setAdapter(null);
        }
    }

    @Override
    public final void onSettingsChanged() {
        // Marks that dismissing must reload and pass the notice on, then restarts loader 0 so the
        // menu titles are read again from resources in the new language.
        reloadOnDismiss = true;
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Wraps the list it was given; positions outside that list, or a null list, yield null items,
     * which binding skips and clicks ignore.
     */
    private final class MenuAdapter extends RecyclerView.Adapter {
        private final ArrayList<Article2> items;

        private MenuAdapter(ArrayList<Article2> menuItems) {
            items = menuItems;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new MenuViewHolder(inflater.inflate(R.layout.more_panel_list_item, parent, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MenuViewHolder panelHolder = (MenuViewHolder) holder;
            Article2 item = getItem(position);

            if (item == null) {
                return;
            }

            TextView titleTV = panelHolder.titleView;
            String label = item.label;
            if (!TextUtils.isEmpty(label)) {
                // Labels such as " 3 " carry surrounding spaces, so the trimmed text goes into the
                // icon view, or an empty string when the label is blank.
                panelHolder.iconView.setText(label.trim());
            } else {
                panelHolder.iconView.setText("");
            }
            titleTV.setText(item.title);
        }

        @Override
        public final long getItemId(int position) {
            Article2 item = getItem(position);
            // Uses the entry's ownerId as the stable id, or -1 for a position outside the list.
            return item != null ? item.ownerId : -1;
        }

        @Override
        public final int getItemCount() {
            return items != null ? items.size() : 0;
        }

        private Article2 getItem(int position) {
            if (position < 0 || items == null || position >= items.size()) {
                return null;
            }
            return items.get(position);
        }

        @Override
        public final int getItemViewType(int position) {
            return 0;
        }

        final class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public final TextView iconView;
            public final TextView titleView;

            public MenuViewHolder(View itemView) {
                super(itemView);
                itemView.setBackgroundResource(R.drawable.bkg_button_dialog_white_no_border);
                iconView = (TextView) itemView.findViewById(R.id.itemIconIV);
                titleView = (TextView) itemView.findViewById(R.id.itemTitleTV);
                itemView.setOnClickListener(this);
            }

            /**
             * Dispatches on ownerId, and each handled branch returns; ids without a branch do
             * nothing. For example, tapping the Settings entry (-100) opens SettingsDialogFragment
             * in this dialog's child manager, which makes this dialog its parent for settings
             * notices.
             */
            @Override
            public final void onClick(View v) {
                Article2 item = getItem(getLayoutPosition());
                if (item == null) {
                    return;
                }

                int menuId = item.ownerId;
                // -106 starts an import sync; -1000 and -1002 open the entry's html in a web
                // dialog.
                if (menuId == -106) {
                    SyncLauncher.startImportSync(getActivity(), false, true, false, "aruba");
                    return;
                }

                if (menuId == -1000 || menuId == -1002) {
                    BaseWebViewDialog.openUrlDialog(getChildFragmentManager(), menuId, item.html, true, false);
                    return;
                }

                if (menuId == -10003) {
                    // Delete guides and maps first starts a download with state, then shows
                    // ClearDataFragment.
                    DownloadLauncher.startDownloadWithState(getContext());
                    ClearDataFragment.show(getChildFragmentManager());
                    return;
                }

                if (menuId == 22) {
                    FragmentActivity activity = getActivity();
                    // Help shows the FAQ text of category 11 with a file URL base under the app
                    // data directory. The default of true applies only when the argument is
                    // missing, and showMoreDialog sets it to false.
                    String categoryTexts = ArticleDescription.getCategoryTexts(TripDao.getInstance(getContext()), 11);
                    String dataDir = AppPaths.getInstance(getContext()).getDataDir();
                    String baseUrl = "file://" + dataDir + "/files";
                    boolean showBestAppNew = getArguments().getBoolean("show_best_app_new", true);
                    Navigator.showWebContentDialog(activity.getSupportFragmentManager(), categoryTexts, getString(R.string.FAQ), baseUrl, -1, showBestAppNew);
                    return;
                }

                if (menuId == -100) {
                    SettingsDialogFragment.showSettingsDialog(getChildFragmentManager());
                    return;
                }

                if (menuId == -108) {
                    BaseMtripActivity settingsActivity = (BaseMtripActivity) getActivity();
                    // Restore proceeds only when ensureConnected passes and then opens
                    // GuideIAMtripActivity with restore_previous_p set to true.
                    if (settingsActivity.ensureConnected(R.string.To_restore_your_purchased_guides_you_need_to_be_connected_to_the_internet)) {
                        Navigator.startIntent(getActivity(), false, new Intent(getActivity(), GuideIAMtripActivity.class).putExtra("restore_previous_p", true));
                    }
                    return;
                }

                if (menuId == 6) {
                    // About loads the intro text off the main thread, returning null on an
                    // exception. onPostExecute skips the dialog when the activity is finishing or
                    // the text is blank; isActivityGone is false when the dialog is shown, so
                    // false is the argument's default.
                    new AsyncTask() {
                        @Override
                        protected final Object doInBackground(Object[] params) {
                            return loadIntroText();
                        }

                        private String loadIntroText() {
                            try {
                                return ArticleDescription.getIntroText(TripDao.getInstance(getContext()));
                            } catch (Exception e) {
                                AndroidUtils.reportException(e, false);
                                return null;
                            }
                        }

                        @Override
                        protected final void onPostExecute(Object description) {
                            String desc = (String) description;
                            super.onPostExecute(desc);

                            boolean isActivityGone = isActivityFinishing();
                            if (isActivityGone || AppUtils.isBlank(desc)) {
                                return;
                            }

                            String dataDir = AppPaths.getInstance(getContext()).getDataDir();
                            String baseUrl = "file://" + dataDir + "/files";
                            Navigator.showWebContentDialog(getChildFragmentManager(), desc, getString(R.string.About), baseUrl, -1, getArguments().getBoolean("show_best_app_new", isActivityGone));
                        }
                    }.execute();
                }
            }
        }

    }

}
