/*
 * Shows the main trip as a swipeable ViewPager with one TripTravelFragment page per day, under a
 * CalendarFragment attached to the same pager. loadTrip fetches the trip in the background and
 * publishes a status and a day count. onProgressUpdate then builds a fresh TripPagerAdapter,
 * attaches the calendar at the saved day and installs a page listener. When a page settles or the
 * calendar requests a page, saveCurrentDay writes the 1-based day to the database and then
 * notifies the parent or the activity through PageListener.onPagesUpdated. Edit mode reaches the
 * pages only by rebuilding the adapter, and the parent learns of the change through
 * PageListener.onEditModeChanged.
 */
package com.velbevik.view.fragment.trip;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.model.Trip;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.view.component.calendar.CalendarFragment;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.menu.daypicker.DateChangeListener;

import java.util.Calendar;

@SuppressLint("StaticFieldLeak")
public class TripPagerFragment extends BaseMtripFragment implements DateChangeListener, TripHost {

    /**
     * Replaced on every trip load; its page count is fixed when it is built.
     */
    private TripPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    private CalendarFragment calendarFragment;
    
    /**
     * Set by the background load. saveCurrentDay and onProgressUpdate dereference it, so they need
     * it loaded.
     */
    private Trip trip;
    
    private ViewGroup topBanner;
    
    private boolean editMode;
    
    /**
     * Reset to false in onViewCreated; loadTrip picks its publish branch from it.
     */
    private boolean mapMode;
    
    /**
     * The pending day save, kept so a newer save can cancel it and onDestroy can cancel the last
     * one.
     */
    private AsyncTask<Void, Void, String> loadTask = null;

    /**
     * Calendar request: moves the pager, then persists the new day. onDayRequested and
     * onPositionRequested follow the same pattern, and each passes its argument straight to
     * setCurrentItem as a page index.
     */
    @Override
    public final void onPageRequested(int pageIndex) {
        if (!isActivityFinishing()) {
            if (viewPager != null) {
                viewPager.setCurrentItem(pageIndex);
            }
            saveCurrentDay();
        }
    }

    @Override
    public final void onDayRequested(int dayId) {
        if (!isActivityFinishing()) {
            if (viewPager != null) {
                viewPager.setCurrentItem(dayId);
            }
            saveCurrentDay();
        }
    }

    /**
     * Forwards only when the parent is a TripFragment; otherwise nothing happens.
     */
    @Override
    public final void showTripDatePicker() {
        if (getParentFragment() instanceof TripFragment) {
            ((TripFragment) getParentFragment()).showTripDatePicker();
        }
    }

    /**
     * No-op DateChangeListener callbacks.
     */
    @Override
    public final void onDateChanged() {
    }

    @Override
    public final void onPageChanged(int page) {

    }

    @Override
    public final void onPositionRequested(int position) {
        if (!isActivityFinishing()) {
            if (viewPager != null) {
                viewPager.setCurrentItem(position);
            }
            saveCurrentDay();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trip_activity_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts outside map mode and records that in helper under IS_MAP_MODE.
        mapMode = false;
        helper.putBoolean("IS_MAP_MODE", false);

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // Puts a 10-pixel gap between pages, filled with the row background drawable.
        viewPager.setPageMargin((int) 10);
        viewPager.setPageMarginDrawable(R.drawable.bkg_row_items);
        topBanner = (ViewGroup) view.findViewById(R.id.topBannerLL);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AnalyticsLogger.logActivityView("Trip");

        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        // Reuses a calendar already registered under its tag, for example after a restore. It adds
        // the calendar only if it is not yet attached; otherwise it shows it.
        calendarFragment = (CalendarFragment) childFragmentManager.findFragmentByTag(CalendarFragment.class.toString());
        if (calendarFragment == null) {
            calendarFragment = new CalendarFragment();
        }
        if (!calendarFragment.isAdded()) {
            transaction.add(R.id.trip_date_fragment_container, calendarFragment, CalendarFragment.class.toString());
        } else {
            transaction.show(calendarFragment);
        }
        transaction.commit();
        // Runs the transaction now, so the calendar is in place before loadTrip's progress step
        // attaches it to the pager.
        childFragmentManager.executePendingTransactions();
        // The first load is in normal mode, not edit mode.
        loadTrip(false);
    }

    /**
     * Cancels the pending day save, detaches the adapter from the pager and clears the references
     * held by this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(0);
        if (topBanner != null) {
            topBanner.removeAllViews();
            topBanner = null;
        }
        calendarFragment = null;
        trip = null;
        pagerAdapter = null;
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = null;
        if (viewPager != null) {
            viewPager.setAdapter(null);
            viewPager = null;
        }
    }

    /**
     * Does not fetch the trip again. Because the adapter returns POSITION_NONE for every item,
     * notifyDataSetChanged recreates all pages with the same count, and restoring the saved index
     * keeps the user on the same day.
     */
    @Override
    public final void reloadTrip() {
        if (!isActivityFinishing()) {
            if (viewPager != null) {
                int currentItem = viewPager.getCurrentItem();
                if (pagerAdapter != null) {
                    pagerAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(currentItem);
                }
            }
        }
    }

    /**
     * Stores the page index in helper under SELECTED_TAB_INDEX; for example, the third page is
     * saved as 2.
     */
    @Override
    public final void saveSelectedTab() {
        if (!isActivityFinishing()) {
            if (viewPager != null) {
                helper.putInt("SELECTED_TAB_INDEX", viewPager.getCurrentItem());
            }
        }
    }

    @Override
    public final Trip getTrip() {
        return trip;
    }

    /**
     * Tells the parent fragment, or else the activity, first so the banners switch at once. Then
     * it reloads the trip, so new pages are built in the new mode.
     */
    @Override
    public final void setBannerEditMode(boolean isEditMode) {
        this.editMode = isEditMode;
        if (getParentFragment() instanceof PageListener) {
            ((PageListener) getParentFragment()).onEditModeChanged(isEditMode);
        } else if (getActivity() instanceof PageListener) {
            ((PageListener) getActivity()).onEditModeChanged(isEditMode);
        }
        loadTrip(isEditMode);
    }

    /**
     * Both trip and viewPager must be set, because both are dereferenced. Cancelling a
     * still-pending earlier save stops its onPostExecute, so a quick run of page changes ends in
     * one onPagesUpdated for the last save.
     */
    private void saveCurrentDay() {
        boolean fin = isActivityFinishing();
        if (fin) {
            return;
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // Pages are 0-based and stored days are 1-based: page 2 becomes day 3.
        trip.currentDay = viewPager.getCurrentItem() + 1;
        loadTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected final String doInBackground(Void[] params) {
                return persistDay();
            }

            @Override
            protected final void onPostExecute(String msg) {
                super.onPostExecute(msg);
                // Notifies the parent fragment if it implements PageListener, else the activity if
                // it does.
                if (getParentFragment() instanceof PageListener) {
                    ((PageListener) getParentFragment()).onPagesUpdated();
                } else if (getActivity() instanceof PageListener) {
                    ((PageListener) getActivity()).onPagesUpdated();
                }
            }

            private String persistDay() {
                try {
                    // The write uses the trip's database id and share id. Errors are reported and
                    // swallowed, so onPostExecute still notifies the listener.
                    if (trip != null) {
                        Trip.updateDayNumber(getDatabase(), trip.currentDay, trip.dbId, trip.shareId);
                    }
                } catch (Exception ex) {
                    AndroidUtils.reportException(ex, false);
                }
                return null;
            }
        };
        loadTask.execute();
    }

    /**
     * Fetches the main trip and publishes a status and a day count to onProgressUpdate, which
     * rebuilds the pager; isEditMode is captured for the new adapter.
     */
    private void loadTrip(boolean isEditMode) {
        new AsyncTask<Void, Object, Integer>() {
            @Override
            protected final Integer doInBackground(Void[] vs) {
                return loadTripData();
            }

            @Override
            protected void onPostExecute(Integer ret) {
                super.onPostExecute(ret);
                if (!isActivityFinishing()) {
                    // -1 means the fetch or the day count threw, and the guide activity is started
                    // instead.
                    if (ret == -1) {
                        Navigator.startGuideActivity(getActivity());
                    }
                }
            }

            private Integer loadTripData() {
                try {
                    // Get the trip
                    getClass().getName();
                    new Diagnostics();
                    trip = Trip.fetchMainTrip(getDatabase());
                    // With mapMode false, position is 0 and the count comes from computeDays. In
                    // map mode, a template trip publishes status 0 with AppUtils.dayOfYear of its
                    // duration, and any other trip publishes status 1.
                    int position = mapMode ? 1 : 0;
                    if (position != 0) {
                        if (trip.isTemplate) {
                            position = 0;
                            int dayOfYear = -1;
                            dayOfYear = AppUtils.dayOfYear(trip.duration);
                            publishProgress(position, dayOfYear);
                        } else {
                            int days = 1;
                            days = (int) trip.computeDays();
                            publishProgress(position, days);
                        }
                    } else {
                        int days = 1;
                        days = (int) trip.computeDays();
                        publishProgress(position, days);
                    }
                    Calendar currentDate = Calendar.getInstance();
                    currentDate.set(Calendar.HOUR_OF_DAY, 0);
                    currentDate.set(Calendar.MINUTE, 0);
                    currentDate.set(Calendar.SECOND, 0);
                    currentDate.set(Calendar.MILLISECOND, 0);
                } catch (Exception ex) {
                    AndroidUtils.reportException(ex, false);
                    // Any exception, including one from dereferencing a null trip, is reported and
                    // gives -1.
                    return -1;
                }
                return 0;
            }

            // Runs on the UI thread. It returns early for a finishing activity or fewer than two
            // values, and only status 0 with a count builds a new adapter, so status 1 leaves the
            // pager as it is.
            @Override
            protected final void onProgressUpdate(Object... params) {
                super.onProgressUpdate(params);
                boolean fin = isActivityFinishing();
                if (fin) {
                    return;
                }
                if (params == null) {
                    return;
                }
                if (params.length < 2) {
                    return;
                }
                if (params[0] == null) {
                    return;
                }
                try {
                    // Values are parsed through toString, so a non-numeric value throws and is
                    // reported by the catch below.
                    int status = Integer.valueOf(params[0].toString());

                    getClass().getName();
                    new Diagnostics((byte) 0);

                    if (status == 0 && params[1] != null && !isActivityFinishing()) {
                        Integer dayCount = Integer.valueOf(params[1].toString());
                        // Every load makes a new adapter, so the pages are recreated with the
                        // current edit mode.
                        pagerAdapter = new TripPagerAdapter(getChildFragmentManager(), dayCount, isEditMode);
                        viewPager.setAdapter(pagerAdapter);

                        // Falls back to a tag lookup if the field has been cleared.
                        if (calendarFragment == null) {
                            calendarFragment = (CalendarFragment) getChildFragmentManager().findFragmentByTag(CalendarFragment.class.toString());
                        }
                        // Converts the stored 1-based day to a page index: day 1 selects page 0.
                        calendarFragment.attachViewPager(viewPager, trip.currentDay - 1);
                        if (isActivityFinishing()) {
                            return;
                        }
                        ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {

                            private int selectedPage, pendingPage;

                            @Override
                            public final void onPageScrolled(int position, float offsetPercentage, int offsetPixels) {

                                if (isActivityFinishing()) {
                                    return;
                                }

                                // pendingPage becomes the next page once more than 5% of the
                                // scroll toward it has passed, and the current page otherwise. For
                                // example, position 2 at offset 0.3 gives 3, and at 0.02 gives 2.
                                if (position == selectedPage) {
                                    // if user is scrolling towards next page
                                    if (offsetPercentage > 0.05) {
                                        if (position + 1 != pendingPage) {
                                            pendingPage = position + 1;
                                        }
                                    }
                                    else {
                                        if (position != pendingPage) {
                                            pendingPage = position;
                                        }
                                    }
                                } else {
                                    // if user has scrolled towards next page
                                    if (offsetPercentage > 0.05) {
                                        if (position + 1 != pendingPage) {
                                            pendingPage = position + 1;
                                        }
                                    }
                                    else {
                                        if (position != pendingPage) {
                                            pendingPage = position;
                                        }
                                    }
                                }
                            }

                            @Override
                            public final void onPageScrollStateChanged(int state) {
                                boolean finishing = isActivityFinishing();
                                if (finishing) {
                                    return;
                                }
                                // Saves only when scrolling stops, so a fling across several pages
                                // writes one day, not one per page passed.
                                if (state == ViewPager.SCROLL_STATE_IDLE) {
                                    if (!finishing) {
                                        saveCurrentDay();
                                    }
                                }
                            }

                            @Override
                            public final void onPageSelected(int position) {

                            }
                        };
                        viewPager.removeOnPageChangeListener(listener);
                        viewPager.addOnPageChangeListener(listener);
                    }
                } catch (Exception ex) {
                    AndroidUtils.reportException(ex, fin);
                }
            }
        }.execute();
    }

    /**
     * Day count and edit mode are fixed per instance, so changing either means building a new
     * adapter, as loadTrip does.
     */
    public static final class TripPagerAdapter extends FragmentStatePagerAdapter {

        private int count = 0;
        private final boolean editMode;

        public TripPagerAdapter(FragmentManager fm, int dayCount, boolean isEditMode) {
            super(fm);
            count = dayCount;
            editMode = isEditMode;
        }

        @Override
        public final int getCount() {
            return count;
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged recreate every page instead of keeping the
         * existing ones.
         */
        @Override
        public final int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Each page is a new TripTravelFragment whose arguments carry its 0-based index under num
         * and the edit flag under isEditMode.
         */
        @Override
        public final Fragment getItem(int position) {
            Fragment fragment = new TripTravelFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("num", position);
            bundle.putBoolean("isEditMode", editMode);
            fragment.setArguments(bundle);
            return fragment;
        }
    }


    /**
     * Abstract RecyclerView holder that also acts as a click listener; concrete subclasses must
     * supply onClick.
     */
    public abstract static class DayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public int id;
        public int rowIndex;
        public int dayPeriod;
        public int dayNumber;
        protected int dayOffset;
        public int position;
        public boolean selected;
        public boolean expanded;

        public DayViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Debug text with position, id, dayPeriod and dayNumber; rowIndex, dayOffset and the flags
         * are left out.
         */
        @Override
        public String toString() {
            return "position: " + position + " id " + id + " dayPeriod : " + dayPeriod + " dayNumber: " + dayNumber;
        }
    }

    /**
     * Implemented by TripFragment. onPagesUpdated follows each day save that is not cancelled, and
     * onEditModeChanged follows each setBannerEditMode call.
     */
    public interface PageListener {

        void onPagesUpdated();

        void onEditModeChanged(boolean isEditMode);
    }
}
