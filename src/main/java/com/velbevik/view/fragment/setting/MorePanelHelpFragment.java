/*
 * Lists help articles for a guide. A background loader fetches them, and onLoadFinished either
 * shows them in a grid or, when there is exactly one, opens it straight away in a web content
 * dialog. Tapping a row loads the article's full description, runs a lookup of guide, category and
 * title, and shows the HTML in the same kind of dialog. When the "auto_repl_bl" argument is true,
 * newlines are turned into <br/> before the HTML is shown.
 */
package com.velbevik.view.fragment.setting;

import android.database.Cursor;
import android.os.Bundle;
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
import com.velbevik.Navigator;
import com.velbevik.core.AppPaths;
import com.velbevik.dao.Database;
import com.velbevik.model.ArticleDescription;
import com.velbevik.model.Article2;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseMtripFragment;

import java.util.ArrayList;

public class MorePanelHelpFragment extends BaseMtripFragment implements LoaderManager.LoaderCallbacks<ArrayList<Article2>> {
    /**
     * Set in onViewCreated and released and nulled in onDestroy; callbacks check it for null
     * because a load can finish after the view is gone.
     */
    private StickyListHeadersRecyclerGridView gridView;

    @Override
    public void onLoadFinished(Loader<ArrayList<Article2>> loader, ArrayList<Article2> items) {
        // items is null when loading failed; an empty list or a finishing activity leaves the grid
        // unchanged.
        if (gridView != null && items != null) {
            boolean empty = items.isEmpty();
            if (!empty && !isActivityFinishing()) {
                if (items.size() == 1) {
                    Article2 article = items.get(0);
                    Navigator.showWebContentDialog(getChildFragmentManager(), (article == null || article.html == null) ? null : isAutoReplyEnabled() ? article.html.replace("\n", "<br/>") : article.html, article != null ? article.title : "", "file://" + AppPaths.getInstance(getActivity().getApplicationContext()).getGraphicsRoot(), -1, true);
                } else {
                    gridView.setAdapter(new HelpAdapter(items));
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_view_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gridView = view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.setupSpeedyList(gridView, getActivity().getApplicationContext(), false, 1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 pairs with destroyLoader(0) in onDestroy; initLoader reuses an existing
        // loader with that id instead of creating a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<ArrayList<Article2>> onCreateLoader(int id, Bundle args) {
        // No result is cached, so onStartLoading forces a fresh background load each time the
        // loader starts.
        return new AsyncTaskLoader<ArrayList<Article2>>(getActivity()) {
            @Override
            protected final void onStartLoading() {
                super.onStartLoading();
                forceLoad();
            }

            @Override
            public final ArrayList<Article2> loadInBackground() {
                try {
                    // Failures are reported and turned into null, which onLoadFinished ignores.
                    return loadHelpItems();
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return null;
                }
            }
        };
    }

    /**
     * Runs on the loader's background thread; subclasses can override it to change which articles
     * are listed.
     */
    protected ArrayList<Article2> loadHelpItems() {
        return Article2.getArticlesForGuide(22, null, getDatabase());
    }

    /**
     * Returns the "auto_repl_bl" argument, or false when there are no arguments or the key is
     * absent, since Bundle.getBoolean defaults to false.
     */
    public final boolean isAutoReplyEnabled() {
        boolean z = false;
        if (getArguments() != null) {
            z = getArguments().getBoolean("auto_repl_bl");
            if (!z) {
                z = false;
            }
        }
        return z;
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Article2>> loader) {
        // Drops the adapter so the grid stops using data from the reset loader.
        if (gridView != null && !isActivityFinishing()) {
            gridView.setAdapter(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(0);
        if (gridView != null) {
            gridView.release();
        }
        gridView = null;
    }

    /**
     * Keeps the list it is given as is; getItem turns any out-of-range position, or a null list,
     * into null.
     */
    private final class HelpAdapter extends RecyclerView.Adapter {
        private final ArrayList<Article2> items;

        private HelpAdapter(ArrayList<Article2> arrayList) {
            this.items = arrayList;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
            return new HelpViewHolder(((LayoutInflater) MorePanelHelpFragment.this.getActivity().getSystemService("layout_inflater")).inflate(R.layout.list_view_v3_item_navigation_no_icon, parent, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            HelpViewHolder viewHolder = (HelpViewHolder) holder;
            Article2 item = getItem(position);
            if (item != null) {
                viewHolder.titleView.setText(item.title);
            }
        }

        @Override
        public final long getItemId(int position) {
            Article2 item = getItem(position);
            // The article's ownerId serves as the item id, and -1 is used for a missing item.
            return item != null ? (long) item.ownerId : -1;
        }

        @Override
        public final int getItemCount() {
            return this.items != null ? this.items.size() : 0;
        }

        private Article2 getItem(int position) {
            if (position < 0 || this.items == null || position >= this.items.size()) {
                return null;
            }
            return this.items.get(position);
        }

        final class HelpViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final TextView titleView;

            public HelpViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                itemView.setBackgroundResource(R.drawable.bkg_button_dialog_white_no_border);
                this.titleView = itemView.findViewById(R.id.itemBtn1);
            }

            @Override
            public final void onClick(View view) {
                // A null article, for example from a stale position, makes the tap do nothing.
                Article2 article = HelpAdapter.this.getItem(getLayoutPosition());
                if (article == null) {
                    return;
                }
                // The full description is looked up by ownerId; when it has a subject, that
                // subject replaces the title on the list item and is used as the dialog title.
                ArticleDescription article2 = ArticleDescription.loadArticle(MorePanelHelpFragment.this.getDatabase(), article.ownerId);
                String html = null;
                if (article2 != null) {
                    html = article2.textHtml;
                }
                if (!(article2 == null || article2.subject == null)) {
                    article.title = article2.subject;
                }
                Database database = MorePanelHelpFragment.this.getDatabase();
                BaseMtripActivity activity = (BaseMtripActivity) MorePanelHelpFragment.this.getActivity();
                Cursor c = null;
                try {
                    // When the query returns a row, checkMtripPackage(false, false) is called on
                    // the activity; any exception is only reported, the cursor is closed in
                    // finally, and the dialog still opens.
                    c = database.rawQuery(" SELECT (select zname FROM zguide where zisselected=1 limit 1),ZARTICLECATEGORY.zname,zarticle.ztitle FROM zarticle LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY WHERE zarticle.zidmtrip=" + article.ownerId, (String[]) null);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            String GuideName = c.getString(0);
                            String CategoryName = c.getString(1);
                            String ArticleTitle = c.getString(2);
                            String result = GuideName + "/" + CategoryName + "/" + ArticleTitle;
                            activity.checkMtripPackage(false, false);
                        }
                    }
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                } finally {
                    AndroidUtils.closeCursor(c);
                }
                FragmentManager childFragmentManager = MorePanelHelpFragment.this.getChildFragmentManager();
                if (html != null && MorePanelHelpFragment.this.isAutoReplyEnabled()) {
                    html = html.replace("\n", "<br/>");
                }
                // html stays null when no description was found, and that null is passed on to the
                // dialog.
                Navigator.showWebContentDialog(childFragmentManager, html, article.title, "file://" + AppPaths.getInstance(MorePanelHelpFragment.this.getActivity().getApplicationContext()).getGraphicsRoot(), -1, true);
            }
        }
    }
}
