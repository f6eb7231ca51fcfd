/*
 * Shows two trip pages, the first titled Coming trips and the second Past trips, in a ViewPager
 * with sliding tabs, and refreshes them from the server. On start, a background task reads the
 * stored voyage status flags and the FORCE_DL intent extra. It then picks the tab, where a saved
 * selection wins, and calls loadTrips when a download is needed. loadTrips fetches and imports the
 * user's voyages off the main thread, then selects and reloads a page, hands over to
 * Navigator.openVoyage, or retries before showing a snackbar. The trip pages reach it back through
 * refreshTrips and isRefreshing.
 */
package com.velbevik.view.fragment.travel;

import android.annotation.SuppressLint;
import android.common.view.SlidingTabLayout;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.api.VoyageApi;
import com.velbevik.core.VoyageImporter;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.setting.GeneralSettingsFragment.OnSettingsChangedListener;
import com.velbevik.view.fragment.travel.TravelTripsFragment.TripsLoadListener;
import com.velbevik.view.fragment.travel.TravelTripsFragment.TripsRefreshHost;

import org.json.JSONObject;

import java.net.HttpURLConnection;

@SuppressLint("StaticFieldLeak")
public class LoadTravelFragment extends BaseMtripFragment implements OnSettingsChangedListener, TripsLoadListener, TripsRefreshHost {

    private ViewPager  tripPager;
    private SlidingTabLayout tabLayout;
    private View coordinatorLayout;
    /**
     * Set in onPreExecute of each fetch and cleared when a successful result is shown;
     * isRefreshing returns it.
     */
    private boolean loading;

    /**
     * Counts automatic retries after failed fetches; two are allowed before the error snackbar,
     * and it is then reset to 0.
     */
    private int retryCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_load_root_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);
        tripPager = (ViewPager) view.findViewById(R.id.poinOfInterestVP);
        tripPager.setAdapter(new TripPagerAdapter(getChildFragmentManager()));
        // Selecting a page reloads that page's fragment, if the adapter has created it, and saves
        // the page number as LAST_TRAVEL_TAB_SELECTION, which onActivityCreated reads back as the
        // first tab.
        final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public final void onPageScrollStateChanged(int arg0) {}
            @Override
            public final void onPageScrolled(int arg0, float arg1, int arg2) {}
            @Override
            public final void onPageSelected(int pageNum) {
                PagerAdapter pagerAdapter = tripPager.getAdapter();
                if (pagerAdapter == null) {
                    return;
                }

                TripPagerAdapter tpa = (TripPagerAdapter) pagerAdapter;
                TravelTripsFragment tipFrag = tpa.getFragmentAt(pageNum);
                if (tipFrag != null) {
                    tipFrag.reloadData();
                    ((BaseMtripActivity) getActivity())
                            .getPreferences()
                            .putInt("LAST_TRAVEL_TAB_SELECTION", pageNum);
                }
            }};
        tripPager.removeOnPageChangeListener(pageChangeListener);
        tripPager.addOnPageChangeListener(pageChangeListener);

        tabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setViewPager(tripPager);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reads the flags on a background thread; the page choice and any fetch happen in
        // onPostExecute.
        new AsyncTask<Void, Void, Boolean[]>() {
            @Override protected final Boolean[] doInBackground(Void... params) {
                return loadFlags();
            }
            private Boolean[] loadFlags() {
                Boolean[] result = null;
                try {
                    boolean forceDl = false;
                    // A null activity throws here; the exception is caught below, so the default
                    // flags are used.
                    Intent intent = getActivity().getIntent();
                    if (intent != null) {
                        forceDl = intent.getBooleanExtra("FORCE_DL", false);
                    }
                    boolean[] travelFlags = VoyageQueries.getVoyageStatusFlags(getDatabase());
                    if (travelFlags != null) {
                        result = new Boolean[2];
                        //Launch download if forced or required by the stored status
                        result[0] = forceDl
                                    || travelFlags[2]
                                || !travelFlags[0];
                        // Copied from stored flag index 1 and used only to choose the default tab.
                        result[1] = travelFlags[1];
                    }
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                }
                if (result == null) {
                    // Used when no flags are stored or reading them failed: download, with default
                    // tab 1.
                    result = new Boolean[] {Boolean.TRUE, Boolean.FALSE};
                }
                return result;
            }
            @Override
            protected void onPostExecute(Boolean[] result) {
                super.onPostExecute(result);
                boolean dying = isActivityFinishing();
                if (!dying) {
                    // XOR turns the flag into a tab index: true gives 0 and false gives 1. A saved
                    // selection replaces this value.
                    int lastTabSelectionId = 1 ^ (result[1] ? 1 : 0);
                    lastTabSelectionId = ((BaseMtripActivity)getActivity())
                            .getPreferences()
                            .getInt("LAST_TRAVEL_TAB_SELECTION", lastTabSelectionId);
                    // The download flag doubles as showPage's reload flag. When it is true and the
                    // page has no fragment yet, showPage returns without switching tabs.
                    showPage(lastTabSelectionId, result[0]);
                    if (result[0]) {
                        loadTrips(false);
                    }
                }
            }
        }.execute();
    }

    @Override
    public final void onSettingsChanged() {
        // Rebinds the tab strip to the pager, then fetches while keeping the current page. Nothing
        // runs before the view exists, while tabLayout is still null.
        if (!isActivityFinishing()) {
            if (tabLayout != null) {
                tabLayout.setViewPager(tripPager);
                loadTrips(true);
            }
        }
    }

    public final void loadTrips(final boolean keepTab) {
        // Without a connection no fetch starts, and the current page is reloaded in place.
        if (!ensureConnected()) {
            if (tripPager != null) {
                showPage(tripPager.getCurrentItem(), true);
            }
            return;
        }
        new AsyncTask<Void, Void, Integer[]>() {

            @Override protected final Integer[] doInBackground(Void... params) {
                return fetchStatus();
            }

            // Status -500: request failed, 505: offline
            private Integer[] fetchStatus() {
                // Status -1 passes the failure check in onPostExecute, but that method does
                // nothing while the activity is finishing.
                boolean dying = isActivityFinishing();
                if (dying) {
                    return new Integer[] { -1, -1 };
                }
                try {
                    ApiResponse response = VoyageApi.fetchUserVoyages(getActivity().getApplicationContext());

                    if (response != null && !isActivityFinishing()) {
                        // 0 - import status
                        // 1 - tab index
                        if (response.code == 505) {
                            return new Integer[] {
                                    505,
                                    -1
                            };
                        }
                        // Stored flag index 1 picks the tab index in each result below: false
                        // gives 1, while true or no flags give 0.
                        boolean[] flags = VoyageQueries.getVoyageStatusFlags(getDatabase());

                        // HTTP 204 means nothing to import. The code itself becomes the status,
                        // which onPostExecute treats as success.
                        if (response.isSuccessful() && response.code == HttpURLConnection.HTTP_NO_CONTENT) {
                            return new Integer[] {
                                    response.code,
                                    flags != null && !flags[1]
                                                     ? 1
                                                     : 0
                            };

                        } else if (response.isSuccessful() && !AppUtils.isBlank((String) response.body)
                                                        && !"[]".equalsIgnoreCase((String) response.body)) {
                            // The first element is whatever importVoyages returns. A value of -10
                            // hands over to Navigator.openVoyage in onPostExecute.
                            JSONObject voyagesJson = new JSONObject((String) response.body);
                            // getActivity() must be a BaseMtripActivity for this cast, and the
                            // import runs on this background thread.
                            return new Integer[] {
                                    VoyageImporter.importVoyages(voyagesJson,
                                            (BaseMtripActivity) getActivity()),
                                    flags != null && !flags[1] ? 1
                                            : 0
                            };
                        }
                        // Reached for a successful blank or "[]" body and for any unsuccessful
                        // code other than 505. Each is reported as 204, so the pages are simply
                        // shown again.
                        return new Integer[] {
                                HttpURLConnection.HTTP_NO_CONTENT,
                                flags != null && !flags[1]
                                                 ? 1
                                                 : 0
                        };

                    }
                    // A null response, or an activity that began finishing during the request,
                    // counts as the -500 failure.
                    return new Integer[] { -500, -1 };
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return new Integer[] { -500, -1 };
                }
            }

            @Override protected final void onPreExecute() {
                loading = true;
            }

            @Override protected void onPostExecute(Integer[] result) {
                boolean doNotUpdateTabTitles = isActivityFinishing();
                if (!doNotUpdateTabTitles) {
                    int status = result[0];
                    // -500, -501 and 505 are failures. Every other status except -10, including
                    // 204 and importer results, is shown as success.
                    if (status != -500 && status != -501 && status != 505) {
                        if (status == -10) {
                            Navigator.openVoyage((Context) getActivity());
                            return;
                        }
                        loading = false;
                        int lastTabSelection = tripPager.getCurrentItem();
                        // keepTab true stays on the user's current page; false moves to the tab
                        // computed from the stored flags.
                        if (!keepTab) {
                            lastTabSelection = result[1];
                        }
                        showPage(lastTabSelection, true);
                        super.onPostExecute(result);
                    } else {
                        // Re-runs loadTrips with the same keepTab up to two times, so a fetch is
                        // tried three times before the snackbar appears.
                        if (retryCount < 2) {
                            ++retryCount;
                            loadTrips(keepTab);
                            return;
                        }
                        retryCount = 0;
                        if (status == -501) {
                            Snackbar.make(coordinatorLayout, getString(R.string.An_error_has_occured__please_try_later), Snackbar.LENGTH_SHORT).show();
                        } else if (status == 505) {
                            Snackbar.make(coordinatorLayout, getString(R.string.You_are_not_connected_to_the_Internet), Snackbar.LENGTH_SHORT).show();
                        } else {
                            Snackbar.make(coordinatorLayout, getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "feedback@mail.example"), Snackbar.LENGTH_SHORT).show();
                        }
                        int pageNum = tripPager.getCurrentItem();
                        showPage(pageNum, true);
                    }
                }
            }

        }.execute();
    }

    @Override
    public final void refreshTrips() {
        loadTrips(true);
    }

    @Override
    public final boolean isRefreshing() {
        return loading;
    }

    @Override
    public final void onItemsLoaded() {
        // Forwards to the parent fragment if it implements TripsLoadListener, otherwise to the
        // activity if it does; when neither does, the event is dropped.
        if (getParentFragment() instanceof TripsLoadListener) {
            ((TripsLoadListener)getParentFragment()).onItemsLoaded();
        } else {
            if (getActivity() instanceof TripsLoadListener) {
                ((TripsLoadListener) getActivity()).onItemsLoaded();
            }
        }
    }

    @Override
    public final void onItemsReset() {
        if (getParentFragment() instanceof TripsLoadListener) {
            ((TripsLoadListener)getParentFragment()).onItemsReset();
        } else {
            if (getActivity() instanceof TripsLoadListener) {
                ((TripsLoadListener) getActivity()).onItemsReset();
            }
        }
    }

    @Override
    protected final void onSettingsReturned() {
        loadTrips(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        tripPager = null;
        coordinatorLayout = null;
        tabLayout = null;
    }

    /*
     * Private inner class
     */
    private final class TripPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Holds the fragments getItem created, keyed by position. destroyItem removes them, so
         * getFragmentAt returns null for a page not created through getItem or already destroyed.
         */
        SparseArray<TravelTripsFragment> fragmentsByPosition = new SparseArray<>();
        /**
         * Always false, so loadPast is false on both pages, and the pages differ only in the first
         * argument.
         */
        private final boolean showPast = false;

        public TripPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            boolean voyageComming = position == 0;
            boolean loadPast = position == 0 && showPast;
            TravelTripsFragment frag = TravelTripsFragment.newInstance(voyageComming,
                    loadPast);
            fragmentsByPosition.put(position, frag);
            return frag;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            fragmentsByPosition.remove(position);
        }

        public final TravelTripsFragment getFragmentAt(int pos) {
            return fragmentsByPosition.get(pos);
        }

        @Override
        public final int getCount() {
            return 2;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            CharSequence pageTitle;
            if (position == 0) {
                pageTitle = getString(R.string.Coming_trips);
            } else {
                pageTitle = getString(R.string.Past_trips);
            }
            return pageTitle;
        }

        @Override
        public final int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed when the adapter data
            // changes, so the pages are rebuilt through getItem.
            return POSITION_NONE;
        }
    }

    /**
     * With reload true, the page's fragment is reloaded and then selected; if it has no fragment,
     * the method returns and the current page stays. With reload false, only the current item
     * changes.
     */
    private void showPage(int pageNum, boolean reload) {
        PagerAdapter pagerAdapter = tripPager.getAdapter();
        if (pagerAdapter == null) {
            return;
        }
        if (reload) {
            TripPagerAdapter tpa = (TripPagerAdapter) pagerAdapter;
            TravelTripsFragment tipFrag = tpa.getFragmentAt(pageNum);
            if (tipFrag != null) {
                tipFrag.reloadData();
            }
            else {
                return;
            }
        }

        tripPager.setCurrentItem(pageNum);
    }

}
