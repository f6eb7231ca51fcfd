/*
 * Forwards a click on its view to GuideYourAgencyActivity.callAgency, passing the activity and
 * agency fixed at construction, so each instance serves exactly one agency.
 */
package com.velbevik.view.travel;

import android.view.View;

import com.velbevik.model.GroupInfo;

final class AgencyFirstClickListener implements View.OnClickListener {

    private final GuideYourAgencyActivity activity;
    private final GroupInfo               agency;

    public AgencyFirstClickListener(GuideYourAgencyActivity activity, GroupInfo agency) {
        this.activity = activity;
        this.agency   = agency;
    }

    @Override
    public final void onClick(View view) {
        GuideYourAgencyActivity.callAgency(activity, agency);
    }
}
