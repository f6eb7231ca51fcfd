/*
 * Forwards a click on its view to GuideYourAgencyActivity.openAgencyTwitter, passing the activity
 * and agency fixed at construction, so each instance serves exactly one agency.
 */
package com.velbevik.view.travel;

import android.view.View;

import com.velbevik.model.GroupInfo;

final class AgencyFourthClickListener implements View.OnClickListener {

    private final GuideYourAgencyActivity activity;
    private final GroupInfo               agency;

    public AgencyFourthClickListener(GuideYourAgencyActivity activity, GroupInfo agency) {
        this.activity = activity;
        this.agency   = agency;
    }

    @Override
    public final void onClick(View view) {
        GuideYourAgencyActivity.openAgencyTwitter(activity, agency);
    }
}
