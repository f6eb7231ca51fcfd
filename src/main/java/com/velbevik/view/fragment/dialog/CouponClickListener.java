/*
 * Handles a click on the coupon button. It sends an analytics event tagged with the app name, then
 * closes the owning GuideInAppDialog with option 40.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Context;
import android.view.View;

import com.velbevik.tools.AppSettings;
import com.velbevik.view.BaseMtripActivity;

final class CouponClickListener implements View.OnClickListener {
    private final GuideInAppDialog fragment;
    private final Context context;


    public CouponClickListener(GuideInAppDialog fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    /**
     * The host activity is cast to BaseMtripActivity, so the dialog must be attached to such an
     * activity when the click arrives.
     */
    @Override
    public final void onClick(View v) {
        ((BaseMtripActivity) fragment.getActivity()).sendAnalyticsEvent("Container", "Container_Coupon", AppSettings.getInstance(context).getAppName(context));
        fragment.finishWithOption(40);
    }
}
