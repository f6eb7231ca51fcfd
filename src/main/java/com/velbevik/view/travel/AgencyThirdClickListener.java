/*
 * Forwards a click on its view to GuideYourAgencyActivity.openAgencyWebsite, passing the activity
 * and agency fixed at construction, so each instance serves exactly one agency.
 */
package com.velbevik.view.travel;

import android.view.View;

import com.velbevik.model.GroupInfo;

final class AgencyThirdClickListener implements View.OnClickListener {

    private final GuideYourAgencyActivity activity;
    private final GroupInfo               agency;

    public AgencyThirdClickListener(GuideYourAgencyActivity activity, GroupInfo agency) {
        this.activity = activity;
        this.agency   = agency;
    }

    @Override
    public final void onClick(View view) {
        GuideYourAgencyActivity.openAgencyWebsite(activity, agency);
    }
}
