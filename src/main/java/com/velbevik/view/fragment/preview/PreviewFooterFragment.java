/*
 * Fills a premium-upgrade footer: onCreateView inflates it and, depending on isInForeground(),
 * either binds it through bindFooter or hides it. bindFooter is public and static, so any root
 * view with the same view ids can be bound for a given activity. It sets the two texts, wires the
 * upgrade button to a FooterUpgradeClickListener and hides the already-bought button. openUpgrade
 * then launches the purchase for the app name read through the application context.
 */
package com.velbevik.view.fragment.preview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;

public class PreviewFooterFragment extends BaseMtripFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = inflater.inflate(R.layout.preview_footer_fragment, container);
        if (isInForeground()) {
            bindFooter(result, ((BaseMtripActivity)getActivity()));
        } else {
            result.setVisibility(View.GONE);
        }
        return result;
    }

    public static void bindFooter(View root, BaseMtripActivity activity)
    {
        Context context = root.getContext();
        AppSettings.getInstance(context);
        int maxPlaces = AppPreferences.getMapMode(AppSettings.getAppName(context), context);
        TextView detailedInfo = (TextView) root.findViewById(R.id.detailedInfoTV);
        TextView moreItem = (TextView) root.findViewById(R.id.moreItemTV);
        moreItem.setGravity(8388627);
        detailedInfo.setText(activity.getString(R.string.also_included_tow_points____Offline_maps___Navigation___Trip_Genius___Add_your_own_places___Sync_itineraries_between_devices));
        // A stored value of 0 or less is shown as 1000: if getMapMode returns 0 the text is
        // formatted with 1000, while 250 is shown as 250.
        moreItem.setText(activity.getString(R.string.Get__decimalValue__places_in_the_premium_guide, maxPlaces > 0 ? maxPlaces : 1000));
        root.findViewById(R.id.upgradeBtn).setOnClickListener(new FooterUpgradeClickListener(activity));
        root.findViewById(R.id.alreadyBougthBtn).setVisibility(View.GONE);
    }

    // Invoked by the upgrade button's click listener.
    static void openUpgrade(BaseMtripActivity activity)
    {
        // Unlike the banner's openUpgrade, this makes no null or finishing check before launching
        // the purchase.
        Context applicationContext = activity.getApplicationContext();
        AppSettings.getInstance(applicationContext);
        activity.launchPurchase(AppSettings.getAppName(applicationContext), true);
    }
}
