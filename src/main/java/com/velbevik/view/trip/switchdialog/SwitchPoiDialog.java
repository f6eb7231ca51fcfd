/*
 * Dialog for changing a planned visit to a point of interest. It hosts a calendar picker as a
 * child fragment, a radio group of period types filled by PeriodLoader, a row that asks to confirm
 * removal, and an indicator that appears when the place is closed for the chosen date and period.
 * onCreate copies the arguments from open into package-private fields, which the listeners and the
 * PeriodLoader, VisitDeleteTask and VisitSaveTask classes read directly. Background results reach
 * the host through Callback2, looked up first on the parent fragment and then on the activity.
 */
package com.velbevik.view.trip.switchdialog;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.constants.DayPart;
import com.velbevik.dao.TripDao;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.Trip;
import com.velbevik.model.TripVisit;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.component.calendar.CalendarPickerFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.menu.DateCallbacks;

public class SwitchPoiDialog extends BaseDialogFragment implements DateCallbacks.DateChangeListener, BaseDialogFragment.LocationListener {
  private static final String KY_PERIOD = "KY_PERIOD";
  private static final String ZA_ZNAME = "ZA_ZNAME";
  private static final java.lang.String DATE_CONTAINER = "date_container";

  CalendarPickerFragment calendarView;
  int subjectId;
  int poiId;
  int visitId;
  RadioGroup periodGroup;
  /**
   * The initial period from the arguments. PeriodLoader compares it with each loaded period to
   * pre-check a button, and date changes and period reloads use it for the closed check.
   */
  int periodId;

  /**
   * Starts out GONE and becomes visible only when the opening-hours check reports the place
   * closed.
   */
  private View closeButton;
  /**
   * Loaded on the first closed check and cached until onDestroy.
   */
  private PointOfInterest poi;

  public static void open(FragmentManager fm, int periodId, int subjectId, int poiId, int visitId, String name) {
    removeExistingDialog(fm, SwitchPoiDialog.class.toString());
    SwitchPoiDialog dialog = new SwitchPoiDialog();
    dialog.setStyle(STYLE_NO_TITLE, R.style.DialogStyle);
    Bundle args = new Bundle();
    args.putInt("facebook-session", -10000);
    args.putInt(KY_PERIOD, periodId);
    args.putInt("KY_CURRENT_SUBJECT", subjectId);
    args.putInt("ID_POI_KEY", poiId);
    args.putInt("KY_ID_VISIT", visitId);
    args.putString(ZA_ZNAME, name);
    dialog.setArguments(args);
    dialog.show(fm, SwitchPoiDialog.class.toString());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View layout = inflater.inflate(R.layout.trip_activity_switch_poi_dialog, container, false);
    return layout;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    FragmentManager manager = getChildFragmentManager();

    // A restored child fragment is reused, so recreating the view does not add a second calendar.
    Fragment fragment = manager.findFragmentByTag(DATE_CONTAINER);
    if(fragment == null) {
      calendarView = new CalendarPickerFragment();
      manager.beginTransaction().add(R.id.dateContainer, calendarView, DATE_CONTAINER).commit();
    } else {
      calendarView = (CalendarPickerFragment) fragment;
    }

    CalendarPickerFragment calendarView = this.calendarView;
    // The selection is reset to the picker's default date each time the view is built.
    calendarView.setSelectedDate(calendarView.getDefaultDate());

    TextView poiNameTV = view.findViewById(R.id.poiNameTV);
    poiNameTV.setText(getArguments().getString(ZA_ZNAME));

    periodGroup = view.findViewById(R.id.periodRG);

    // The confirmation is shown through this child fragment manager.
    view.findViewById(R.id.deleteRow).setOnClickListener(new DeleteClickListener(this, manager));

    closeButton = view.findViewById(R.id.closedBtn2);
    closeButton.setVisibility(View.GONE);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    // Each id defaults to -1 when its key is missing; without any arguments the fields stay 0.
    if(args != null) {
      subjectId = args.getInt("KY_CURRENT_SUBJECT", -1);
      poiId = args.getInt("ID_POI_KEY", -1);
      visitId = args.getInt("KY_ID_VISIT", -1);
      periodId = args.getInt(KY_PERIOD, -1);
    }

  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Periods load once the activity exists, after onViewCreated has set periodGroup.
    new PeriodLoader(this).execute();
  }

  /**
   * Checks in the background whether the point of interest is open on the calendar's selected date
   * during the given period, and shows the closed indicator if it is not. An exception counts as
   * open, so the indicator stays hidden.
   */
  final void updateCloseButton(final int periodTypeId) {
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected final Boolean doInBackground(Void... params) {
        return isOpenOnDay();
      }

      private Boolean isOpenOnDay() {
        try {
          if(poi == null) {
            poi = PointOfInterest.loadPoi(poiId, TripDao.getInstance(getContext()));
          }
          // DayPart.fromId converts the period type id into the day part used by the opening-hours
          // check.
          return poi.isOpenAt(calendarView.getSelectedDate(), TripDao.getInstance(getContext()), DayPart.fromId(periodTypeId));
        } catch(Exception e) {
          AndroidUtils.reportException(e, false);
        }
        return true;
      }

      @Override
      protected final void onPostExecute(Boolean open) {
        super.onPostExecute(open);
        boolean hidden = isActivityFinishing();
        if(!hidden) {
          if(closeButton != null) {
            // hidden is false here, so this resolves to GONE when the place is open and VISIBLE
            // when it is closed.
            closeButton.setVisibility(open ? View.GONE : (hidden ? View.GONE : View.VISIBLE));
          }
        }
      }
    }.execute();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // These are cleared so that a late updateCloseButton result finds closeButton null and does
    // nothing.
    periodGroup = null;
    calendarView = null;
    closeButton = null;
    poi = null;
  }

  @Override
  public final void onItemSelected(int position) {
    // Positions start at 0 and day numbers at 1, so position 0 becomes day 1.
    notifyPeriodChanged(position + 1);
  }

  /**
   * Moves the visit to dayNumber and, only if that succeeds, updates the main trip's day number.
   * The host receives onPeriodSelected whether or not the update succeeded.
   */
  private void notifyPeriodChanged(final int dayNumber) {
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected final Boolean doInBackground(Void... arg0) {
        return tryUpdateDay();
      }

      private Boolean tryUpdateDay() {
        try {
          TripDao tripDao = TripDao.getInstance(getContext());
          Trip mainTrip = Trip.loadMainTrip(tripDao);
          boolean visitUpdated = TripVisit.updateVisitDay(visitId, dayNumber, tripDao);
          if(visitUpdated) {
            visitUpdated = Trip.updateDayNumber(tripDao, dayNumber, mainTrip.dbId, mainTrip.shareId);
          }
          return visitUpdated;
        } catch(Exception e) {
          AndroidUtils.reportException(e, false);
        }
        return false;
      }

      @Override
      protected final void onPostExecute(Boolean updated) {
        super.onPostExecute(updated);
        if(!isActivityFinishing()) {
          if(getParentFragment() instanceof Callback2) {
            ((Callback2) getParentFragment()).onPeriodSelected(dayNumber);
          } else if(getActivity() instanceof Callback2) {
            ((Callback2) getActivity()).onPeriodSelected(dayNumber);
          }
        }
      }
    }.execute();
  }

  @Override
  public final void onItemClicked(int position) {
    notifyPeriodChanged(position + 1);
  }

  @Override
  public final void onDateChanged(int millis) {
    // Rechecks only after an earlier check has loaded poi, and it uses the initial periodId rather
    // than the currently checked button.
    if(closeButton != null && poi != null && calendarView != null) {
      boolean hidden = isActivityFinishing();
      if(!hidden) {
        updateCloseButton(periodId);
      }
    }
  }

  @Override
  public final void reloadPeriods() {
    updateCloseButton(periodId);
  }

  @Override
  public final void handleDelayedEvent(int requestCode, String tag, Object args) {
    // Only the removal confirmation, identified by its message resource id, starts VisitSaveTask.
    if(requestCode == R.string.Do_you_want_to_delete_this_visit_from_your_trip__) {
      new VisitSaveTask(this).execute();
    }
  }

  @Override
  public final void handleEvent(int requestCode, String tag, Object args) {
  }

  @Override
  public final void onEventIgnored(int option) {
  }

  /**
   * Implemented by the parent fragment or the activity. The tasks in this package call
   * onVisitUpdated, onVisitRemoved and onPeriodSelected.
   */
  public interface Callback2 {
    void onVisitUpdated();

    void onVisitRemoved();

    void onCancelled();

    void onPeriodSelected(int day);
  }
}
