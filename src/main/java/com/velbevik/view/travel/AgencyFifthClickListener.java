/*
 * Forwards a click on its view to GuideYourAgencyActivity.openAgencyFacebook, passing the activity
 * and agency fixed at construction, so each instance serves exactly one agency.
 */
package com.velbevik.view.travel;

import android.view.View;

import com.velbevik.model.GroupInfo;

final class AgencyFifthClickListener implements View.OnClickListener {

    private final GuideYourAgencyActivity activity;
    private final GroupInfo               agency;

    public AgencyFifthClickListener(GuideYourAgencyActivity activity, GroupInfo agency) {
        this.activity = activity;
        this.agency   = agency;
    }

    @Override
    public final void onClick(View view) {
        GuideYourAgencyActivity.openAgencyFacebook(activity, agency);
    }
}
