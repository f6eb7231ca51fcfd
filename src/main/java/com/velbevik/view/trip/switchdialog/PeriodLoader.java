/*
 * Loads the period types for the dialog's point of interest off the main thread and turns each one
 * into a radio button in the owner's periodGroup. doInBackground copies cursor rows into
 * PeriodType objects. onPostExecute runs on the UI thread and inflates one button per entry. It
 * pre-checks the button matching owner.periodId and attaches click and checked-change listeners.
 * The listeners reach back to the dialog through this task's owner field.
 */
package com.velbevik.view.trip.switchdialog;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.widget.RadioButton;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.entity.PeriodType;
import com.velbevik.model.PeriodTypeQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.FontCache;

import java.util.ArrayList;

final class PeriodLoader extends AsyncTask<Void, Void, ArrayList<PeriodType>> {

  final SwitchPoiDialog owner;

  PeriodLoader(SwitchPoiDialog owner) {
    this.owner = owner;
  }

  @Override
  protected final ArrayList<PeriodType> doInBackground(Void... arg0) {
    return loadPeriods();
  }

  private ArrayList<PeriodType> loadPeriods() {
    ArrayList<PeriodType> periods = new ArrayList<PeriodType>();
    Cursor periodsCursor = null;
    try {
      periodsCursor = PeriodTypeQueries.getPeriodTypeNames(TripDao.getInstance(owner.getContext()), owner.poiId);
      // A null cursor simply leaves the list empty.
      while(periodsCursor != null && periodsCursor.moveToNext()) {
        PeriodType period = new PeriodType();
        period.id = periodsCursor.getInt(periodsCursor.getColumnIndex(BaseColumns._ID));
        period.name = periodsCursor.getString(periodsCursor.getColumnIndex("ZPERIODTYPE_ZNAME"));
        periods.add(period);
      }
    } catch(Exception e) {
      // On failure the periods read so far are still returned, and the finally block closes the
      // cursor either way.
      AndroidUtils.reportException(e, false);
    } finally {
      AndroidUtils.closeCursor(periodsCursor);
    }
    return periods;
  }

  @Override
  protected final void onPostExecute(ArrayList<PeriodType> result) {
    super.onPostExecute(result);

    // Views are not built while the host activity is finishing.
    boolean fragmentDetached = owner.isActivityFinishing();
    if(!fragmentDetached) {
      try {
        LayoutInflater inflater = (LayoutInflater) owner.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for(PeriodType period : result) {
          RadioButton rb = (RadioButton) inflater.inflate(R.layout.trip_journal_poi_radiobutton, null);
          rb.setTypeface(FontCache.getRobotoCondensedBold(owner.getContext()));
          // Because the view id equals the period type id, getCheckedRadioButtonId and the
          // listener callbacks yield the period type id directly.
          rb.setId(period.id);
          rb.setText(period.name);
          int periodId = owner.periodId;
          int typeId = period.id;
          rb.setChecked((periodId == typeId));
          rb.setOnClickListener(new PeriodClickListener(this));
          owner.periodGroup.addView(rb);
          // This is set again on every iteration, so the last instance wins; with an empty result
          // no checked-change listener is attached.
          owner.periodGroup.setOnCheckedChangeListener(new PeriodCheckListener(this));
        }
      } catch(Exception e) {
        AndroidUtils.reportException(e, fragmentDetached);
      }
    }
  }
}
