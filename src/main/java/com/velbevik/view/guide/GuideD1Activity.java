/*
 * Hosts one of three fragments in a single container, chosen by the facebook-session int extra: 1
 * shows the guide fragment, 2 the trip fragment and 3 the map fragment. Any other value, including
 * a missing extra (read as -1), commits a transaction that adds nothing. initServices caches the
 * guide cell colour for the onScrolled fade, and permission results go to MapActions checks or a
 * settings prompt. Geofence tracking restarts on each onResume, location fixes are ignored, and
 * back press clears the saved scroll offset before finishing.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.aruba.guide.R;
import com.crashlytics.android.Crashlytics;
import com.velbevik.core.MapActions;
import com.velbevik.dao.services.LocationService;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.BaseLocationActivity;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.fragment.map.MapFragment;
import com.velbevik.view.fragment.trip.TripFragment;

public class GuideD1Activity extends BaseLocationActivity implements ScrollViewParallaxAnim.OnScrollChangedListener
{
	/**
	 * Background that onScrolled fades; onScrolled returns early while it is null, and onDestroy
	 * clears it.
	 */
	private View backgroundView;

	@Override
	public final void onLocationUpdate(int receiver, int src, Location location)
	{}

	@Override
	public final void onLocationFailed()
	{
		// A failed fix only shows the waiting dialog.
		WaitingDialog.show(this.getSupportFragmentManager());
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		this.backgroundView = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Tracking restarts on every resume, not only when the activity is created.
		LocationService.startGeofenceTracking(this);
	}

	@Override
	public final void handleBackPressed()
	{
		// Removes the KY_KEY_SCROLL_STATE entry, so a guide fragment shown later does not restore
		// an old offset.
		preferences.removeKey("KY_KEY_SCROLL_STATE");
		this.getApplicationContext();
		SettingsManager.resetInstance();
		this.finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first grant result counts. When granted, 52 reruns the location check and 54 or
		// 55 the camera check; when denied, a settings prompt appears with dialog id 1445 for
		// location or 1446 for camera.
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
	 * parallax
	 */
	@Override
	public final void onScrolled(final int alpha)
	{
		if (this.backgroundView == null) return;
		// Alpha is the offset clamped to 0..maxY, divided by four view heights and multiplied by
		// 255; a height of 100 and an offset of 100 give 63.
		final int maxY = this.backgroundView.getHeight() * 4;	
		
		this.backgroundView.setBackgroundColor(Color.argb((int) ((float) Math.min (Math.max (alpha,0.0D), maxY)/maxY * 255), this.redComponent, this.greenComponent, this.blueComponent));
	}

	/**
	 * Channels of guideCellBkg, cached in initServices so each scroll only recomputes alpha.
	 */
	private int redComponent;
	private int greenComponent;
	private int blueComponent;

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
			// Failures in the package check or the crash-report tags are swallowed so setup
			// continues.
			checkMtripPackage (true, false);

			Crashlytics.setString("current", AppSettings.getInstance(ctxt).getAppNameLower());
			Crashlytics.setString("language", AppPreferences.getCurrentLocale(ctxt).getLanguage());
		}
		catch (final Exception e)
		{
		}

		final int c = AndroidUtils.getColorCompat(ctxt, R.color.guideCellBkg);
		this.redComponent = Color.red(c);
		this.greenComponent = Color.green(c);
		this.blueComponent = Color.blue(c);		
			
		// The content view must be set before the transaction so its container exists.
		this.setContentView(R.layout.guide_activity_container_d1);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// Extra values outside 1–3 match no case, so the container stays empty.
		switch (getIntent().getIntExtra("facebook-session",-1))
		{
			case 1:
				fragmentTransaction.replace(R.id.fragment_container_main, new GuideActivityFragment());
				break;
			case 2:
				fragmentTransaction.replace(R.id.fragment_container_main, new TripFragment());
				break;
			case 3:
				fragmentTransaction.replace(R.id.fragment_container_main, new MapFragment());
				break;
		}

		// The transaction goes on the back stack, so popping the stack removes the fragment again.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
}
