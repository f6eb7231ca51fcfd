/*
 * Shows a full-screen dialog whose title and back button come from its own layout, with the
 * sub-article list hosted as a child fragment. show puts the title and the parent article id into
 * the arguments. The same bundle is handed to SubArticlesFragment, which queries by that id and
 * lets the help-list base class show the result.
 */
package com.velbevik.view.fragment.info;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.model.Article;
import com.velbevik.model.Article2;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.setting.MorePanelHelpFragment;

import java.util.ArrayList;

/**
 * Full-screen list of the sub-articles of an article; a tap opens the article.
 */
public class ArticleListDialog extends BaseDialogFragment {

    public static void show(final FragmentManager fm, final String title, final String superArticleId, final Intent parentIntent, final int mode) {
        // Any dialog already shown under this tag is removed first, so repeated calls leave a
        // single dialog.
        removeExistingDialog(fm, ArticleListDialog.class.toString());
        ArticleListDialog dialog = new ArticleListDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putString("title_key", title);
        // The parent article id goes under "KY_DATA", the key that SubArticlesFragment reads for
        // its query.
        args.putString("KY_DATA", superArticleId);
        dialog.setArguments(args);
        dialog.show(fm, ArticleListDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_general_info_panel_list_activity_guide_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.titleDescription)).setText(getArguments().getString("title_key"));
        // The back button only dismisses the dialog.
        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                dismiss();
            }
        });
        // After a recreation the child manager restores the list under its tag, so the list is
        // added only when it is absent and never twice.
        if (getChildFragmentManager().findFragmentByTag(SubArticlesFragment.class.toString()) == null) {
            SubArticlesFragment fragment = new SubArticlesFragment();
            fragment.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().add(R.id.search_article_container, fragment, SubArticlesFragment.class.toString()).commit();
        }
    }

    public static final class SubArticlesFragment extends MorePanelHelpFragment {
        @Override
        protected ArrayList<Article2> loadHelpItems() {
            return Article.queryArticlesByCategoryFallback(getArguments().getString("KY_DATA"), getDatabase());
        }
    }
}
