package com.velbevik.view.fragment.guide2;

import com.velbevik.model.Article2;
import com.velbevik.view.fragment.setting.MorePanelHelpFragment;

import java.util.ArrayList;

/**
 * The ground transportation articles: category "AR_KEY" of the guide "AR_KEY2", listed like the
 * help articles.
 */
public class GroundTransportFragment extends MorePanelHelpFragment {
    @Override
    protected ArrayList<Article2> loadHelpItems() {
        return Article2.getArticlesForGuide(getArguments().getInt("AR_KEY"), getArguments().getString("AR_KEY2"), getDatabase());
    }
}
