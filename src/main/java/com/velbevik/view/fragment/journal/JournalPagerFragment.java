/*
 * Shows the journal one day per page. loadDates reads the dates from the journal DAO on a
 * background thread and then installs a JournalPagerAdapter, which builds a JournalImages page for
 * each date. A page-change listener tracks which page the user is settling on and reports it to
 * the host activity once scrolling stops. The last shown day is kept under the KY_T_J_D
 * preference; it is restored after loading and rewritten by onDateChanged, which reloads the dates
 * and rebuilds the adapter.
 */
package com.velbevik.view.fragment.journal;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.BaseMtripFragment;

import java.util.ArrayList;
import java.util.Date;

public final class JournalPagerFragment extends BaseMtripFragment implements JournalImages.DateChangeListener {
    /**
     * The adapter reads its size and entries from this list. It stays null until the first load
     * succeeds, and until then the adapter counts 0 pages.
     */
    private ArrayList<Date> dates;
    private ViewPager pager;

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_trip_journal_fragment, container, false);
    }

    @Override
    public final void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        helper.putBoolean("is_edit_mode", true);
        pager = (ViewPager) view.findViewById(R.id.viewpager);

        final ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {

            private int basePage;
            private int lastPosition;

            @Override
            public final void onPageScrolled(int position, float positionOffset, int idx) {
                // A page counts as the target once the drag is more than 5% toward the next page:
                // position 2 with offset 0.3 records page 3, and with offset 0.02 records page 2.
                if(position == basePage) {
                    if(positionOffset > .05) {
                        final int np = position + 1;
                        if(np != lastPosition) {
                            lastPosition = np;
                        }
                    } else if (position != lastPosition) {
                        lastPosition = position;
                    }
                } else {
                    if(positionOffset > .05) {
                        final int np = position + 1;
                        if(np != lastPosition) {
                            lastPosition = np;
                        }
                    } else if (position != lastPosition) {
                        lastPosition = position;
                    }
                }
            }

            @Override
            public final void onPageScrollStateChanged(int position) {
                // Only the idle state reports, so a drag produces one onDateUpdate with the last
                // recorded page. The host activity must implement JournalImages.JournalPhotoHost,
                // or the cast fails.
                final boolean isScrollStateSettling = position != ViewPager.SCROLL_STATE_IDLE;
                if(!isScrollStateSettling) {
                    ((JournalImages.JournalPhotoHost) getActivity()).onDateUpdate(lastPosition);
                }
            }

        };

        pager.removeOnPageChangeListener(listener);
        pager.addOnPageChangeListener(listener);
    }

    @Override
    public final void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadDates();
    }

    public final void loadDates() {
        new AsyncTask<Void, Void, ArrayList<Date>>() {
            @Override
            protected ArrayList<Date> doInBackground(Void[] params) {
                return fetchDates();
            }

            @Nullable
            private ArrayList<Date> fetchDates() {
                try {
                    final ArrayList<Date> result = getJournalDao().getDates();
                    return result;
                } catch(Exception e) {
                    // A failure is reported without being rethrown and returns null, which
                    // onPostExecute treats as nothing to show.
                    AndroidUtils.reportException(e, false);
                }
                return null;
            }

            @Override
            protected final void onPostExecute(ArrayList<Date> dates2drop) {
                super.onPostExecute(dates2drop);
                // Skips the update when the activity is finishing or loading failed, which leaves
                // the pager without an adapter.
                final boolean isGood2List = !JournalPagerFragment.this.isActivityFinishing() && dates2drop != null;
                if(isGood2List) {
                    dates = dates2drop;
                    pager.setAdapter(new JournalPagerAdapter(getChildFragmentManager()));
                    // Restore the last shown day
                    final long retrieved = helper.getLongPref("KY_T_J_D");
                    if(retrieved > 0L) {
                        // The stored time goes through AppUtils.startOfDay before indexOf, which
                        // compares Date values for equality. An index of 0, or -1 when the day is
                        // absent, leaves the pager on its first page.
                        final int page = dates.indexOf(AppUtils.startOfDay(new Date(retrieved)));
                        if(page > 0) {
                            pager.setCurrentItem(page);
                        }
                    }
                }
            }
        }.execute();
    }

    @Override
    public final void onDateChanged(long date2filter) {
        // The old page is looked up before the dates are reloaded, so it is an index into the
        // previous list.
        final int old_page =dates.indexOf(new Date(date2filter));
        dates = getJournalDao().getDates();
        if(pager != null) {
            pager.setAdapter(new JournalPagerAdapter(getChildFragmentManager()));
        }
        // Example: with old page 3 and five dates after the reload, page 3 is shown and saved. If
        // the list shrank to three dates, page 2 is used. An old page of 0 or -1 falls back to
        // page 0. In every case dates.get needs at least one date.
        if(old_page > 0 && old_page < dates.size()) {
            showPage2(old_page);
            helper.putLong("KY_T_J_D", dates.get(old_page).getTime());
        } else {
            final int fp = old_page > 0 ? old_page - 1 : 0;
            final int safe_f_page = fp < 0 || fp >= dates.size() ? 0 : fp;
            showPage2(safe_f_page);
            helper.putLong("KY_T_J_D", dates.get(safe_f_page).getTime());
        }
        ((JournalImages.JournalPhotoHost) getActivity()).updatePublishLabel();
    }

    public final void showPage2(int position) {
        if(pager != null) {
            pager.setCurrentItem(position);
        }
    }

    public final class JournalPagerAdapter extends FragmentStatePagerAdapter {

        public JournalPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            if (JournalPagerFragment.this.dates != null) {
                return JournalPagerFragment.this.dates.size();
            }
            return 0;
        }

        @Override
        public final Fragment getItem(int position) {
            final Date date = JournalPagerFragment.this.dates.get(position);
            return JournalImages.newInstance(date.getTime());
        }

        @Override
        public final int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager treat every existing page as removed on a data change,
            // so pages are rebuilt from the current dates.
            return POSITION_NONE;
        }
    }
}
