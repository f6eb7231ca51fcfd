/*
 * Checks off the main thread whether the guide subject with the stored id has points of interest
 * in the fragment's database, then acts on the main thread. Result 200 opens that guide, 201 shows
 * the subject's article HTML in a web content dialog, and -1 from a failed query does nothing. The
 * fragment and id are fixed at construction, so one task serves one tap.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.velbevik.Navigator;
import com.velbevik.core.AppPaths;
import com.velbevik.core.GuideLauncher;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Article;
import com.velbevik.model.GuideSubject;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.SettingsManager;

final class DownloadCheckTask extends AsyncTask<Object, Object, Integer> {
    final GuideActivityFragment fragment;
    final int id;

    DownloadCheckTask(GuideActivityFragment guideActivityFragment, int i) {
        this.fragment = guideActivityFragment;
        this.id = i;
    }


    protected Integer doInBackground(Object[] objArr) {
        return this.checkDownloaded();
    }


    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        // Results are dropped when the activity is finishing or the fragment is detached, because
        // both branches need a live activity.
        if (!this.fragment.isActivityFinishing()) {
            FragmentActivity activity = this.fragment.getActivity();
            if (activity == null) {
                return;
            }
            if (integer == 200) {
                GuideLauncher.openGuide(this.id, activity);
            } else if (integer == 201) {
                Context context = this.fragment.getActivity().getApplicationContext();
                String content = Article.getArticleHtml(TripDao.getInstance(context), this.id);
                // This base URL makes relative links in the article HTML resolve against the files
                // folder of the app data directory.
                String baseUrl = "file://" + AppPaths.getInstance(context).getDataDir() + "/files";
                SettingsManager.getInstance(context);
                Navigator.showWebContentDialog(activity, content, "", baseUrl, Color.BLACK);
            }
        }
    }

    private Integer checkDownloaded() {
        try {
            if (GuideSubject.hasPoiForSubject(this.fragment.getDatabase(), this.id)) {
                return Integer.valueOf(200);
            }
            return Integer.valueOf(201);
        } catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
            return Integer.valueOf(-1);
        }
    }


}
