/*
 * Checks in the background whether the arrival airport has ground-transport articles, then shows
 * or hides one view and gives it a click listener. load turns the airport's iata code into an
 * article key and fills a TravelState. onPostExecute reads the state's selected flag to decide
 * visibility. When the view is tapped, openTransportation reads the state's day field: if exactly
 * one article was found, that article opens as web content, otherwise the ground-transport dialog
 * for the same key opens.
 */
package com.velbevik.view.fragment.travel;

import android.os.AsyncTask;
import android.view.View;

import com.velbevik.Navigator;
import com.velbevik.core.AppPaths;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.model.Article2;
import com.velbevik.model.GuideQueries;
import com.velbevik.dao.TripDao;
import com.velbevik.view.fragment.guide2.GroundTransportDialog;
import com.velbevik.view.fragment.travel.state.TravelState;

import java.util.ArrayList;

import org.json.JSONObject;

final class AirportInfoTask extends AsyncTask<Void, Void, TravelState> {
    final TransportFlightDialog owner;
    final JSONObject airport;
    final View transportationTV;

    AirportInfoTask(TransportFlightDialog owner, JSONObject airport, View transportationTV) {
        this.owner = owner;
        this.airport = airport;
        this.transportationTV = transportationTV;
    }

    @Override
    protected TravelState doInBackground(Void... params) {
        return load();
    }

    @Override
    protected void onPostExecute(TravelState travel) {
        super.onPostExecute(travel);
        // The owner check comes first, so no view is touched once the dialog is leaving. A null
        // state means load failed and has already reported the error, so the view keeps the hidden
        // state the dialog gave it.
        final boolean fragmentExistsIsRemoving = owner.isRemovingOrDetached();

        if (fragmentExistsIsRemoving) return;
        if (travel == null) return;

        if (travel.selected) {
            transportationTV.setVisibility(View.VISIBLE);
            transportationTV.setOnClickListener(new TripSaveClickListener(this, travel, airport));
        } else {
            transportationTV.setVisibility(View.GONE);
        }
    }

    private TravelState load() {
        try {
            TravelState travel = new TravelState();
            // A null airport, or one whose iata code is blank, gives a state with selected false,
            // which hides the row.
            if (airport != null && !AppUtils.isBlank(airport.optString("iata"))) {
                String perma = airport.optString("iata");
                // The key is the iata code exactly as received plus _airport, for example ABC
                // gives ABC_airport.
                perma = perma + "_airport";
                boolean hasArticles = GuideQueries.hasArticleCategory(perma, TripDao.getInstance(owner.getContext()));
                if (!hasArticles) {
                    travel.selected = false;
                    return travel;
                }

                ArrayList<Article2> articles = Article2.getArticlesForGuide(41,
                        perma,
                        TripDao.getInstance(owner.getContext()));
                // position holds the article count. selected becomes true only when at least one
                // article exists, and day is set only when there is exactly one. For example, one
                // article gives day set to that article, while three articles leave day null.
                travel.position = articles.size();
                if (travel.position > 0) {
                    travel.selected = hasArticles;
                    if (travel.position == 1) travel.day = articles.get(0);
                }
            } else {
                travel.selected = false;
            }
            return travel;
        } catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
        }
        return null;
    }

    void openTransportation(TravelState travel, JSONObject airport) {
        // A single article has its newlines turned into <br/> and is shown with the app data
        // directory as the file base URL. With no single article, the ground-transport dialog is
        // opened for the key instead.
        if (travel.day != null) {
            final Article2 article = travel.day;
            Navigator.showWebContentDialog(owner.getChildFragmentManager(),
                    article != null && article.html != null ? article.html.replace("\n", "<br/>") : null,
                    article != null ? article.title : "",
                    "file://" + AppPaths.getInstance(owner.getContext()).getDataDir(),
                    -1,
                    true);
            return;
        }
        GroundTransportDialog.showGroundTransport(owner.getChildFragmentManager(), airport.optString("iata") + "_airport");
    }
}
