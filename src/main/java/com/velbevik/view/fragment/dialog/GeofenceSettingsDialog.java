/*
 * Runs a full-screen dialog where the user turns geofence alerts on or off per subject, sets a
 * tracking radius and then starts location tracking. An AsyncTaskLoader reads the subjects from
 * the trip database on a background thread, and onLoadFinished hands them to GeofenceAdapter. Each
 * row switch writes its state straight back to the database. The radius is saved to preferences
 * when a drag on the seek bar ends. The save button is enabled only when at least one subject
 * exists and the radius is above zero; this is checked again after every radius or switch change.
 * Saving goes through activateGeofence, which may ask for the location permission and re-enter
 * through onRequestPermissionsResult.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.model.GuideSubject;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.ItemDecorationProvider;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.SwitchButtonSmall;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;

import java.util.ArrayList;

public class GeofenceSettingsDialog
        extends BaseDialogFragment
  implements LoaderManager.LoaderCallbacks<ArrayList<GeofenceSettingsDialog.GeofenceItem>>
{
  private View saveButton;
  private SeekBar radiusBar;
  private StickyListHeadersRecyclerGridView recyclerView;
  
  /**
   * Any dialog already shown under this class's tag is removed first, so at most one copy is on
   * screen. The same string is the tag passed to show.
   */
  public static void show(FragmentManager manager)
  {
    removeExistingDialog(manager, GeofenceSettingsDialog.class.toString());
    GeofenceSettingsDialog dialog = new GeofenceSettingsDialog();
    dialog.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen);
    dialog.setArguments(new Bundle());
    dialog.show(manager, GeofenceSettingsDialog.class.toString());
  }
  
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    
    AnalyticsLogger.logActivityView("Geofence setting");
    
    // Runs before the list loads, so the save button shows the database state from the start and
    // does not wait for the adapter.
    updateSaveButton();
    
    // Loader id 1 has to match the id destroyed in onDestroy. The fragment itself receives the
    // create, finish and reset callbacks.
    getLoaderManager().initLoader(1, null, this);
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.geofence_notification_settings, container);
  }
  
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    
    view.findViewById(R.id.backBtn).setOnClickListener(new DismissClickListener(this));
    
    this.saveButton = view.findViewById(R.id.saveBtn);
    this.saveButton.setOnClickListener(new SaveClickListener(this));
    
    this.recyclerView = ((StickyListHeadersRecyclerGridView)view.findViewById(R.id.recyclerViewList));
    // The last argument, 2, is passed through to the list setup helper unchanged. The adapter
    // itself reports a span count of 1 through getSpanCount.
    UtilsRecyclerView.setupSpeedyList(this.recyclerView, getContext(), false, 2);
    
    view.findViewById(R.id.trackRangeLL).setBackgroundColor(AndroidUtils.getColorCompat(getContext(), R.color.ultraLightGreyBkgColor));
    
    this.radiusBar = ((SeekBar)view.findViewById(R.id.itemSB));
    
    final boolean metric = AppPreferences.usesMetricUnits(getContext());
    final TextView itemNameView = (TextView)view.findViewById(R.id.itemName);
    // The radius is read through the activity's preferences but written back through
    // AppPreferences in onStopTrackingTouch. It defaults to 500 and is truncated to an int for
    // both the label and the bar.
    float radius = ((BaseMtripActivity)getActivity()).getPreferences().getFloat("GEOFENCE_RADIUS_KEY", 500.0F);
    itemNameView.setText(String.format("%s: %s", new Object[] { getString(R.string.Tracking_Radius), MapUtils.formatDistance(getContext(), (int)radius, metric) }));
    // The bar runs from 0 to 1000, and a stored radius is used as the progress directly. For
    // example, a stored 750.0 gives progress 750, and the label shows formatDistance(750, metric).
    this.radiusBar.setMax(1000);
    this.radiusBar.setProgress((int)radius);
    this.radiusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      // Fires on every step of a drag, but only refreshes the label. Nothing is saved until the
      // drag ends.
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        itemNameView.setText(String.format("%s: %s", new Object[] { GeofenceSettingsDialog.this.getString(R.string.Tracking_Radius), MapUtils.formatDistance(GeofenceSettingsDialog.this.getContext(), seekBar.getProgress(), metric) }));
      }
      
      public void onStartTrackingTouch(SeekBar seekBar) {}
      
      // Saves the final progress as the radius and re-checks the save button, since a radius of 0
      // must disable it.
      public void onStopTrackingTouch(SeekBar seekBar)
      {
        AppPreferences.getInstance(GeofenceSettingsDialog.this.getContext()).putFloat("GEOFENCE_RADIUS_KEY", seekBar.getProgress());
        
        itemNameView.setText(String.format("%s: %s", new Object[] { GeofenceSettingsDialog.this.getString(R.string.Tracking_Radius), MapUtils.formatDistance(GeofenceSettingsDialog.this.getContext(), seekBar.getProgress(), metric) }));
        
        GeofenceSettingsDialog.this.updateSaveButton();
      }
    });
  }
  
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    // Request codes 5151 and 51 are handled the same way. activateGeofence asks for the permission
    // with 51, so granting it runs activateGeofence again.
    case 5151: 
    case 51: 
      // A grantResults value of 0 is PackageManager.PERMISSION_GRANTED. An empty or null array,
      // which happens when the request is interrupted, counts as a refusal and shows the message
      // that leads to the settings screen.
      if ((grantResults != null) && (grantResults.length > 0) && (grantResults[0] == 0)) {
        activateGeofence();
      } else {
        ((BaseMtripActivity)getActivity()).sendSettingsMessageDialogDelay(getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, new Object[] { getString(R.string.app_icone_name) }), 1445);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
  
  public void onDestroy()
  {
    super.onDestroy();
    
    // Tears down the loader started in onActivityCreated.
    getLoaderManager().destroyLoader(1);
    
    // Once these are cleared, any pending save-button task finds null views in onPostExecute and
    // returns without touching them.
    this.saveButton = null;
    this.radiusBar = null;
    if (this.recyclerView != null) {
      this.recyclerView = null;
    }
  }
  
  public Loader<ArrayList<GeofenceItem>> onCreateLoader(int id, Bundle args)
  {
    // Results are not cached: onStartLoading forces a new query each time the loader starts.
    return new AsyncTaskLoader<ArrayList<GeofenceSettingsDialog.GeofenceItem>>(getActivity())
    {
      public ArrayList<GeofenceSettingsDialog.GeofenceItem> loadInBackground()
      {
        return loadGeofences();
      }
      
      private ArrayList<GeofenceSettingsDialog.GeofenceItem> loadGeofences()
      {
        Cursor cursor = null;
        ArrayList<GeofenceSettingsDialog.GeofenceItem> items = new ArrayList<GeofenceSettingsDialog.GeofenceItem>();
        try
        {
          TripDao dao = TripDao.getInstance(GeofenceSettingsDialog.this.getContext());
          cursor = GuideSubject.getAncillarySubjects(dao);
          // Each row is read in its own try block, so a bad row is reported and skipped while the
          // rest still load.
          while ((cursor != null) && (cursor.moveToNext())) {
            try
            {
              int id = cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
              // subjects with ids from 900000 up are not listed
              if (id < 900000)
              {
                GeofenceSettingsDialog.GeofenceItem item = new GeofenceSettingsDialog.GeofenceItem();
                item.enabled = (cursor.getInt(cursor.getColumnIndex("ZAGEOFENCEACTIVE")) == 1);
                // Stores the cursor row index, which counts skipped rows too.
                item.position = cursor.getPosition();
                item.id = id;
                item.title = cursor.getString(cursor.getColumnIndex("ZSUBJECT_TRANSLATION"));
                items.add(item);
              }
            }
            catch (Exception e)
            {
              AndroidUtils.reportException(e, false);
            }
          }
        }
        catch (Exception e)
        {
          // If the query itself fails, the items gathered so far are returned, possibly none. The
          // finally block closes the cursor in every case.
          AndroidUtils.reportException(e, false);
        }
        finally
        {
          if (cursor != null) {
            cursor.close();
          }
        }
        return items;
      }
      
      protected void onStartLoading()
      {
        super.onStartLoading();
        
        // AsyncTaskLoader does not load by itself when started, so forceLoad is what actually runs
        // loadInBackground.
        forceLoad();
      }
    };
  }
  
  public void onLoadFinished(Loader<ArrayList<GeofenceItem>> loader, ArrayList<GeofenceItem> data)
  {
    // Results that arrive while the activity is finishing are dropped rather than put into the
    // list.
    if (isActivityFinishing()) {
      return;
    }
    if (data == null)
    {
      this.recyclerView.setAdapter(null);
    }
    else
    {
      GeofenceAdapter adapter = new GeofenceAdapter(data);
      this.recyclerView.setAdapter(adapter);
    }
  }
  
  public void onLoaderReset(Loader<ArrayList<GeofenceItem>> loader)
  {
    if (isActivityFinishing()) {
      return;
    }
    this.recyclerView.setAdapter(null);
  }
  
  /**
   * Checks on a background thread whether any subjects exist, then sets the save button on the UI
   * thread.
   */
  private void updateSaveButton()
  {
    new AsyncTask<Void, Void, Boolean>()
    {
      protected Boolean doInBackground(Void... params)
      {
        try
        {
          return GuideSubject.hasSubjects(TripDao.getInstance(GeofenceSettingsDialog.this.getContext()));
        }
        catch (Exception e)
        {
          AndroidUtils.reportException(e, false);
        }
        // A database failure counts as having no subjects, which leaves the button disabled.
        return Boolean.valueOf(false);
      }
      
      protected void onPostExecute(Boolean hasAttractions)
      {
        super.onPostExecute(hasAttractions);
        boolean disabled = GeofenceSettingsDialog.this.isActivityFinishing();
        if ((disabled) || (GeofenceSettingsDialog.this.saveButton == null) || (hasAttractions == null) || (GeofenceSettingsDialog.this.radiusBar == null)) {
          return;
        }
        // `disabled` is always false here because of the return above. So the button ends up
        // enabled only when subjects exist and the radius is above 0. Example: with subjects and
        // progress 0 it is disabled; with subjects and progress 300 it is enabled.
        GeofenceSettingsDialog.this.saveButton.setEnabled((!hasAttractions.booleanValue()) || (GeofenceSettingsDialog.this.radiusBar.getProgress() <= 0) ? disabled : hasAttractions.booleanValue());
      }
    }.execute(new Void[0]);
  }
  
  /**
   * One row of the list. The id is the subject id, and the default of -1 makes a row ignore
   * clicks.
   */
  public static final class GeofenceItem
  {
    public int id = -1;
    public boolean enabled;
    public int position;
    String title;
  }
  
  private final class GeofenceAdapter
    extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    implements ItemDecorationProvider
  {
    /**
     * The adapter keeps this list reference, and the row clicks change the items in it.
     */
    private final ArrayList<GeofenceSettingsDialog.GeofenceItem> geofences;
    
    private GeofenceAdapter(ArrayList<GeofenceSettingsDialog.GeofenceItem> items)
    {
      this.geofences = items;
    }
    
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      LayoutInflater inflater = (LayoutInflater)GeofenceSettingsDialog.this.getActivity().getSystemService("layout_inflater");
      return new GeofenceItemViewHolder(
        inflater.inflate(R.layout.geofence_notification_settings_item, parent, false));
    }
    
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
      GeofenceSettingsDialog.GeofenceItem item = getGeofenceItem(position);
      if (item == null) {
        return;
      }
      GeofenceItemViewHolder viewHolder = (GeofenceItemViewHolder)holder;
      viewHolder.bind(item);
    }
    
    public long getItemId(int position)
    {
      GeofenceSettingsDialog.GeofenceItem item = getGeofenceItem(position);
      if (item != null) {
        return item.id;
      }
      // Positions outside the list report an id of -1.
      return -1L;
    }
    
    private GeofenceSettingsDialog.GeofenceItem getGeofenceItem(int position)
    {
      // Returns null for out-of-range positions or a null list, and every caller checks for that
      // null.
      if ((position < 0) || (this.geofences == null) || (position >= this.geofences.size())) {
        return null;
      }
      return (GeofenceSettingsDialog.GeofenceItem)this.geofences.get(position);
    }
    
    public int getItemCount()
    {
      if (this.geofences != null) {
        return this.geofences.size();
      }
      return 0;
    }
    
    public int getItemViewType(int position)
    {
      // Every row reports view type 30, so isHeader, which compares against 0, is false for every
      // position.
      return 30;
    }
    
    @Override
    public long getSectionKeyAt(int position)
    {
      // Every position returns the same section key, so the whole list forms one section under a
      // single header.
      return -155L;
    }
    
    @Override
    public int getPositionInSection(int position)
    {
      return position;
    }
    
    @Override
    public int getSectionIndex(int position)
    {
      return position;
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent)
    {
      // The header is inflated from the title layout, and onBindHeaderViewHolder leaves it as
      // inflated.
      return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.geofence_notification_settings_title, parent, false)) {};
    }
    
    @Override
    public long getSectionKey(int position)
    {
      return -155L;
    }
    
    @Override
    public boolean hasHeaders()
    {
      return true;
    }
    
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int headerId) {}
    
    @Override
    public boolean isHeader(int adapterPosition)
    {
      return getItemViewType(adapterPosition) == 0;
    }
    
    @Override
    public int getSpanCount()
    {
      return 1;
    }
    
    final class GeofenceItemViewHolder
      extends RecyclerView.ViewHolder
      implements View.OnClickListener
    {
      private final TextView titleView;
      private final SwitchButtonSmall activeSwitch;
      /**
       * Copied from GeofenceItem.position at bind time, and used in onClick to look the item up
       * again.
       */
      private int position;
      private int itemId;
      
      public GeofenceItemViewHolder(View itemView)
      {
        super(itemView);
        
        this.titleView = ((TextView)itemView.findViewById(R.id.titleTV));
        this.activeSwitch = ((SwitchButtonSmall)itemView.findViewById(R.id.activeSB));
        
        this.activeSwitch.setOnClickListener(this);
        
        // The switch and the whole row share one handler, so tapping either one toggles the
        // subject.
        itemView.setOnClickListener(this);
      }
      
      public void bind(GeofenceSettingsDialog.GeofenceItem item)
      {
        // Re-enables the dialog's root view every time a row binds.
        GeofenceSettingsDialog.this.getView().setEnabled(true);
        this.position = item.position;
        this.titleView.setText(item.title);
        this.itemId = item.id;
        this.activeSwitch.setChecked(item.enabled);
        // The title's enabled look follows the switch, so turned-off subjects appear greyed.
        this.titleView.setEnabled(item.enabled);
      }
      
      public void onClick(View view)
      {
        // Rows with no valid subject id, such as the default of -1, cannot be toggled.
        if (this.itemId <= 0) {
          return;
        }
        final GeofenceSettingsDialog.GeofenceItem item = GeofenceSettingsDialog.GeofenceAdapter.this.getGeofenceItem(this.position);
        if (item == null) {
          return;
        }
        // The in-memory item changes and the switch updates right away. The database write happens
        // afterwards, in the background.
        item.enabled = (!item.enabled);
        
        this.activeSwitch.setChecked(item.enabled);
        
        new AsyncTask<Void, Void, Boolean>()
        {
          protected Boolean doInBackground(Void... params)
          {
            try
            {
              TripDao tripDao = TripDao.getInstance(GeofenceSettingsDialog.this.getContext());
              // Sets ZAGEOFENCEACTIVE to 1 or 0 for the subject, which is the column loadGeofences
              // reads back. Then it re-counts the subjects for the save button.
              tripDao.execSQL("update zsubject set ZAGEOFENCEACTIVE=" + (item.enabled ? 1 : 0) + " where zidmtrip =" + item.id);
              
              return GuideSubject.hasSubjects(TripDao.getInstance(GeofenceSettingsDialog.this.getContext()));
            }
            catch (Exception e)
            {
              AndroidUtils.reportException(e, false);
            }
            return Boolean.valueOf(false);
          }
          
          protected void onPostExecute(Boolean hasAttractions)
          {
            super.onPostExecute(hasAttractions);
            boolean disabled = GeofenceSettingsDialog.this.isActivityFinishing();
            if ((disabled) || (GeofenceSettingsDialog.this.saveButton == null) || (hasAttractions == null) || (GeofenceSettingsDialog.this.radiusBar == null)) {
              return;
            }
            // Applies the same rule as updateSaveButton: the button is enabled only when subjects
            // exist and the radius is above 0.
            GeofenceSettingsDialog.this.saveButton.setEnabled((!hasAttractions.booleanValue()) || (GeofenceSettingsDialog.this.radiusBar.getProgress() <= 0) ? disabled : hasAttractions.booleanValue());
          }
        }.execute(new Void[0]);
      }
    }
  }
  
  final void activateGeofence()
  {
    // The code 51 returned to onRequestPermissionsResult brings control back here once the
    // permission is granted.
    switch (checkLocationPermission(51))
    {
    // Shows the message that leads to the app's permission settings, using the activity's fragment
    // manager. Result 1140 falls through and nothing else happens.
    case 1149: 
      Navigator.showConfirmDialog(getActivity().getSupportFragmentManager(), getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, new Object[] { getString(R.string.app_icone_name) }), 1445, null);
      
      break;
    case 1140: 
      break;
    default: 
      boolean locationEnabled = AndroidUtils.isLocationEnabled(getContext());
      if (!locationEnabled)
      {
        // This dialog uses the child fragment manager, and its request code is the message's
        // string resource id.
        Navigator.showConfirmDialog(getChildFragmentManager(), getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings), R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings, null);
        
        return;
      }
      AnalyticsLogger.logUserAction("Actived geofence");
      
      AppPreferences instance = AppPreferences.getInstance(getContext());
      // locationEnabled is always true at this point, so the flag is set to true.
      instance.putBoolean("IS_GEOFENCE_ACTIVED", locationEnabled);
      instance.putBoolean("IS_GEOFENCE_AS_ISSUE", false);
      
      Intent locationServiceIntent = new Intent(getActivity(), LocationService.class);
      locationServiceIntent.putExtra("fbMode", 233342343);
      locationServiceIntent.putExtra("LOCATION_SERVICE_REQUEST_CODE", 399221);
      // Starts the location service with fixed extras for its mode and request code.
      getActivity().startService(locationServiceIntent);
      
      // The parent fragment is notified first, then the activity; if neither implements the
      // listener, no one is told. The dialog closes either way.
      if ((getParentFragment() instanceof GeofenceChangeListener)) {
        ((GeofenceChangeListener)getParentFragment()).onGeofenceChanged();
      } else if ((getActivity() instanceof GeofenceChangeListener)) {
        ((GeofenceChangeListener)getActivity()).onGeofenceChanged();
      }
      dismiss();
    }
  }
  
  /**
   * Implemented by the parent fragment or host activity to hear that geofencing was switched on.
   */
  public static abstract interface GeofenceChangeListener
  {
    public abstract void onGeofenceChanged();
  }
}
