/*
 * Hosts the guide screen. initServices caches the guide cell colour, inflates the layout that
 * holds the guide fragment, hides the back button and starts geofence tracking. The fragment's
 * parallax scroll view reports offsets to onScrolled, which fades the list background in as the
 * user scrolls down. Location, permission and activity results are routed by request code to
 * MapActions checks, the nearby dialog, augmented reality or a settings prompt. Sync and
 * geofence-permission results call refreshGuideFragment, which restarts the fragment's list
 * loader.
 */
package com.velbevik.view.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.aruba.guide.R;
import com.crashlytics.android.Crashlytics;
import com.velbevik.Navigator;
import com.velbevik.core.MapActions;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.ArticleInfo;
import com.velbevik.view.BaseLocationActivity;
import com.velbevik.view.GuideAdsActivity;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.fragment.dialogs.DownloadDialog;
import com.velbevik.view.fragment.nearby.NearbyDialogFragment;

/**
 * show main guides for given space
 */
public class GuideActivity extends BaseLocationActivity implements ScrollViewParallaxAnim.OnScrollChangedListener, DownloadDialog.SyncUpdateListener, ArticleInfo
{
	/**
	 * Colour channels of guideCellBkg, set once in initServices and read on every onScrolled call.
	 */
	private int redComponent;
	private int greenComponent;
	private int blueComponent;
	/**
	 * Background that onScrolled fades; it is null before initServices and after onDestroy, and
	 * onScrolled checks for that.
	 */
	private View mainListLayout;

	@Override
	public final void onLocationUpdate(int receiver, int src, Location location) 
	{
		// 45535 is the request code that the fragment's startAugmentedReality passes with its
		// location request. A fix at the destination opens augmented reality; any other result
		// shows the GPS prompt.
		if (src == 45535) 
		{
			WaitingDialog.show(getSupportFragmentManager());
			if (checkArrivedAtDestination(location, TripDao.getInstance(getApplicationContext()), true))
			{
				Navigator.openAugmentedReality((Activity) this);
			}
			else
			{
				showGpsDialog(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings);
			}
		}
		else
		{
			// For 45525, a fix at the destination opens the nearby dialog. Otherwise the GPS
			// prompt appears only when no location was delivered at all, so a fix away from the
			// destination shows nothing further.
			if (src == 45525)
			{
				WaitingDialog.show(getSupportFragmentManager());
				if (checkArrivedAtDestination(location, TripDao.getInstance(getApplicationContext()), true))
				{
					NearbyDialogFragment.showNearby(getSupportFragmentManager());
				}
				else
				{
					if (location == null)
					{
						showGpsDialog(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings);
					}
				}
			}
		}		
	}

	@Override
	public final void onLocationFailed()
	{
		// A failed fix only shows the waiting dialog; no GPS prompt is raised here.
		WaitingDialog.show(getSupportFragmentManager());
	}

	@Override
	public final void onDataChanged()
	{
		// Called by DownloadDialog after a sync; restarting the fragment's loader makes the list
		// show the new data.
		refreshGuideFragment();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mainListLayout = null;
	}

	@Override
	public final String getAddress() {
		// Key joins a fixed prefix, the ads activity class name and the lowercased app name, so
		// each app build gets its own entry; an app named demo gives
		// KY_CURRENT_SUBJECT_com.velbevik.view.GuideAdsActivity_demo.
		return "KY_CURRENT_SUBJECT_" + GuideAdsActivity.class.getName() + "_" + AppSettings.getInstance(getApplicationContext()).getAppNameLower();
	}

	@Override
	public final String getCaption() {
		return null;
	}

	@Override
	public final String getSubtitle() {
		return null;
	}

	@Override
	public final String getLocation() {
		// Built like getAddress but with the CURRENT_POSITION_POI_ prefix, which keeps the two
		// keys distinct.
		return "CURRENT_POSITION_POI_" + GuideAdsActivity.class.getName() + "_" + AppSettings.getInstance(getApplicationContext()).getAppNameLower();
	}

	@Override
	public final void handleBackPressed()
	{
		// Drops the KY_KEY_SCROLL_STATE entry, the key the fragment saves its scroll offset under,
		// so the offset is not restored on a later visit.
		preferences.removeKey("KY_KEY_SCROLL_STATE");
		getApplicationContext();
		SettingsManager.resetInstance();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from settings screens opened with 45535 rerun the camera check, and results from
		// 45525 rerun the location check.
		if (requestCode == 45535) {
			MapActions.checkCamera(this);
        }
		else if (requestCode == 45525) {
			MapActions.checkLocation(this);
        }
        // geofencing permission
		else if (requestCode == 55)
		{
			try {
				// The two flags are always set opposite: a result other than RESULT_OK marks
				// geofencing as an issue and inactive, RESULT_OK marks it active. The fragment
				// then reloads to show the new state.
				preferences.putBoolean("IS_GEOFENCE_AS_ISSUE", resultCode != RESULT_OK);
				preferences.putBoolean("IS_GEOFENCE_ACTIVED", resultCode == RESULT_OK);
				refreshGuideFragment ();
			} catch (Exception e) {
				AndroidUtils.reportException(e, false);
			}
		}
	}

	private void refreshGuideFragment() 
	{
		try {
			// The lookup uses the layout id. If the fragment is missing or of another type, the
			// cast or reloadData call throws, and the error is reported instead of crashing.
			GuideActivityFragment gaf = (GuideActivityFragment) getSupportFragmentManager().findFragmentById(R.id.guideFragment);
			gaf.reloadData();
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only grantResults[0] decides the outcome; a null or empty array is treated as a denial.
		if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{		
				if (requestCode == 52) {
					MapActions.checkLocation(this);
				}
				else if(requestCode == 54 || requestCode == 55) {
					MapActions.checkCamera(this);
				}
		} 
		else {
			// Denied 52 or 54 asks the user to enable Location in app settings, and denied 55 asks
			// for Camera; dialog ids 1445 and 1446 tell the two prompts apart.
			if (requestCode == 52 || requestCode == 54) {
				final String label = getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, getString(R.string.app_icone_name));
				sendSettingsMessageDialogDelay(getString(R.string.Cancel), getString(R.string.Settings), label, 1445);
			}
			else if(requestCode == 55) {
				final String label = getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__, getString(R.string.app_icone_name));
				sendSettingsMessageDialogDelay(getString(R.string.Cancel), getString(R.string.Settings), label, 1446);
			}
		}
		
	}

	/**
	 * set parallax
	 */
	@Override
	public final void onScrolled(int alpha)
	{
		if (this.mainListLayout == null) return;
		// The argument is used as a scroll offset. It is clamped to 0..maxY, where maxY is four
		// layout heights, and scaled to alpha 0–255. A height of 200 gives maxY 800, so offset 400
		// gives alpha 127, and anything past 800 stays 255.
		final int maxY = this.mainListLayout.getHeight() * 4;	
		
		this.mainListLayout.setBackgroundColor(Color.argb((int) ((float) Math.min (Math.max (alpha,0.0D), maxY)/maxY * 255), this.redComponent, this.greenComponent, this.blueComponent));
	}

	@Override
	protected final void initServices (final Bundle savedInstanceState)
	{
		super.initServices(savedInstanceState);
		
		AnalyticsLogger.logActivityView("Guide");

		this.getClass().getName();
		
		new Diagnostics();
		final Context ctxt = this.getApplicationContext();
		
		try
		{
			// The package check and crash-report tags are best-effort: any exception is swallowed
			// so setup continues.
			checkMtripPackage (true, false);

			Crashlytics.setString("current", AppSettings.getInstance(ctxt).getAppNameLower());
			Crashlytics.setString("language", AppPreferences.getCurrentLocale(ctxt).getLanguage());
		}
		catch (final Exception e)
		{
		}

		// The components are cached here because onScrolled rebuilds the colour on
		// every scroll, changing only the alpha.
		final int c = AndroidUtils.getColorCompat(ctxt, R.color.guideCellBkg);
		this.redComponent = Color.red(c);
		this.greenComponent = Color.green(c);
		this.blueComponent = Color.blue(c);		
			
		// The content view is set after the colour is cached and before the view lookups, which
		// need the inflated layout.
		this.setContentView(R.layout.guide_activity_alternative);
		
		this.mainListLayout = this.findViewById(R.id.mainListLayout);

		final TextView backButton = (TextView) this.findViewById(R.id.backBtn);
		if (backButton != null)
		{
			// remove back button in guide page
			backButton.setVisibility(View.GONE);
		}
		
		// Runs last in initServices, after the content view is in place.
		LocationService.startGeofenceTracking(this);
	}
}
