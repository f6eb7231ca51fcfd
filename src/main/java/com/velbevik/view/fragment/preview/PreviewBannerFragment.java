/*
 * Builds an upgrade banner that is shown only when isInForeground() is true and hidden with GONE
 * otherwise. When shown, the banner text is set and the upgrade button gets a
 * BannerUpgradeClickListener that holds the inflated view and the host activity. openUpgrade
 * starts the purchase flow for the app name read from the view's context.
 */
package com.velbevik.view.fragment.preview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;

public class PreviewBannerFragment extends BaseMtripFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = inflater.inflate(R.layout.previousbarll, container, false);
        if (isInForeground()) {
            BaseMtripActivity activity = (BaseMtripActivity)getActivity();
            TextView textView = (TextView) result.findViewById(R.id.moreItemTV);
            textView.setText(result.getContext().getString(R.string.Get_OFFLINE_maps___navigation_with_additional_features_and_content));
            result.setVisibility(View.VISIBLE);
            result.findViewById(R.id.upgradeBtn).setOnClickListener(new BannerUpgradeClickListener(result, activity));
        } else {
            result.setVisibility(View.GONE);
        }
        return result;
    }

    // Invoked by the upgrade button's click listener.
    static void openUpgrade(View view, BaseMtripActivity activity)
    {
        Context context = view.getContext();
        // Does nothing when the view has no context, no activity was passed, or the activity is
        // finishing, so a late click on a closing screen starts no purchase.
        if (context != null && activity != null && !activity.isFinishing()) {
            AppSettings.getInstance(context);
            activity.launchPurchase(AppSettings.getAppName(context), true);
        }
    }
}
