package com.velbevik.view;

import android.content.Intent;
import android.os.Bundle;

import com.velbevik.core.AppPaths;
import com.velbevik.model.GuideQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.web.WebViewActivity;

/**
 * Shows the next advertising picture of the guide as a page linking to its homepage; the close
 * button, or the delay of the page, goes on to the main screen.
 */
public class GuideAdsActivity extends WebViewActivity {

    @Override
    protected void initServices(Bundle savedInstanceState) {
        final Intent intent = getIntent();
        intent.putExtra("show_best_app", true);
        intent.putExtra("show_best_app_new", false);
        try {
            // [0] picture file or url, [1] homepage url, [2] description
            final String[] item = GuideQueries.getPublicItem(getDatabase());
            if (item != null && item[0] != null) {
                final String picture = item[0].startsWith("http") ? item[0] : "file://" + AppPaths.getInstance(getApplicationContext()).getPicturesDir() + "/" + item[0];
                intent.putExtra("data_web_view_key", "<a href=\"" + item[1] + "\"><img class=\"full\" src=\"" + picture + "\" alt=\"" + item[2] + "\"/></a>");
                intent.putExtra("url_web_view_key", item[1]);
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
        super.initServices(savedInstanceState);
    }
}
