/*
 * Shows a drill-down list of guide articles: the root category id comes from the intent, and
 * tapping a row either opens its description in a web content dialog or replaces the list with
 * that row's sub-articles. Every list comes from Article.queryArticlesByCategoryFallback and is
 * filtered by removeHiddenArticles, so only entries with a description or child articles remain.
 * The category currently displayed is kept in the CURRENT_ARTICLE preference, which
 * handleBackPressed reads to step back up a level and which is removed on destroy. Leaving the
 * root either finishes the activity or starts the guide activity, depending on the MODE_KEY extra.
 */
package com.velbevik.view;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.dao.TripDao;
import com.velbevik.model.ArticleDescription;
import com.velbevik.model.Article;
import com.velbevik.model.Article2;
import com.velbevik.core.AppPaths;

import java.util.ArrayList;

/**
 * Master articles screen for the guide.
 */
public class GuideTreeArticleListActivity extends BaseMtripActivity {

    /**
     * The articles list.
     */
    private ListView listView;

    private TextView titleView;

    private Article2 selectedArticle;

    private String parentId;

    @Override
    protected void onDestroy() {
        // The stored id is cleared so a later launch does not start its back navigation from this
        // screen's depth.
        preferences.removeKey("CURRENT_ARTICLE");
        super.onDestroy();
        listView = null;
        titleView = null;
        selectedArticle = null;
        parentId = null;
    }

    @Override
    protected void initServices(Bundle savedInstanceState) {
        super.initServices(savedInstanceState);

        setContentView(R.layout.guide_tree_article_list_activity);

        listView = (ListView) findViewById(R.id.moreListView);
        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedArticle = (Article2) parent.getAdapter().getItem(position);
                // Owner ids 6, 22 and 1 trigger configureToolbar(true, false) before the tap is
                // handled further; other owners leave the toolbar as it is.
                if (selectedArticle.ownerId == 6
                        || selectedArticle.ownerId == 22
                        || selectedArticle.ownerId == 1) {
                    configureToolbar(true, false);
                }

                // Children are looked up with the tapped article's id, as decimal text, used as
                // the category id.
                ArrayList<Article2> subCategories = Article.queryArticlesByCategoryFallback(selectedArticle.articleId + "" ,
                        TripDao.getInstance(getApplicationContext()));
                // Filtering runs before the size test, so a category whose children all lack both
                // text and subcategories is treated as a leaf.
                removeHiddenArticles(subCategories);

                // Zero or one visible child opens a dialog; two or more replace the list contents.
                if (subCategories == null || subCategories.isEmpty() || subCategories.size() == 1) {
                    ArticleDescription articleDescription = null;
                    // a single sub-article is shown directly instead of a one-item list
                    Article2 shownArticle = selectedArticle;
                    // With exactly one child, that child's description and title are shown, so one
                    // tap on a category holding a single visible entry opens that entry's text
                    // directly.
                    if (subCategories != null && subCategories.size() == 1) {
                        shownArticle = subCategories.get(0);
                        articleDescription = ArticleDescription.findDescription(shownArticle.articleId,
                                TripDao.getInstance(getApplicationContext()));
                    } else {
                        articleDescription = ArticleDescription.findDescription(selectedArticle.articleId,
                                TripDao.getInstance(getApplicationContext()));
                    }
                    // When no description is found the dialog gets null text and the article's own
                    // title; otherwise the description subject overwrites the title on the shown
                    // Article2 object itself.
                    String text = articleDescription != null ? articleDescription.textHtml : null;
                    if (articleDescription != null) {
                        shownArticle.title = articleDescription.subject;
                    }
                    Navigator.showWebContentDialog(getSupportFragmentManager(), text,
                            shownArticle.title, "file://" + AppPaths.getInstance(getApplicationContext()).getGraphicsRoot(), -1, true);

                } else if (subCategories.size() > 0) {
                    // Recording the tapped id here is what lets handleBackPressed find the level
                    // to return from.
                    preferences.putInt("CURRENT_ARTICLE", 
                            selectedArticle.articleId);
                    titleView.setText(selectedArticle.title);
                    listView.setAdapter(new ArticleAdapter(subCategories));
                }
            }
        });
        // The root category id is read from the "facebook-session" extra and kept for back
        // navigation.
        parentId = getIntent().getStringExtra("facebook-session");

        ArrayList<Article2> subCategories = Article.queryArticlesByCategoryFallback(parentId,
                TripDao.getInstance(getApplicationContext()));

        removeHiddenArticles(subCategories);
        listView.setAdapter(new ArticleAdapter(subCategories));

        // titleView is assigned after the click listener is installed; it is only used once a row
        // is tapped or back is pressed, by which time it is set.
        titleView = (TextView) findViewById(R.id.titleDescription);
        titleView.setText(getIntent().getStringExtra("title_key"));
    }

    @Override
    public final void handleBackPressed() {
        int savedArticleId = preferences.getIntValue("CURRENT_ARTICLE");
        // Root level: the saved id's decimal text occurs inside parentId (a substring test), so
        // back leaves the screen; MODE_KEY 100 starts the guide activity instead of finishing.
        if (parentId != null && parentId.contains(savedArticleId + "")) {
            if (getIntent().getIntExtra("MODE_KEY", -1) != 100) {
                finish();
            } else {
                Navigator.startGuideActivity(this);
            }
        } else if (savedArticleId > 0) {
            TripDao tripDao = TripDao.getInstance(getApplicationContext());
            // The result of countArticlesFallback is used as the id of the category to step back
            // to; a positive value is loaded as the new level.
            int containerId = Article.countArticlesFallback(savedArticleId, tripDao);

            if (containerId > 0) {
                ArrayList<Article2> subCategories = Article.queryArticlesByCategoryFallback(containerId + "",
                        tripDao);
                removeHiddenArticles(subCategories);
                // If that category has no visible children, the guide activity is started rather
                // than showing an empty list.
                if (subCategories != null && subCategories.size() > 0) {
                    preferences.putInt("CURRENT_ARTICLE", containerId);
                    listView.setAdapter(new ArticleAdapter(subCategories));
                    // The header is reset to the intent's title, not the title of the category
                    // being shown.
                    titleView.setText(getIntent().getStringExtra("title_key"));
                } else {
                    Navigator.startGuideActivity(this);
                }
            } else {
                // With no category to step back to, the root list is reloaded and the saved id
                // removed, unless there is no parentId or it matches the saved id, in which case
                // the screen finishes.
                if (parentId != null && !parentId.contains(savedArticleId + "")) {
                    preferences.removeKey("CURRENT_ARTICLE");
                    ArrayList<Article2> subCategories = Article.queryArticlesByCategoryFallback(parentId,
                            tripDao);
                    removeHiddenArticles(subCategories);
                    listView.setAdapter(new ArticleAdapter(subCategories));
                } else {
                    finish();
                }
            }
        } else {
            // Nothing saved (id 0 or less): the same exit rule as at the root level.
            if (getIntent().getIntExtra("MODE_KEY", -1) != 100) {
                finish();
            } else {
                Navigator.startGuideActivity(this);
            }
        }
    }

    /**
     * Removes in place every article with neither a description nor child articles, querying
     * TripDao twice per entry. Matches are collected first and removed in a second loop, because
     * removing inside the for-each would throw ConcurrentModificationException.
     */
    protected final void removeHiddenArticles(ArrayList<Article2> subCategories) {
        ArrayList<Article2> removeSet = new ArrayList<Article2>();
        TripDao tripDao = TripDao.getInstance(getApplicationContext());
        for (Article2 article : subCategories) {
            boolean hasDescription = ArticleDescription.hasDescription(article.articleId, tripDao);
            boolean hasArticles = Article2.hasArticles(article.articleId + "", tripDao);

            if (!hasDescription && !hasArticles) {
                removeSet.add(article);
            }
        }

        for (Article2 removeArticle : removeSet) {
            subCategories.remove(removeArticle);
        }
    }

    /**
     * Adapter for one level of articles; each row shows only the article title.
     */
    private final class ArticleAdapter extends ArrayAdapter<Article2> {

        public ArticleAdapter(final ArrayList<Article2> data) {
            super(getApplicationContext(), R.layout.more_panel_list_item, data);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ArticleViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.more_panel_list_item, parent, false);
                holder = new ArticleViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ArticleViewHolder) convertView.getTag();
            }

            final Article2 article = getItem(position);

            final TextView tt = holder.titleView;
            // The background is reset on every bind because row views are recycled.
            tt.setBackgroundColor(Color.TRANSPARENT);
            if (article != null) {
                // The empty first argument adds nothing, so the row shows article.title as its
                // text.
                tt.setText(String.format("%s%s", "", article.title));
            } else {
                tt.setText("");
            }

            return convertView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * Row ids are the article's ownerId rather than its position or articleId, so rows with
         * the same owner share an id.
         */
        @Override
        public long getItemId(final int position) {
            final Article2 o = getItem(position);
            return o.ownerId;
        }

        final class ArticleViewHolder {
            public final TextView titleView;

            public ArticleViewHolder(View view) {
                // The icon is hidden once when the row is inflated; recycled rows keep that state.
                view.findViewById(R.id.itemIconIV).setVisibility(View.GONE);
                titleView = (TextView) view.findViewById(R.id.itemTitleTV);
            }
        }
    }
}
