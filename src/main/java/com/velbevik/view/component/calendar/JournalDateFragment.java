/*
 * Shows one day at a time out of the days that have journal entries, with previous and next
 * buttons to step between them. A loader reads entry times in the background, reduces them to
 * distinct start-of-day dates and hands the list to the inner navigator, which displays the day
 * number and short day name. Every move writes the current date to the "KY_T_J_D" preference,
 * which onActivityCreated reads back as the day to select on the next load. onViewCreated must
 * build the navigator before the loader starts, since results are dropped while it is null.
 */
package com.velbevik.view.component.calendar;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.model.MapMarker;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.component.navigation.ListNavigator;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.menu.DateMenu.DateChangeListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class JournalDateFragment extends BaseMtripFragment implements LoaderManager.LoaderCallbacks<ArrayList<Date>> {
  /**
   * Navigator over the loaded dates that keeps the two text views and the stored preference in
   * step with the current item and reports each move to the fragment.
   */
  private final class DateNavigator<T extends Date> extends ListNavigator<T> {
    public DateNavigator(View previousBtn, View nextBtn) {
      super(previousBtn, nextBtn);
    }

    @Override
    public final void onMovedNext() {
      showDate(getCurrent());
      // The position is read after the move, so listeners receive the index of the newly shown
      // day.
      JournalDateFragment.this.notifyNext(getPosition());
    }

    @Override
    public final void onMovedPrevious() {
      showDate(getCurrent());
      JournalDateFragment.this.notifyPrevious(getPosition());
    }

    @Override
    public final void setItems(ArrayList<T> items, int selectedPos) {
      super.setItems(items, selectedPos);
      // Displays only when selectedPos falls inside the list; with three dates, a position of 3
      // leaves the texts unchanged.
      if (!isActivityFinishing() && items != null && items.size() != 0 && items.size() > selectedPos) {
        showDate(items.get(selectedPos));
      }
    }

    private void showDate(T date) {
      if (date != null) {
        // With the "dd" and "EEE" patterns from onCreate, a date renders as a two-digit day of
        // month and an abbreviated day name in the helper's locale.
        dateText.setText(dayNumberFormat.format(date));
        dayNameText.setText(dayNameFormat.format(date));
      }
      // Stores the current date as epoch millis, so reopening the screen starts on the last day
      // viewed.
      helper.putLong("KY_T_J_D", navigator.getCurrent().getTime());
    }

    @Override
    public final void setNextEnabled(View next, boolean enabled) {
      next.setEnabled(enabled);
    }

    @Override
    public final void setPreviousEnabled(View previous, boolean enabled) {
      previous.setEnabled(enabled);
    }

    @Override
    protected final void bindViews(View prev, View next) {
      super.bindViews(prev, next);
      primaryTextColor = AndroidUtils.getColorCompat(getActivity().getApplicationContext(),
          R.color.pref_tint_btn_switch_with_container_off);

      greyTextColor = AndroidUtils.getColorCompat(getActivity().getApplicationContext(),
          R.color.light_light_gray);
    }
  }

  private TextView dateText;
  private TextView dayNameText;
  private DateNavigator<Date> navigator;
  private SimpleDateFormat dayNameFormat;
  private SimpleDateFormat dayNumberFormat;
  private DateChangeListener dateChangeListener;

  /**
   * Cursor position of the first row that matched the requested day, or -1 when none did; written
   * by the background load and read in onLoadFinished.
   */
  private int selectedPosition = -1;

  @Override
  public void onLoadFinished(Loader<ArrayList<Date>> arg0, ArrayList<Date> items) {
    final boolean isActivityFinishing = isActivityFinishing();
    // A requested day that was not found (-1) falls back to the first date in the list.
    if (!isActivityFinishing && navigator != null) navigator.setItems(items, Math.max(0, selectedPosition));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    dayNumberFormat = new SimpleDateFormat("dd", helper.locale);
    dayNameFormat = new SimpleDateFormat("EEE", helper.locale);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Id 0 is the only loader this fragment uses; destroying it keeps a pending load from
    // delivering into released views.
    getLoaderManager().destroyLoader(0);
    dateText = null;
    dayNameText = null;
    if (navigator != null) {
      navigator.clearItems();
      navigator = null;
    }
    dateChangeListener = null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.trip_date_fragment, container, false);

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    dateText = (TextView) view.findViewById(R.id.dateTV);
    dayNameText = (TextView) view.findViewById(R.id.dayNumberTV);

    navigator = new DateNavigator<Date>(view.findViewById(R.id.previousDateBtn), view.findViewById(R.id.nextDateBtn));
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Bundle args = new Bundle();
    // The last viewed date stored by showDate becomes the day the loader tries to select.
    Date initialDate = new Date(helper.getLongPref("KY_T_J_D"));

    args.putSerializable("date", initialDate);
    getLoaderManager().initLoader(0, args, this);
  }

  @Override
  public Loader<ArrayList<Date>> onCreateLoader(int id, final Bundle args) {
    return new AsyncTaskLoader<ArrayList<Date>>(getContext()) {
      @Override
      public final ArrayList<Date> loadInBackground() {
        return loadDates();
      }

      @Override
      protected final void onStartLoading() {
        super.onStartLoading();
        // Forcing a load on every start means a previous result is never reused.
        forceLoad();
      }

      private ArrayList<Date> loadDates() {
        final ArrayList<Date> res = new ArrayList<Date>();
        Cursor cur = null;
        try {
          Date initialDate = (Date) args.getSerializable("date");
          if (initialDate != null) {
            boolean isActivityFinishing = isActivityFinishing();
            if (!isActivityFinishing) {
              // Reset before scanning so a match from an earlier load cannot survive as the
              // selection.
              selectedPosition = -1;

              cur = getJournalDao().queryEntryDates();

              MapMarker marker = new MapMarker(0);
              Calendar calendar = Calendar.getInstance();

              initialDate = AppUtils.startOfDay(initialDate);

              // Collect each distinct day once and remember where the requested day was found
              while (cur != null && cur.moveToNext() && !isActivityFinishing()) {
                // Column 1 holds the entry time in millis; after trimming to midnight, entries on
                // the same day compare equal.
                marker.setTimeMillis(cur.getLong(1));
                calendar.setTimeInMillis(marker.getDate().getTime());
                AppUtils.clearTimeOfDay(calendar);
                Date date = calendar.getTime();
                if (selectedPosition == -1 && date.equals(initialDate)) {
                  // Records the cursor row position of the first matching row.
                  selectedPosition = cur.getPosition();
                }
                // Keeps first-seen order; contains scans the list, so each row costs time
                // proportional to the days already collected.
                if (!res.contains(date))
                  res.add(date);
              }
            }
          }
        } catch (Exception e) {
          // Failures are reported without crashing, and the days collected so far are still
          // returned; the cursor is closed in every case.
          AndroidUtils.reportException(e, false);
        } finally {
          AndroidUtils.closeCursor(cur);
        }
        return res;
      }
    };
  }

  @Override
  public void onLoaderReset(Loader<ArrayList<Date>> arg0) {
    isActivityFinishing();
  }

  /**
   * When no listener is set, the hosting activity must implement DateChangeListener, otherwise the
   * cast throws ClassCastException.
   */
  public final void notifyPrevious(int position) {
    if (dateChangeListener != null) {
      dateChangeListener.onPreviousDay(position);
    } else {
      ((DateChangeListener) getActivity()).onPreviousDay(position);
    }
  }

  public final void notifyNext(int position) {
    if (dateChangeListener != null) {
      dateChangeListener.onNextDay(position);
    } else {
      ((DateChangeListener) getActivity()).onNextDay(position);
    }
  }

  public final int getPosition() {
    // Returns -1 before onViewCreated and after onDestroy, when no navigator exists.
    return navigator == null ? -1 : navigator.getPosition();
  }

  public final Date getCurrentDate() {
    return navigator == null ? null : navigator.getCurrent();
  }

  public final Date getDateAt(int position) {
    return navigator == null ? null : navigator.getItems().get(position);
  }

  public final void selectPosition(int pos) {
    if (navigator == null) return;
    navigator.setPosition(pos);
  }

  public final void reloadForDate(Date date) {
    Bundle args = new Bundle();
    args.putSerializable("date", date);
    // Restarting replaces any running load, and the new one searches freshly queried dates for the
    // given day.
    getLoaderManager().restartLoader(0, args, this);
  }
}
