/*
 * Wires the call, email and website buttons of a POI contact area to one click listener. A click
 * dials the phone number, starts a mailto intent, or opens the homepage in a web dialog, reading
 * the POI from the fragment at click time. All three buttons start hidden, and nothing here makes
 * them visible again. Every click is wrapped in a try block that reports failures.
 */
package com.velbevik.view.fragment.poireview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.poidetail.BasePoiFragment;

public final class ContactButtonsHandler implements View.OnClickListener {

    private BasePoiFragment poiFragment;
    public View websiteButton;
    public View callButton;
    public View emailButton;

    /**
     * Constructor.
     * @param contactsParent the parent view
     * @param poiFragment the POI fragment
     */
    public ContactButtonsHandler(View contactsParent, BasePoiFragment poiFragment)
    {
        // Each button is looked up, hidden and given this listener. A missing id makes
        // findViewById return null and throws here.
        callButton = contactsParent.findViewById(R.id.callBtn);
        callButton.setVisibility(View.GONE);
        callButton.setOnClickListener(this);

        emailButton = contactsParent.findViewById(R.id.sendMailBtn);
        emailButton.setVisibility(View.GONE);
        emailButton.setOnClickListener(this);

        websiteButton = contactsParent.findViewById(R.id.visitWebSiteBtn);
        websiteButton.setVisibility(View.GONE);
        websiteButton.setOnClickListener(this);

        this.poiFragment = poiFragment;
    }

    /**
     * Drops the views and the fragment. A later click would throw a NullPointerException, which
     * onClick catches and reports.
     */
    public final void clearViews()
    {
        websiteButton = null;
        callButton = null;
        emailButton = null;
        poiFragment = null;
    }
    @Override
    public final void onClick(View v)
    {
        try {

            final int id = v.getId();

            switch (id) {

                case R.id.callBtn:
                    Context context = v.getContext();
                    AndroidUtils.dialNumber(context, poiFragment.getPoi().getPhoneUri());

                    break;

                case R.id.sendMailBtn:
                    Intent sendmail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto: " + poiFragment.getPoi
                            ().email));
                    v.getContext().startActivity(sendmail);

                    break;

                case R.id.visitWebSiteBtn:
                    // The activity is cast to BaseMtripActivity. Any other activity type throws a
                    // ClassCastException, which is caught and reported below.
                    Navigator.showWebDialog(poiFragment.getPoi().poiId, (BaseMtripActivity) poiFragment.getActivity(), poiFragment.getPoi()
                            .homepage, "", -1,
                            false);

                    break;
            }

        } catch (Exception e) {
            // Any failure, such as no app being able to handle the intent, is reported instead of
            // crashing the click.
            AndroidUtils.reportException(e, false);
        }
    }
}
