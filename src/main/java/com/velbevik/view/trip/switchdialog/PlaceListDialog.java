/*
 * Dialog listing the accommodation subjects followed by two fixed entries, Private Place and
 * Favorites. The list type is passed in through the fragment arguments.
 */
package com.velbevik.view.trip.switchdialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.GuideSubject;
import com.velbevik.model.PointOfInterest;
import com.velbevik.view.adapter.ListEntry;
import com.velbevik.view.menu.ListCallbacks;

import java.util.ArrayList;
import java.util.List;

public class PlaceListDialog extends ClearVisitsDialog implements ListCallbacks.DataReadyListener {

  /**
   * Removes any dialog already shown under the same tag, then stores the list type that
   * getListType reads back.
   */
  public static void showPlaces(FragmentManager manager) {
    removeExistingDialog(manager, PlaceListDialog.class.toString());
    PlaceListDialog dialog = new PlaceListDialog();
    Bundle args = new Bundle();
    args.putInt("type", 1043240);
    dialog.setArguments(args);
    dialog.show(manager, PlaceListDialog.class.toString());
  }

  @Override
  protected final List<ListEntry> getOptions() {
    ArrayList<ListEntry> result = new ArrayList<ListEntry>();
    List<GuideSubject> evernoteSubjects = GuideSubject.loadAccommodations(TripDao.getInstance(getContext()));
    boolean locatedSubject = false;
    for(GuideSubject cat : evernoteSubjects) {
      result.add(new ListEntry(true, cat, true));
      // This is overwritten on each pass, so only the last subject's hasFavorite survives; with no
      // subjects it stays false.
      locatedSubject = cat.hasFavorite;
    }
    result.add(new ListEntry("=", getString(R.string.Private_Place), 12111112));
    boolean favoritesLocated = locatedSubject;
    if(!locatedSubject && result.size() <= 0) {
      favoritesLocated = PointOfInterest.hasFavoritePoi(TripDao.getInstance(getContext()));
    }
    // The Favorites entry carries favoritesLocated as its flag.
    result.add(new ListEntry("9", getString(R.string.Favorites), 12111113, favoritesLocated));
    return result;
  }

  @Override
  protected final int getListType() {
    // Returns the stored type unless the arguments are missing or the type is -1. A missing key
    // reads as 0 from Bundle.getInt and is returned as is.
    Bundle args = getArguments();
    if(args != null) {
      int type = args.getInt("type");
      if(type != -1) {
        return type;
      }
    }
    return super.getListType();
  }

  /**
   * Intentionally empty; data readiness triggers nothing here.
   */
  @Override
  public final void onDataReady() {
  }

}
