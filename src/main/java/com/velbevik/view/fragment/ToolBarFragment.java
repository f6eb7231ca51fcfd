/*
 * Runs a five-tab bottom bar (guide, my trip, map, share, more) that highlights one tab and opens
 * the matching screen through Navigator when a tab is tapped. onCreate resolves the colours,
 * onCreateView inflates the bar, and onViewCreated binds every view, attaches one click listener
 * per tab, and picks the tab to highlight from the host activity's class. selectTab is the one
 * place that repaints the bar, and each static on...TabClick method calls it before navigating.
 * Colours must be resolved and views bound before selectTab runs, and onDestroy drops the view
 * references again.
 */
package com.velbevik.view.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.FontCache;
import com.velbevik.view.SuggestedItineraryActivity;
import com.velbevik.view.component.IconTextView;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.journal.GuideTripJournalActivity;
import com.velbevik.view.journal.GuideTripJournalMainActivity;
import com.velbevik.view.map.BaseTripMapActivity;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.map.MapViewRoutingActivity;
import com.velbevik.view.more.MorePanelListActivity;
import com.velbevik.view.settings.GeneralInfoActivity;
import com.velbevik.view.trip.MyTripActivity;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.web.InfoTabWebViewActivity;

public class ToolBarFragment extends BaseFragment {

    /**
     * Tab containers that receive clicks. The selected one gets activeColor as its background, and
     * the others get 0.
     */
    private View guideLayout;
    private View myTripLayout;
    private View mapLayout;
    private View shareLayout;
    private View moreLayout;

    /**
     * Labels and icons of the five tabs. selectTab recolours all of them with no null checks, so
     * the layout must contain every one of them.
     */
    private TextView guideLabel;
    private TextView myTripLabel;
    private TextView mapLabel;
    private TextView shareLabel;
    private TextView moreLabel;

    private IconTextView guideIcon;
    private IconTextView myTripIcon;
    private IconTextView mapIcon;
    private IconTextView shareIcon;
    private IconTextView moreIcon;

    /**
     * Selector bars under the tabs. selectTab only paints them when selectorGuide was found, and
     * then it assumes the other four exist as well.
     */
    private View selectorGuide;
    private View selectorMap;
    private View selectorShare;
    private View selectorMore;
    private View selectorItinerary;

    /**
     * Colours are resolved once in onCreate and only read by selectTab. selectedColor is used both
     * for the chosen tab's text and icon and for its selector bar.
     */
    private int activeColor;
    private int selectedColor;
    private int unselectedColor;

    /**
     * When true, the fragment shows an empty LinearLayout and skips all binding and tab selection.
     */
    private boolean disabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is enough here because it is only used to resolve colour
        // resources.
        Context context = getActivity().getApplicationContext();
        disabled = false;
        if(disabled) {
            return;
        }

        // the selected tab keeps a transparent background
        activeColor = 0;
        // getColorCompat resolves each colour resource to a plain int once, so tab switches do no
        // further resource lookups.
        selectedColor = AndroidUtils.getColorCompat(context, R.color.bottomBarTextIconColor);
        unselectedColor = AndroidUtils.getColorCompat(context, R.color.bottomBarTextIconColor_unselected);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases every view reference once the fragment is destroyed. Any selectTab call after
        // this point would fail on the null layouts, so click handling must not outlive the
        // fragment.
        guideLayout = myTripLayout = mapLayout = shareLayout = moreLayout = null;
        guideLabel = myTripLabel = mapLabel = shareLabel = moreLabel = null;
        guideIcon = myTripIcon = mapIcon = shareIcon = moreIcon = null;
        selectorGuide = selectorMap = selectorShare = selectorMore = selectorItinerary = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning a bare layout still gives the host a non-null view when the bar is disabled.
        if(disabled) {
            return new LinearLayout(getContext());
        }

        // Passing attachToRoot false leaves it to the fragment manager to add the view to
        // container. The layout must define every id that onViewCreated looks up below.
        View view = inflater.inflate(R.layout.toolbar_guide_mtrip_no_journal, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(disabled) {
            return;
        }
        // Views are looked up here rather than in onCreateView, so they are bound before any tab
        // is selected at the end of this method.
        guideLayout = view.findViewById(R.id.guideRL);
        myTripLayout = view.findViewById(R.id.myTripRL);
        mapLayout = view.findViewById(R.id.mapRL);
        shareLayout = view.findViewById(R.id.shareRL);
        moreLayout = view.findViewById(R.id.moreRL);

        guideLabel = (TextView) view.findViewById(R.id.guideTB);
        myTripLabel = (TextView) view.findViewById(R.id.myTripTB);
        mapLabel = (TextView) view.findViewById(R.id.mapTB);
        shareLabel = (TextView) view.findViewById(R.id.shareTB);
        moreLabel = (TextView) view.findViewById(R.id.moreTB);

        guideIcon = (IconTextView) view.findViewById(R.id.guideIcon);
        myTripIcon = (IconTextView) view.findViewById(R.id.myTripIcon);
        mapIcon = (IconTextView) view.findViewById(R.id.mapIcon);
        shareIcon = (IconTextView) view.findViewById(R.id.shareIcon);
        moreIcon = (IconTextView) view.findViewById(R.id.moreIcon);

        selectorGuide = view.findViewById(R.id.selectorGuideIV);
        selectorItinerary = view.findViewById(R.id.selectorItineraryIV);
        selectorMap = view.findViewById(R.id.selectorMapIV);
        selectorShare = view.findViewById(R.id.selectorShareIV);
        selectorMore = view.findViewById(R.id.selectorMoreIV);

        // Each listener gets this fragment so it can reach the static on...TabClick handlers,
        // which take the fragment as a parameter.
        guideLayout.setOnClickListener(new GuideTabClickListener(this));
        myTripLayout.setOnClickListener(new MyTripTabClickListener(this));
        mapLayout.setOnClickListener(new MapTabClickListener(this));
        shareLayout.setOnClickListener(new ShareTabClickListener(this));
        moreLayout.setOnClickListener(new MoreTabClickListener(this));

        // Chooses the highlighted tab from the host's class, and the first matching branch wins.
        // instanceof also matches subclasses, so an activity that extends a class tested earlier
        // gets the earlier tab. A host that matches no branch leaves every tab in its
        // layout-default style, and each tab in the shown layout code is highlighted for at least
        // one screen.
        FragmentActivity activity = getActivity();
        if(activity instanceof GuideActivity) {
            selectTab(R.id.guideRL);
        } else if(activity instanceof SuggestedItineraryActivity || activity instanceof MyTripActivity || activity instanceof BaseTripMapActivity || activity instanceof TripActivity) {
            selectTab(R.id.myTripRL);
        } else if(activity instanceof MapViewActivity || activity instanceof MapViewRoutingActivity) {
            selectTab(R.id.mapRL);
        } else if(activity instanceof GeneralInfoActivity || activity instanceof GuideTripJournalActivity || activity instanceof GuideTripJournalMainActivity || activity instanceof InfoTabWebViewActivity) {
            // The share tab is highlighted for the info, journal and web-info screens, matching
            // the general-info screen that the share tab opens.
            selectTab(R.id.shareRL);
        } else if(activity instanceof MorePanelListActivity) {
            selectTab(R.id.moreRL);
        }
    }



    /**
     * Repaints the whole bar for one tab id, and each case applies the same steps with a different
     * tab marked as chosen. The chosen tab gets its selector bar painted, the iconWhiteBottomBar
     * style, activeColor behind it and selectedColor on its label and icon. The other four get 0,
     * the medium style and unselectedColor. An id outside the five tabs falls to default and
     * changes nothing. Adding a tab means updating every case.
     */
    private void selectTab(int tabId) {
        if(disabled) {
            return;
        }
        switch (tabId) {
            case R.id.guideRL:
                if(selectorGuide != null) {
                    selectorGuide.setBackgroundColor(selectedColor);
                    selectorItinerary.setBackgroundColor(0);
                    selectorMap.setBackgroundColor(0);
                    selectorShare.setBackgroundColor(0);
                    selectorMore.setBackgroundColor(0);

                    // The icon styles are applied before the setTextColor calls further down.
                    // setTextAppearance can also set a text colour, so the later calls must stay
                    // after it for the selected and unselected colours to win.
                    setIconStyle(guideIcon, R.style.iconWhiteBottomBar);
                    setIconStyle(myTripIcon, R.style.iconWhiteMediumBottomBar);
                    setIconStyle(mapIcon, R.style.iconWhiteMediumBottomBar);
                    setIconStyle(shareIcon, R.style.iconWhiteMediumBottomBar);
                    setIconStyle(moreIcon, R.style.iconWhiteMediumBottomBar);
                }
                // activeColor is 0, so every tab container ends up with a transparent background.
                // The selection is shown only by the text, icon and selector colours.
                guideLayout.setBackgroundColor(activeColor);
                myTripLayout.setBackgroundColor(0);
                mapLayout.setBackgroundColor(0);
                shareLayout.setBackgroundColor(0);
                moreLayout.setBackgroundColor(0);
                guideLabel.setTextColor(selectedColor);
                myTripLabel.setTextColor(unselectedColor);
                mapLabel.setTextColor(unselectedColor);
                shareLabel.setTextColor(unselectedColor);
                moreLabel.setTextColor(unselectedColor);
                guideIcon.setTextColor(selectedColor);
                myTripIcon.setTextColor(unselectedColor);
                mapIcon.setTextColor(unselectedColor);
                shareIcon.setTextColor(unselectedColor);
                moreIcon.setTextColor(unselectedColor);
                break;
            case R.id.myTripRL:
                if(selectorGuide != null) {
                    selectorGuide.setBackgroundColor(0);
                    selectorItinerary.setBackgroundColor(selectedColor);
                    selectorMap.setBackgroundColor(0);
                    selectorShare.setBackgroundColor(0);
                    selectorMore.setBackgroundColor(0);

                    setIconStyle(guideIcon, R.style.iconWhiteMediumBottomBar);
                    setIconStyle(myTripIcon, R.style.iconWhiteBottomBar);
                    setIconStyle(mapIcon, R.style.iconWhiteMediumBottomBar);
                    setIconStyle(shareIcon, R.style.iconWhiteMediumBottomBar);
                    setIconStyle(moreIcon, R.style.iconWhiteMediumBottomBar);
                }
                guideLayout.setBackgroundColor(0);
                myTripLayout.setBackgroundColor(activeColor);
                mapLayout.setBackgroundColor(0);
                shareLayout.setBackgroundColor(0);
                moreLayout.setBackgroundColor(0);
                guideLabel.setTextColor(unselectedColor);
                myTripLabel.setTextColor(selectedColor);
                mapLabel.setTextColor(unselectedColor);
                shareLabel.setTextColor(unselectedColor);
                moreLabel.setTextColor(unselectedColor);
                guideIcon.setTextColor(unselectedColor);
                myTripIcon.setTextColor(selectedColor);
                mapIcon.setTextColor(unselectedColor);
                shareIcon.setTextColor(unselectedColor);
                moreIcon.setTextColor(unselectedColor);
                break;
            case R.id.mapRL:
                if(selectorGuide != null) {
                    selectorGuide.setBackgroundColor(0);
                    selectorItinerary.setBackgroundColor(0);
                    selectorMap.setBackgroundColor(selectedColor);
                    selectorShare.setBackgroundColor(0);
                    selectorMore.setBackgroundColor(0);

                    setIconStyle(guideIcon, R.style.iconWhiteMediumBottomBar);
                    setIconStyle(myTripIcon, R.style.iconWhiteMediumBottomBar);
                    setIconStyle(mapIcon, R.style.iconWhiteBottomBar);
                    setIconStyle(shareIcon, R.style.iconWhiteMediumBottomBar);
                    setIconStyle(moreIcon, R.style.iconWhiteMediumBottomBar);
                }
                guideLayout.setBackgroundColor(0);
                myTripLayout.setBackgroundColor(0);
                mapLayout.setBackgroundColor(activeColor);
                shareLayout.setBackgroundColor(0);
                moreLayout.setBackgroundColor(0);
                guideLabel.setTextColor(unselectedColor);
                myTripLabel.setTextColor(unselectedColor);
                mapLabel.setTextColor(selectedColor);
                shareLabel.setTextColor(unselectedColor);
                moreLabel.setTextColor(unselectedColor);
                guideIcon.setTextColor(unselectedColor);
                myTripIcon.setTextColor(unselectedColor);
                mapIcon.setTextColor(selectedColor);
                shareIcon.setTextColor(unselectedColor);
                moreIcon.setTextColor(unselectedColor);
                break;
            case R.id.shareRL:
                if(selectorGuide != null) {
                    selectorGuide.setBackgroundColor(0);
                    selectorItinerary.setBackgroundColor(0);
                    selectorMap.setBackgroundColor(0);
                    selectorShare.setBackgroundColor(selectedColor);
                    selectorMore.setBackgroundColor(0);

                    setIconStyle(guideIcon, R.style.iconWhiteMediumBottomBar);
                    setIconStyle(myTripIcon, R.style.iconWhiteMediumBottomBar);
                    setIconStyle(mapIcon, R.style.iconWhiteMediumBottomBar);
                    setIconStyle(shareIcon, R.style.iconWhiteBottomBar);
                    setIconStyle(moreIcon, R.style.iconWhiteMediumBottomBar);
                }
                guideLayout.setBackgroundColor(0);
                myTripLayout.setBackgroundColor(0);
                mapLayout.setBackgroundColor(0);
                shareLayout.setBackgroundColor(activeColor);
                moreLayout.setBackgroundColor(0);
                guideLabel.setTextColor(unselectedColor);
                myTripLabel.setTextColor(unselectedColor);
                mapLabel.setTextColor(unselectedColor);
                shareLabel.setTextColor(selectedColor);
                moreLabel.setTextColor(unselectedColor);
                guideIcon.setTextColor(unselectedColor);
                myTripIcon.setTextColor(unselectedColor);
                mapIcon.setTextColor(unselectedColor);
                shareIcon.setTextColor(selectedColor);
                moreIcon.setTextColor(unselectedColor);
                break;
            case R.id.moreRL:
                if(selectorGuide != null) {
                    selectorGuide.setBackgroundColor(0);
                    selectorItinerary.setBackgroundColor(0);
                    selectorMap.setBackgroundColor(0);
                    selectorShare.setBackgroundColor(0);
                    selectorMore.setBackgroundColor(selectedColor);

                    setIconStyle(guideIcon, R.style.iconWhiteMediumBottomBar);
                    setIconStyle(myTripIcon, R.style.iconWhiteMediumBottomBar);
                    setIconStyle(mapIcon, R.style.iconWhiteMediumBottomBar);
                    setIconStyle(shareIcon, R.style.iconWhiteMediumBottomBar);
                    setIconStyle(moreIcon, R.style.iconWhiteBottomBar);
                }
                guideLayout.setBackgroundColor(0);
                myTripLayout.setBackgroundColor(0);
                mapLayout.setBackgroundColor(0);
                shareLayout.setBackgroundColor(0);
                moreLayout.setBackgroundColor(activeColor);
                guideLabel.setTextColor(unselectedColor);
                myTripLabel.setTextColor(unselectedColor);
                mapLabel.setTextColor(unselectedColor);
                shareLabel.setTextColor(unselectedColor);
                moreLabel.setTextColor(selectedColor);
                guideIcon.setTextColor(unselectedColor);
                myTripIcon.setTextColor(unselectedColor);
                mapIcon.setTextColor(unselectedColor);
                shareIcon.setTextColor(unselectedColor);
                moreIcon.setTextColor(selectedColor);
                break;
            default:
                break;
        }
    }


    /**
     * Applies a text style to an icon view. Below API 23 (M) the Context-taking form of
     * setTextAppearance is the only one available, and from M on the one-argument form is used.
     */
    private static void setIconStyle(IconTextView icon, int styleId) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            icon.setTextAppearance(icon.getContext().getApplicationContext(), styleId);
        } else {
            icon.setTextAppearance(styleId);
        }
        // A text appearance can replace the typeface, so the icon font is set again afterwards.
        // Without it the icon characters would be drawn in a normal text font.
        icon.setTypeface(FontCache.getMtripFont(icon.getContext().getApplicationContext()));
    }

    /**
     * Each tab handler highlights its tab first, so the bar updates before the new screen opens,
     * and then navigates.
     */
    static void onGuideTabClick(ToolBarFragment fragment) {
        fragment.selectTab(R.id.guideRL);
        FragmentActivity activity = fragment.getActivity();
        // The stored scroll-state entry is removed before the guide activity is started, so that
        // start always happens with the entry gone.
        fragment.helper.removeKey("KY_KEY_SCROLL_STATE");
        Navigator.startGuideActivity(activity);
    }

    static void onMyTripTabClick(ToolBarFragment fragment) {
        fragment.selectTab(R.id.myTripRL);
        // The my-trip screen is opened with the fragment's database handle, unlike the other tabs,
        // which only pass the activity.
        Navigator.openMyTrip(fragment.getActivity(), fragment.getDatabase());
    }

    static void onMapTabClick(ToolBarFragment fragment) {
        fragment.selectTab(R.id.mapRL);
        Navigator.openMap(fragment.getActivity());
    }

    static void onShareTabClick(ToolBarFragment fragment) {
        fragment.selectTab(R.id.shareRL);
        // The share tab opens the general-info screen with fixed arguments rather than a share
        // action.
        Navigator.openGeneralInfo(fragment.getActivity(), "", "1");
    }

    /**
     * The more tab opens the more-panel list, which is the only screen that highlights this tab in
     * onViewCreated.
     */
    static void onMoreTabClick(ToolBarFragment fragment) {
        fragment.selectTab(R.id.moreRL);
        Navigator.openMorePanel(fragment.getActivity());
    }
}
