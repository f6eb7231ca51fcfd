/*
 * Forwards a click on its view to GuideYourAgencyActivity.mailAgency, passing the activity and
 * agency fixed at construction, so each instance serves exactly one agency.
 */
package com.velbevik.view.travel;

import android.view.View;

import com.velbevik.model.GroupInfo;

final class AgencySecondClickListener implements View.OnClickListener {

    private final GuideYourAgencyActivity activity;
    private final GroupInfo               agency;

    public AgencySecondClickListener(GuideYourAgencyActivity activity, GroupInfo agency) {
        this.activity = activity;
        this.agency   = agency;
    }

    @Override
    public final void onClick(View view) {
        GuideYourAgencyActivity.mailAgency(activity, agency);
    }
}
