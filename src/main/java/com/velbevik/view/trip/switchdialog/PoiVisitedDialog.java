/*
 * Shows the name of one point of interest above its yes and no buttons. The id arrives through the
 * arguments, and the name is filled in later by a background load.
 */
package com.velbevik.view.trip.switchdialog;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.PointOfInterest;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

/**
 * Yes/no dialog about one point of interest. The answer is sent back through onPositiveClicked or
 * onNegativeClicked, and the dialog closes either way.
 */
public class PoiVisitedDialog extends BaseDialogFragment implements View.OnClickListener {
  int poiId;

  public static void open(FragmentManager fm, int poiId) {
    // Replaces any instance shown under the class tag; the id is stored both as an int and as a
    // string.
    removeExistingDialog(fm, PoiVisitedDialog.class.toString());
    PoiVisitedDialog dialog = new PoiVisitedDialog();
    dialog.setStyle(STYLE_NO_TITLE, 0);
    Bundle args = new Bundle();
    args.putInt("facebook-session", 38);
    args.putInt("ID_POI_KEY", poiId);
    args.putString("KY_DATA", String.valueOf(poiId));
    dialog.setArguments(args);
    dialog.show(fm, PoiVisitedDialog.class.toString());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View layout = inflater.inflate(R.layout.trip_activity_poi_visited_dialog, container);
    return layout;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Defaults to -1 when absent. It must be set here because the name loader started in
    // onActivityCreated, which runs after onViewCreated, reads it.
    poiId = getArguments().getInt("ID_POI_KEY", -1);
    view.findViewById(R.id.noBtn).setOnClickListener(this);
    view.findViewById(R.id.yesBtn).setOnClickListener(this);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The name is read from the database off the main thread and written into poiNameTV on the UI
    // thread.
    new AsyncTask<Void, Void, String>() {
      @Override
      protected final String doInBackground(Void... arg0) {
        return PointOfInterest.loadName(poiId, TripDao.getInstance(getContext()));
      }

      @Override
      protected final void onPostExecute(String poiName) {
        super.onPostExecute(poiName);
        // The result is dropped if the host is finishing or the view no longer exists.
        boolean fragmentDetached = isActivityFinishing();
        if(!fragmentDetached) {
          View view = getView();
          if(view != null) {
            TextView poiNameTV = view.findViewById(R.id.poiNameTV);
            poiNameTV.setText(poiName);
          }
        }
      }
    }.execute();
  }

  @Override
  public void onClick(View v) {
    // Both buttons report through the base class callbacks before dismissing; clicks on any other
    // id are ignored.
    switch(v.getId()) {
      case R.id.noBtn:
        onNegativeClicked(this);
        dismiss();
        break;
      case R.id.yesBtn:
        onPositiveClicked(this);
        dismiss();
        break;
    }
  }
}
