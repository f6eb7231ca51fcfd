/*
 * Base activity that supplies data access objects, back and search handling, logout, storage and
 * arrival checks, and reactions to local broadcasts on the com.velbevik.dl2 action. For standard
 * screens the receiver is registered in onResume and removed in onPause, and each broadcast's
 * fbMode picks a dialog, download step or handler message in showCancelDialog. A static ready flag
 * follows the same two calls and is shared by all instances. The JournalDao is created on the
 * first getTripDao call and closed in onDestroy, and request code 55 from a location resolution is
 * stored as geofence flags.
 */
package com.velbevik.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.support.v4.content.LocalBroadcastManager;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.OfflineDataManager;
import com.velbevik.dao.Database;
import com.velbevik.dao.PhotoDao;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.PhotoDao;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.dao.services.LocationService;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.task.MapImportTask;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.SettingsManager;
import com.velbevik.tools.TripUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.account.TravelLoginActivity;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.journal.GuideTripJournalActivity;
import com.velbevik.view.journal.GuideTripJournalMainActivity;
import com.velbevik.view.poi.BaseBrowsePoiActivity;
import com.velbevik.view.travel.GuideLoadVoyageActivity;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.travel.document.GuideVoyageDocumentsActivity;
import com.velbevik.view.trip.MyTripActivity;
import com.velbevik.view.trip.TripGeniusActivity;

public abstract class BaseMtripActivity extends BaseParseActivity implements MapImportTask.MapImportCallback{

	protected JournalDao tripDao;
	protected boolean dialogShown =  false;

	@Override
	public final boolean isActive(){
		return isFinishing();
	}


	/**
	 * Each call looks up the shared instance through TripDao.getInstance on the application
	 * context.
	 */
	@Override
	public final TripDao getDatabase(){
		return TripDao.getInstance(getApplicationContext());

	}

	@Override
	public final Context getContext2(){
		return getApplicationContext();
	}

	@Override
	public void onImportFinished(Integer result, Integer id, String name)
	{
		// Start and end of a map import both use id 93, the id that also drives the waiting dialog
		// through showProgress.
		sendArgMessage(93);
	}

	@Override
	public void onImportStarted(int id)
	{
		sendHandlerMessage(93);
	}

	/**
	 * Returns true at once when hasEnoughExternalSpace(2L) passes; otherwise the low-storage
	 * dialog opens and false is returned.
	 */
	public final boolean checkStorageAvailable(){
	    boolean value =  AndroidUtils.hasEnoughExternalSpace(2L);
		if (value)
		    return value;

        Navigator.showLowStorageDialog(this);
	    return value;
	}

	/**
	 * Reads the data store of the SettingsManager bound to the application context.
	 */
	public final PhotoDao getPreferencesDao() {
		return SettingsManager.fromContext(getApplicationContext()).getDataStore();
	}

	public final JournalDao getTripDao(){
		// Created on the first call and reused; onDestroy closes and clears it, after which a call
		// creates a new one.
		if (tripDao == null){
			tripDao = new JournalDao(getApplicationContext(), TripDao.getInstance(getApplicationContext()));
		}
		return tripDao;
	}

	@Override
	public void onBackPressed() {

        // An exception in the subclass's handleBackPressed is reported and the splash screen opens
        // instead of the app crashing.
        try {
            getClass().getName();
            Diagnostics diagnostics = new Diagnostics();

            handleBackPressed();
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            Navigator.openSplashScreenAndFinish(this);
        }
	}

	@Override
	public boolean onSearchRequested() {

		// Returning false stops the framework's own search UI; the five listed screens open the
		// app's POI search instead.
		boolean goSearch = true;

		 if ((this instanceof GuideActivity) ||
		    	(this instanceof MyTripActivity) ||
		    	(this instanceof GuideTripJournalActivity) ||
		    	(this instanceof GuideTripJournalMainActivity) ||
		    	(this instanceof TripGeniusActivity)
		    	){
			 Navigator.openMoreSearchPoi(this);
			 goSearch = false;
		 }

		return goSearch;
	}


	/**
	 * False for null input, or when a selected bounding box exists and excludes the location, with
	 * the not-arrived message if showMessage is set; with no selected box, or if loading throws,
	 * it returns true.
	 */
	public final boolean checkArrivedAtDestination(android.location.Location myLocation, TripDao prefs, boolean showMessage){
		if (prefs == null || myLocation == null)
			return false;

		try{
			BoundingBox boundingBox = BoundingBox.loadSelected(prefs);
			if(boundingBox != null){
				boolean result = boundingBox.containsLocation(myLocation);
				if(!result){
					if (showMessage)
						Navigator.openWriteMessage(this, getString(R.string.It_appears_that_you_have_not_arrived_at_your_destination_yet___This_feature_will_be_enabled_once_you_reach_your_destination__));
					return result;
				}
			}
		}catch(Exception ex){
            AndroidUtils.reportException(ex, false);
		}

		return true;
	}

	@Override
	public final boolean checkInternet(){
		return ensureConnected(R.string.You_are_not_connected_to_the_Internet);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 55 comes from the resolution started in BaseLocationActivity; RESULT_OK
		// marks the geofence active and any other result marks it as an issue, so the two flags
		// are always opposite.
		if (requestCode == 55){
            final AppPreferences instance = AppPreferences.getInstance(getApplicationContext());
			instance.putBoolean("IS_GEOFENCE_AS_ISSUE", resultCode != Activity.RESULT_OK);
            instance.putBoolean("IS_GEOFENCE_ACTIVED", resultCode == Activity.RESULT_OK);
		}

	}

	public void setLocationTracking(int reqCode, boolean on) {
		LocationService.startLocationService(this, on, reqCode);
	}


	/**
	 * Runs AppPreferences.logout off the main thread after showing waiting dialog 95, then reopens
	 * the splash screen unless finishing; a thrown exception yields false and the splash screen
	 * still opens.
	 */
	public final void syncInBackground(){
        new AsyncTask<Void, Void, Boolean>(){

            @Override
            protected Boolean doInBackground(Void... params) {
                return performLogout();
            }

            private Boolean performLogout(){
                try{
                    Context appCtx = getApplicationContext();
                    AppPreferences instance = AppPreferences.getInstance(appCtx);
                    TripDao tripDao = TripDao.getInstance(getApplicationContext());
                    return instance.logout(appCtx, tripDao);
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return false;
                }
            }

            @Override
            protected void onPreExecute() {
                sendHandlerMessage(95);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (!isFinishing())
                    Navigator.openSplashScreenAndFinish(BaseMtripActivity.this);
            }

        }.execute();
	}

	private IntentFilter filter = new IntentFilter(
			"com.velbevik.dl2");

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isFinishing())
				return;
			showCancelDialog(intent);
		}
	};


    protected void showCancelDialog(Intent intent) {

        if (isFinishing())
            return;

        // fbMode -1, when the extra is missing, or any unlisted value is ignored. Example: 130
        // shows the BRODCAST_INFO_INTENT string as a settings error, while 1322 goes to the
        // handler unchanged.
        int fbMode = intent.getIntExtra("fbMode", -1);

        switch (fbMode) {
            case 122:
                showLegacyUpdate();
                return;
            case 130:
                String msg = intent
                        .getStringExtra("BRODCAST_INFO_INTENT");
                showSettingsError(msg);
                return;
            case 131:
                showDownloadError(intent);
                return;
            case 1321:
                Navigator.openAds(this);
                return;
            case 1322:
                sendHandlerMessage(fbMode);
                return;
            case 121121:
                // Asks whether to download the guide's data now, with the settings label and a
                // retry button as choices.
                sendSettingsMessageDialogDelay(
                        UiHelper.getSettingsLabel(getApplicationContext()),
                        getString(R.string.try_again),
                        getString(R.string.We_need_to_download_guide_s_data) + "\n"
                        + getString(R.string.Do_you_want_to_proceed_now__),
                        7);
                return;
            default:
                return;
        }

    }

    @Deprecated
    protected void showLegacyUpdate() {
        OfflineDataManager.startCurrentLocationDownload(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // tripDao is closed so the lazy copy from getTripDao does not outlive the screen; the
        // receiver was already unregistered in onPause.
        if (tripDao != null){
            tripDao.close();
            tripDao = null;
        }
        filter = null;
        receiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ready is static, so it reflects whichever instance was resumed or paused last.
        ready = true;

        if (isStandardActivity()){

            LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                    filter);

            // The remaining standard screens request a full refresh on every resume, but only
            // while no download runs.
            if (!(this instanceof GuideContainerSplashScreenActivity) &&
                    !(this instanceof GuideIAMtripActivity) &&
                    !(this instanceof GuideVoyageActivity) &&
                    !(this instanceof GuideVoyageDocumentsActivity) &&
                    !(this instanceof GuideLoadVoyageActivity) &&
                    !(this instanceof BaseBrowsePoiActivity) &&
                    !(this instanceof TravelLoginActivity)) {

                if (!DownloadManadgerCTIntentService.isDownloading(getApplicationContext())) {
                    SyncLauncher.requestRefreshAll(this);
                }
            }

        }
    }

	/**
	 * Sealed as empty, so screens below this class get no success hook; onPurchaseDelivered still
	 * runs after it.
	 */
	@Override
	public final void onPurchaseSuccess(String sku) {

	}


    @Override
    protected void onPause() {
        super.onPause();
        ready = false;
        // Uses the same condition as onResume so only a registered receiver is unregistered.
        if (isStandardActivity()){

            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(
                    receiver);
        }
    }


    /**
     * Called by onBackPressed, which reports any exception it throws.
     */
    public abstract void handleBackPressed();

	private static boolean ready;

	/** True while a screen of the app is in the foreground. */
	public static boolean isReady() {
		return ready;
	}

	/** The screen's size in pixels. */
	public static final class ScreenSize {
		public final int width;
		public final int height;

		ScreenSize(final int width, final int height) {
			this.width = width;
			this.height = height;
		}
	}

	public final ScreenSize getScreenSize() {
		final android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
		return new ScreenSize(metrics.widthPixels, metrics.heightPixels);
	}

	/** Shows the waiting dialog under id (93 or 95) through the handler. */
	public final void showProgress(final int id) {
		sendHandlerMessage(id);
	}

	public final void hideProgress(final int id) {
		WaitingDialog.dismiss(getSupportFragmentManager());
	}

	/** False while finishing or while another dialog of this screen is up. */
	public final boolean canShowDialogs() {
		return !isFinishing() && !dialogShown;
	}

	/** The download's cancel answer; screens that wait for a download react here. */
	public void onCancelRequested() {
	}

	/** A list's done button: the screen closes. */
	public void onDone() {
		finish();
	}

	/** Starts location tracking under reqCode; false while the location permission is missing. */
	public final boolean requestLocation(final int reqCode) {
		// Tracking starts only when requestLocationPermission returns 1147; any other value
		// returns false without starting it.
		if (requestLocationPermission(false, reqCode) != 1147) {
			return false;
		}
		setLocationTracking(reqCode, true);
		return true;
	}

	public final void showErrorMessage(final int messageId) {
		TripUtils.showErrorMessage(this, getString(messageId));
	}

	/** Shows or hides the bar's back button and search field; safe from any thread. */
	public final void configureToolbar(final boolean showBack, final boolean showSearch) {
		// Posted to the UI thread, where views must be changed; a missing back fragment, fragment
		// view or search field is skipped.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Fragment back = getSupportFragmentManager().findFragmentById(R.id.backBtnFragment);
				if (back != null && back.getView() != null) {
					back.getView().setVisibility(showBack ? View.VISIBLE : View.GONE);
				}
				final View search = findViewById(R.id.searchEdit);
				if (search != null) {
					search.setVisibility(showSearch ? View.VISIBLE : View.GONE);
				}
			}
		});
	}
}
