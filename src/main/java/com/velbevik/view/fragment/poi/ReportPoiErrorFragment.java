/*
 * Full-screen options dialog offering eight choices: description, map location, address and
 * contact, opening hours, prices, transport, closed and others. Its base options dialog is
 * supplied through the getOptions, createAdapter and getRequestCode overrides.
 */
package com.velbevik.view.fragment.poi;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.ArrayAdapter;

import com.aruba.guide.R;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.view.adapter.ItemListAdapter;
import com.velbevik.view.adapter.ListEntry;
import com.velbevik.view.fragment.dialog.BaseOptionsDialogFragment;

import java.util.Arrays;
import java.util.List;

public class ReportPoiErrorFragment extends BaseOptionsDialogFragment {

  public static void show(FragmentManager fragmentManager) {
    // Any dialog still open under this tag is removed first, so one copy is shown. The empty
    // bundle gives the dialog an arguments object with no values.
    removeExistingDialog(fragmentManager, ReportPoiErrorFragment.class.toString());
    ReportPoiErrorFragment dialogFragment = new ReportPoiErrorFragment();
    dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
    dialogFragment.setArguments(new Bundle());
    dialogFragment.show(fragmentManager, ReportPoiErrorFragment.class.toString());
  }

  public void onActivityCreated(Bundle arg) {
    super.onActivityCreated(arg);

    // For a finishing activity the method returns before the selector is set or the view is
    // logged.
    if (isActivityFinishing()) {

      return;
    }
    // listView may be null, in which case only the analytics view is logged.
    if (listView != null) {
      listView.setSelector(R.drawable._list_view_item_bkg_selector);
    }
    AnalyticsLogger.logActivityView("ReportPoiError");
  }

  @Override
  protected final List<ListEntry> getOptions() {

    // Each entry pairs a one-character string with a localized label and that label's resource id.
    // Arrays.asList returns a fixed-size list, so entries cannot be added or removed later.
    return Arrays.asList(new ListEntry("\"", getString(R.string.Description), R.string.Description), new ListEntry
        ("M", getString(R.string.Location_on_Map), R.string.Location_on_Map), new ListEntry("Ò",
        getString(R.string.Address___Contact), R.string.Address___Contact), new ListEntry("&", getString(R.string
        .Opening_Hours), R.string.Opening_Hours), new ListEntry("j", getString(R.string.Prices), R.string.Prices),
        new ListEntry("4", getString(R.string.Transport), R.string.Transport), new ListEntry("Ë", getString(R.string
            .Closed), R.string.Closed), new ListEntry("I", getString(R.string.Others), R.string.Others));
  }

  @Override
  protected final ArrayAdapter createAdapter(List items) {
    // Anonymous adapter subclass whose only change is the navigation item layout.
    return new ItemListAdapter(items, false, this.getContext()) {
      @Override
      public final int getLayoutResId() {
        return R.layout.list_view_v3_item_navigation;
      }
    };
  }

  @Override
  protected final int getRequestCode() {
    // Constant request code handed to the base options dialog through this override.
    return 84;
  }
}
