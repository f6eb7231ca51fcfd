/*
 * Gathers the app's screen and dialog navigation as static calls. Most activity launches go
 * through startIntent or startForResult, which need an Activity context, can finish the caller and
 * switch off the transition animation. Many destinations get their parameters from preferences
 * rather than intent extras, keyed by the target class name and the lowercase app name and written
 * just before the launch, or from the shared AppSession action. Dialogs are shown as fragments on
 * a passed FragmentManager. Photo flows check camera or storage permission, then start the camera
 * with a prepared file (request code 84) or an image picker (81). Background AsyncTasks load the
 * main trip to choose a trip screen and build support mail intents.
 */
package com.velbevik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spanned;
import android.widget.Toast;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.DestinationQueries;
import com.velbevik.ar.AugmentedRealityActivity;
import com.velbevik.core.AppPaths;
import com.velbevik.dao.Database;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.model.Trip;
import com.velbevik.session.AppSession;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.constants.ActionType;
import com.velbevik.constants.BrowserSection;
import com.velbevik.types.ListType;
import com.velbevik.types.LocationSource;
import com.velbevik.types.MessageConfig;
import com.velbevik.types.RouteType;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BookingDateActivity;
import com.velbevik.view.GuideAdsActivity;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.GuideTreeArticleListActivity;
import com.velbevik.view.SavedItemsActivity;
import com.velbevik.view.SuggestedItineraryActivity;
import com.velbevik.view.account.TravelLoginActivity;
import com.velbevik.view.album.BaseAlbumPictureFullScreenActivity;
import com.velbevik.view.browse.GuideBrowserCheckInListActivity;
import com.velbevik.view.browse.GuideBrowserCouponListActivity;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.browse.GuideBrowserListPassTourActivity;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;
import com.velbevik.view.browse.GuideBrowserOnMyWayListActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.AddDialog;
import com.velbevik.view.fragment.dialog.AddPoiDialog;
import com.velbevik.view.fragment.dialog.AddToTripDialog;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.BaseLocationFragment;
import com.velbevik.view.fragment.dialog.ConfirmDialogFragment;
import com.velbevik.view.fragment.dialog.DateSelector;
import com.velbevik.view.fragment.dialog.NonCancelableConfirmDialog;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;
import com.velbevik.view.fragment.dialog.PromptDialog;
import com.velbevik.view.fragment.dialog.RouteUserDialog;
import com.velbevik.view.fragment.dialog.UserMessageDialog;
import com.velbevik.view.fragment.trip2.AddContentDialog;
import com.velbevik.view.fragment.search.SearchFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.journal.GuideTripJournalActivity;
import com.velbevik.view.journal.GuideTripJournalEditNoteActivity;
import com.velbevik.view.journal.GuideTripJournalEditNoteOnlyActivity;
import com.velbevik.view.journal.GuideTripJournalMainActivity;
import com.velbevik.view.journal.GuideTripJournalTravelActivity;
import com.velbevik.view.map.CruiseItineraryMapActivity;
import com.velbevik.view.map.CruiseRouteMapActivity;
import com.velbevik.view.map.GuideBrowserMapActivity;
import com.velbevik.view.map.GuideBrowserMapCheckInActivity;
import com.velbevik.view.map.GuideBrowserMapNearMyAccomodationActivity;
import com.velbevik.view.map.GuideBrowserMapOnMyWayActivity;
import com.velbevik.view.map.LocateOnMapActivity;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.map.MapViewRoutingActivity;
import com.velbevik.view.map.TripMapActivity;
import com.velbevik.view.map.TripMapSwitchActivity;
import com.velbevik.view.more.HelpListActivity;
import com.velbevik.view.more.MorePanelListActivity;
import com.velbevik.view.more.MoreSearchPoiListActivity;
import com.velbevik.view.postcard.PostCardActivity;
import com.velbevik.view.postcard.PostCardJournalActivity;
import com.velbevik.view.postcard.WriteYourMessageActivity;
import com.velbevik.view.settings.GeneralInfoActivity;
import com.velbevik.view.settings.TransportMapActivity;
import com.velbevik.view.travel.GuideAboutYourVoyageActivity;
import com.velbevik.view.travel.GuideLoadVoyageActivity;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.travel.GuideYourAgencyActivity;
import com.velbevik.view.travel.document.GuideVoyageDocumentsActivity;
import com.velbevik.view.trip.LoadTripActivity;
import com.velbevik.view.trip.MyTripActivity;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.trip.TripActivitySwitchActivity;
import com.velbevik.view.trip.TripGeniusActivity;
import com.velbevik.view.trip.TripSettingActivity;
import com.velbevik.view.web.BaseWebViewDialog;
import com.velbevik.view.web.InfoTabWebViewActivity;
import com.velbevik.view.web.InternalWebViewActivity;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static methods and no fields, so each call depends on the Context, FragmentManager or
 * fragment passed in, and on shared preferences, never on instance state.
 */
public final class Navigator
{

	/**
	 * Replaces whatever is in searchContentVG with a fresh SearchFragment tagged with its class
	 * name. The transaction is recorded on the back stack so popBackStack below can undo it.
	 */
	public static void showSearch(final FragmentManager fm)
	{
		final SearchFragment substitute = new SearchFragment();
		final FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.replace(R.id.searchContentVG, substitute, SearchFragment.class.getName());
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
		// Runs the commit at once instead of at the next main-loop pass, so the fragment is
		// attached when this method returns.
		fm.executePendingTransactions();
	}

	// Returns false when a back stack entry was popped.
	public static boolean popBackStack(final Activity activity, final FragmentManager fm)
	{
		// With an empty back stack nothing is done and true comes back, leaving the back press to
		// the caller.
		if (fm.getBackStackEntryCount() > 0)
		{
			fm.popBackStack();
			// popBackStack is asynchronous, so the fragment is still on screen here; the keyboard
			// tied to the current focus is hidden right after the pop is queued.
			AndroidUtils.hideKeyboardForFocus(activity);
			return false;
		}

		return true;
	}

	/**
	 * Cancel and OK labels come from resources. The overloads end at the nine-argument form, which
	 * fills in a null title, a cancelable dialog, the tag "loading" and no cancel on outside
	 * touch.
	 */
	public static void showConfirmDialog(final FragmentActivity context, final String message, final int requestCode)
	{
		showConfirmDialog(context, context.getString(R.string.Cancel), context.getString(R.string.OK), message, requestCode);
	}

	public static void showConfirmDialog(final FragmentActivity context, final String cancelMsg, final String validMsg, final String message, final int requestCode)
	{
		showConfirmDialog(context.getSupportFragmentManager(), cancelMsg, validMsg, message, requestCode, null);
	}

	public static void showConfirmDialog(final FragmentManager fragmentManager, final String cancelMsg, final String validMsg, final String message, final int requestCode, final String title)
	{
		showConfirmDialog(fragmentManager, cancelMsg, validMsg, message, requestCode, title, true, "loading", false);
	}

	/**
	 * Only the non-cancelable branch receives dialogTag; the cancelable ConfirmDialogFragment gets
	 * no tag from here, so the tag matters only when cancelable is false.
	 */
	public static void showConfirmDialog(final FragmentManager fragmentManager, final String cancelMsg, final String validMsg, final String message, final int requestCode, final String title, final boolean cancelable, final String dialogTag, final boolean cancelOnTouchOutside)
	{
		if (!cancelable)
		{
			NonCancelableConfirmDialog.showDialog(fragmentManager, cancelMsg, validMsg, message, requestCode, cancelOnTouchOutside, title, dialogTag);
		}
		else
		{
			ConfirmDialogFragment.showDialog(fragmentManager, cancelMsg, validMsg, message, requestCode, cancelOnTouchOutside, title);
		}
	}

	public static void showAbortDownloadDialog(final FragmentActivity context)
	{
		// Request code 560 is the value to match when this dialog's answer is handled; the labels
		// are the default Cancel and OK.
		showConfirmDialog(context, context.getString(R.string.This_one_time_download_is_required_to_run_the_guide___Are_you_sure_you_want_to_abort_the_download__), 560);
	}

	public static void showMessageDialog(final FragmentManager fragmentManager, final String okMsg, final String message, final int requestCode)
	{
		// Any exception from showing the dialog is reported and swallowed, so callers get no sign
		// that nothing appeared.
		try
		{
			ConfirmDialogFragment.showDialog(fragmentManager, okMsg, message, requestCode);
		}
		catch (final Exception exception)
		{
			AndroidUtils.reportException(exception, false);
		}
	}

	public static void showOkDialog(final FragmentActivity context, final String okMsg, final String message)
	{
		try
		{
			// okMsg is not the button label here; the label is always R.string.OK and okMsg
			// travels as the following argument, before message.
			ConfirmDialogFragment.showDialog(context.getSupportFragmentManager(), context.getResources().getString(R.string.OK), okMsg, message);
		}
		catch (final Exception exception)
		{
			AndroidUtils.reportException(exception, false);
		}
	}

	public static void showPositiveDialog(final FragmentActivity context, final String cancelMsg, final String message)
	{
		// An empty string fills the third text position, between cancelMsg and message.
		ConfirmDialogFragment.showPositiveDialog(context.getSupportFragmentManager(), context.getResources().getString(R.string.OK), cancelMsg, "", message);
	}

	public static void showCancelMessageDialog(final FragmentActivity context, final String message)
	{
		// Request code 2 identifies this Cancel-labelled message dialog; showOkMessageDialog uses
		// 1 and showCancelInfoDialog uses 6 for the same kind of dialog.
		showMessageDialog(context.getSupportFragmentManager(), context.getString(R.string.Cancel), message, 2);
	}

	public static void showAddDialog(final BaseMtripActivity context, final int message, final FragmentManager fragmentManager)
	{
		context.getApplicationContext();
		AddDialog.show(fragmentManager, message);
	}

	public static void openApp(final String s, final BaseMainMtripActivity context)
	{
		final boolean installed = AndroidUtils.isPackageInstalled(s, context.getApplicationContext());
		if (installed)
		{
			AndroidUtils.launchApp(s, context, installed);
		}
		else
		{
			openUrlInBrowser("market://details?id=" + s, context);
		}
	}

	/**
	 * Returns 0 when there is no connection or the URL fails validation, and -1 once the view
	 * intent is sent. Returns -9 when starting it throws, for example when no app handles the URI;
	 * in that case an error message is also shown.
	 */
	public static int openUrlInBrowser(final String utL, final BaseMainMtripActivity context)
	{
		try
		{
			final boolean checkInternet = context.checkInternet();
			if (!checkInternet)
			{
				// Inside this branch checkInternet is false, so the expression is always 0; the
				// same holds for the URL check below.
				return (checkInternet ? 1 : 0);
			}

			final boolean wellFormedUrl = AndroidUtils.isUrlValid(utL);
			if (!wellFormedUrl)
			{
				return (wellFormedUrl ? 1 : 0);
			}

			// The action string is Intent.ACTION_VIEW, so the system hands the URI to whichever
			// app handles its scheme, including market links from openApp.
			context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(utL)));
			return -1;
		}
		catch (final Exception ex)
		{
			TripUtils.showErrorMessage(context, context.getString(R.string.noBrowerFound));
			AndroidUtils.reportException(ex, false);
			return -9;
		}
	}

	public static void showHtmlMessage(final String s, final MessageConfig config, final FragmentManager fragmentManager, final String prompt)
	{
		// html stays null for blank input or a failed conversion, and both cases show an empty
		// message body.
		Spanned html = null;
		final boolean blank = AppUtils.isBlank(s);
		if (!blank)
		{
			try
			{
				html = AndroidUtils.htmlToSpanned(s);
			}
			catch (final Exception ex)
			{
				// blank is false on this path, so the exception is reported with the same flag
				// used elsewhere in this class.
				AndroidUtils.reportException(ex, blank);
				html = null;
			}
		}

		// toString on the Spanned drops the markup, so the dialog receives plain text only. config
		// must be non-null because its extra field is read unconditionally.
		UserMessageDialog.show(fragmentManager, prompt, (html != null) ? html.toString() : "", config.extra);
	}

	/**
	 * Storage must be available first. With a camera the user picks the source in a dialog;
	 * without one the gallery picker opens directly.
	 */
	public static void choosePhotoSource(final BaseLocationFragment locationFragment, final Context context)
	{
		// The host activity is cast, so the fragment must be attached to a BaseMtripActivity or
		// this throws ClassCastException.
		final BaseMtripActivity activity = (BaseMtripActivity) locationFragment.getActivity();

		final boolean available = activity.checkStorageAvailable();
		if (!available)
		{
			return;
		}
		else if (AndroidUtils.hasCamera(context))
		{
			PhotoSourceDialog.showPhotoSourceDialog(locationFragment.getChildFragmentManager(), false);
		}
		else
		{
			pickImageFromGallery(locationFragment);
		}
	}

	/**
	 * The permission helper's result decides the path: 1140 stops here, 1149 offers the settings
	 * dialog, and every other value opens the picker.
	 */
	public static void pickImageFromGallery(final BaseLocationFragment baseLocationFragment)
	{
		final int result = baseLocationFragment.requestStoragePermission();
		switch (result)
		{
			case 1140:
			{
				return;
			}

			case 1149:
			{
				// Request code 1447 marks the storage dialog, whose confirm button is labelled
				// Settings; the other pickImageFromGallery overloads use the same code.
				showConfirmDialog(baseLocationFragment.getChildFragmentManager(), baseLocationFragment.getString(R.string.Cancel), baseLocationFragment.getString(R.string.Settings), baseLocationFragment.getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, baseLocationFragment.getString(R.string.app_icone_name)), 1447, null);
				return;
			}

			default:
			{
				// An implicit GET_CONTENT intent limited to image MIME types lets any installed
				// picker answer; the chosen image comes back to the fragment under request code
				// 81.
				final Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction("android.intent.action.GET_CONTENT");
				baseLocationFragment.startActivityForResult(intent, 81);
			}
		}
	}

	/**
	 * Apart from the fragment manager, five values come from the caller and the rest are fixed
	 * here. Changing a fixed one changes every web dialog opened through this method.
	 */
	public static void showWebDialog(final int n, final FragmentActivity fragmentActivity, final String s, final String s2, final int n2, final boolean b)
	{
		BaseWebViewDialog.showUrlDialog(fragmentActivity.getSupportFragmentManager(), n, s, true, null, null, false, -18, s2, b, n2, false, false, null, true);
	}

	/**
	 * Gives the same return codes as openUrlInBrowser (0, -1 and -9), but checks no connection and
	 * shows no error message on failure.
	 */
	public static int openViewIntent(final String s, final Context context)
	{
		try
		{
			final boolean wellFormedUrl = AndroidUtils.isUrlValid(s);
			if (!wellFormedUrl)
			{
				return (wellFormedUrl ? 1 : 0);
			}

			context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(s)));
			return -1;
		}
		catch (final Exception ex)
		{
			AndroidUtils.reportException(ex, false);
			return -9;
		}
	}

	public static void showPromptDialog(final FragmentManager fragmentManager, final String s, final String s2, final int n)
	{
		PromptDialog.show(fragmentManager, s, s2, n, "");
	}

	public static void showPendingDialog(final FragmentActivity fragmentActivity)
	{
		// Posts the work to the UI thread, so this may be called from a background thread; when
		// already on the UI thread, runOnUiThread runs it at once.
		fragmentActivity.runOnUiThread(new DialogShowListener(fragmentActivity));
	}

	public static void startGuideActivity(final Context context)
	{
		startActivityAndFinish(context, GuideActivity.class, true);
	}

	/**
	 * Builds an explicit intent on the application context and hands it to startIntent, which
	 * applies the common flags, the finish choice and the no-animation transition.
	 */
	private static void startActivityAndFinish(final Context context, final Class<?> aClass, final boolean finish)
	{
		final Intent intent = new Intent(context.getApplicationContext(), (Class)aClass);
		startIntent(context, finish, intent);
	}

	/**
	 * context must be an Activity, since it is cast after the start. A NoClassDefFoundError from
	 * the start goes to the Google API check, and the caller is still finished when finish is
	 * true.
	 */
	public static void startIntent(final Context context, final boolean finish, final Intent intent)
	{
		try
		{
			intent.setFlags(65536);
		}
		catch (final NumberFormatException ex)
		{
		}
		// setFlags replaces the whole flag set instead of adding to it, so the intent leaves with
		// this value alone, whatever flags the caller or the line above set.
		intent.setFlags(67108864);
		try
		{
			context.startActivity(intent);
		}
		catch (final NoClassDefFoundError noClassDefFoundError)
		{
			handleMissingGoogleApi(context);
		}
		final Activity activity = (Activity) context;
		if (finish)
		{
			activity.finish();
		}
		// Zero resource ids for both animations make the screen switch happen without a
		// transition.
		activity.overridePendingTransition(0, 0);
	}

	/**
	 * When Google Maps is not installed, shows the toast and, on the main activity base class,
	 * steps back, then returns true. When Maps is present it shows nothing and returns false.
	 */
	private static boolean handleMissingGoogleApi(final Context context)
	{
		if (!AndroidUtils.isGoogleMapsInstalled(context.getApplicationContext()))
		{
			if (context instanceof FragmentActivity)
			{
				showGoogleApiMissingToast((FragmentActivity)context);
			}

			if (context instanceof BaseMainMtripActivity)
			{
				((BaseMainMtripActivity)context).onBackPressed();
			}

			return true;
		}
		return false;
	}

	public static void showGoogleApiMissingToast(final Activity activity)
	{
		Toast.makeText((Context)activity, R.string.can_t_find_google_api, Toast.LENGTH_SHORT).show();
	}

	public static void showActivityDialog(final int actionId, final FragmentManager fragmentManager)
	{
		com.velbevik.view.fragment.poi.ActivityDialogFragment.show(fragmentManager, 1520040, -1, actionId, 0, (String)null, (String)null, null);
	}

	/**
	 * Selections reach the coupon list through preferences, not the intent. A positive subject id
	 * and a non-null category list are each stored under keys built from the list class name and
	 * the lowercase app name. A null list or an id of zero or less leaves the earlier stored value
	 * in place.
	 */
	public static void openCouponList(final Context context, final int n, final List<Integer> value)
	{
		final AppPreferences sharedPrefs = AppPreferences.getInstance(context.getApplicationContext());
		if (n > 0)
		{
			AppSettings.getInstance(context.getApplicationContext());
			sharedPrefs.putInt("KY_CURRENT_SUBJECT_" + GuideBrowserCouponListActivity.class.getName() + "_" + AppSettings.getAppNameLower(), n);
		}
		if (value != null)
		{
			AppSettings.getInstance(context.getApplicationContext());
			// The category key also embeds n: with n = 5 it is current_category_key_, the class
			// name, _5_ and the app name. A non-positive n still goes into this key even though no
			// subject is stored for it.
			sharedPrefs.putString("current_category_key_" + GuideBrowserCouponListActivity.class.getName() + "_" + n + "_" + AppSettings.getAppNameLower(), AppUtils.joinWithComma(value));
		}
		startListActivity(context, GuideBrowserCouponListActivity.class);
	}

	/**
	 * Puts -1 under request_code and starts through startForResultAndFinish, so the caller always
	 * finishes.
	 */
	private static void startListActivity(final Context context, final Class<?> clazz)
	{
		final Intent intent = new Intent(context.getApplicationContext(), (Class)clazz);
		intent.putExtra("request_code", -1);
		startForResultAndFinish(context, true, -1, intent);
	}

	/**
	 * Starts with request code -1, which Android treats as a start that returns no result. It then
	 * finishes the calling activity and suppresses the transition.
	 */
	private static void startForResultAndFinish(final Context ctx, final boolean finish, final int requestCode, final Intent intent)
	{
		final Activity activity = (Activity) ctx;
		activity.startActivityForResult(intent, -1);
		activity.finish();
		activity.overridePendingTransition(0, 0);
	}

	public static void openOnMyWayList(final int value, final Context context)
	{
		// Writes the shared session action first. openNearAccommodationList,
		// openNearAccommodationBrowser, openBrowserList and openCityMap set the same singleton
		// field, and the last writer wins.
		AppSession.getInstance().currentAction = ActionType.ADD_TO_MY_TRIP;
		final AppPreferences sharedPrefs = AppPreferences.getInstance(context.getApplicationContext());
		AppSettings.getInstance(context.getApplicationContext());
		// Unlike openCouponList, the subject is stored even when value is zero or negative.
		sharedPrefs.putInt("KY_CURRENT_SUBJECT_" + GuideBrowserOnMyWayListActivity.class.getName() + "_" + AppSettings.getAppNameLower(), value);
		startListActivity(context, GuideBrowserOnMyWayListActivity.class);
	}

	public static void openNearAccommodationList(final int value, final Context context)
	{
		AppSession.getInstance().currentAction = ActionType.ADD_TO_MY_TRIP;
		final AppPreferences sharedPrefs = AppPreferences.getInstance(context.getApplicationContext());
		AppSettings.getInstance(context.getApplicationContext());
		sharedPrefs.putInt("KY_CURRENT_SUBJECT_" + GuideBrowserNearAccomodationListActivity.class.getName() + "_" + AppSettings.getAppNameLower(), value);
		startListActivity(context, GuideBrowserNearAccomodationListActivity.class);
	}

	public static void openNearAccommodationBrowser(final Context context)
	{
		// Starts the same list class as openNearAccommodationList but writes no subject key,
		// leaving any value stored earlier untouched.
		AppSession.getInstance().currentAction = ActionType.ADD_TO_MY_TRIP;
		startActivityAndFinish(context, GuideBrowserNearAccomodationListActivity.class, true);
	}

	public static void openCheckInList(final Context context)
	{
		startActivityAndFinish(context, GuideBrowserCheckInListActivity.class, true);
	}

	public static void openMapForRouteType(final RouteType routeType, final BaseMtripActivity activity)
	{
		// Stores routeType.id through setMapModeFor, with the fixed first argument 2, before
		// opening the map for that type.
		AppPreferences.setMapModeFor(2, routeType.id, activity.getApplicationContext());
		openMapView(activity, true, routeType);
	}

	public static void openMap(final Activity activity)
	{
		// The route type comes from the stored map mode, with EXPLORATION's id passed as the
		// default; RouteType.fromId turns the id back into the enum.
		openMapView(activity, true, RouteType.fromId(AppPreferences.getMapMode2(activity, RouteType.EXPLORATION.id)));
	}

	public static void openMapView(final Activity activity, final boolean finish, final RouteType routeType)
	{
		try
		{
			// ROUTAGE opens the routing map and every other route type opens the plain map view;
			// the caller is always finished.
			startActivityAndFinish(activity, (routeType == RouteType.ROUTAGE) ? MapViewRoutingActivity.class : MapViewActivity.class, true);
		}
		catch (final NoClassDefFoundError noClassDefFoundError)
		{
			// A NoClassDefFoundError raised while the map classes are resolved goes to the Google
			// API check instead of propagating.
			handleMissingGoogleApi(activity);
		}
	}

	public static void openCruiseRoute(final org.mapsforge.geo.GeoCoordinate start, final org.mapsforge.geo.GeoCoordinate end, final FragmentActivity fragmentActivity)
	{
		// End and start points travel as coordinate strings under KGE and KGS, and the caller is
		// not finished.
		final Intent intent = new Intent(fragmentActivity.getApplicationContext(), CruiseRouteMapActivity.class);
		intent.putExtra("KGE", end.toCoordinateString());
		intent.putExtra("KGS", start.toCoordinateString());
		startIntent(fragmentActivity, false, intent);
	}

	public static void openRouteTo(final int n, final org.mapsforge.geo.GeoCoordinate start, final RouteType routeType, final FragmentActivity fragmentActivity)
	{
		openRouteTo(n, start, routeType, fragmentActivity, false);
	}

	/**
	 * Route parameters go to preferences, not the intent: the end POI id, the geolocation flag,
	 * the start coordinates taken from start, and -1 for both the start POI id and the direction.
	 */
	public static void openRouteTo(final int value, final org.mapsforge.geo.GeoCoordinate start, final RouteType routeType, final FragmentActivity fragmentActivity, final boolean flag)
	{
		final Context applicationContext = fragmentActivity.getApplicationContext();
		AppPreferences.setEndPoiId(value, applicationContext);
		AppPreferences.setGeoLocEnabled(flag, applicationContext);
		AppPreferences.setMapModeFor(2, routeType.id, applicationContext);
		// Latitude and longitude are narrowed from double to float, which keeps about seven
		// significant digits; a latitude of 12.3456789 is stored as roughly 12.345679.
		AppPreferences.setStartLat((float)start.getLatitude(), applicationContext);
		AppPreferences.setStartLon((float)start.getLongitude(), applicationContext);
		// Here the start is given by coordinates with start POI id -1. openRouteBetween does the
		// reverse, setting a start POI and clearing the coordinates.
		AppPreferences.setStartPoiId(-1, applicationContext);
		AppPreferences.setCurrentDirection(-1, applicationContext);
		AppPreferences.setMapModeFor(2, routeType.id, fragmentActivity.getApplicationContext());
		openMapView(fragmentActivity, true, routeType);
	}

	/**
	 * value is the end POI and value2 the start POI; geolocation is turned off for this route.
	 */
	public static void openRouteBetween(final int value, final int value2, final RouteType routeType, final FragmentActivity fragmentActivity)
	{
		final Context applicationContext = fragmentActivity.getApplicationContext();
		AppPreferences.setEndPoiId(value, applicationContext);
		AppPreferences.setGeoLocEnabled(false, applicationContext);
		AppPreferences.setMapModeFor(2, routeType.id, applicationContext);
		AppPreferences.setStartPoiId(value2, applicationContext);
		AppPreferences.clearStartCoords(applicationContext);
		AppPreferences.setMapModeFor(2, routeType.id, applicationContext);
		openMapView(fragmentActivity, true, routeType);
	}

	public static void openMapCenteredOn(final RouteType routeType, final Activity activity, final int value)
	{
		AppPreferences.setMapModeFor(2, routeType.id, activity.getApplicationContext());
		// Unlike openMapView, the POI to center on goes in the intent under ID_POI_KEY_TO_CENTER,
		// and the intent is built on the activity itself.
		final Intent intent = new Intent((Context)activity, (routeType == RouteType.ROUTAGE) ? MapViewRoutingActivity.class : MapViewActivity.class);
		intent.putExtra("ID_POI_KEY_TO_CENTER", value);
		startIntent(activity, true, intent);
	}

	public static void openLoadVoyage(final Context context, final boolean force)
	{
		final Intent intent = new Intent(context, GuideLoadVoyageActivity.class);
		// FORCE_DL carries the force flag to the loading screen, and the caller is finished.
		intent.putExtra("FORCE_DL", force);
		startIntent(context, true, intent);
	}

	public static void openVoyageDocuments(final FragmentActivity activity, final int value)
	{
		final Intent intent = new Intent(activity, GuideVoyageDocumentsActivity.class);
		// The integer goes under the key facebook-session. Several methods here use that key for
		// other values, such as a string in openGeneralInfo and openArticleList.
		intent.putExtra("facebook-session", value);
		startIntent(activity, true, intent);
	}

	public static void openVoyage(final Context context)
	{
		startActivityAndFinish(context, GuideVoyageActivity.class, true);
	}

	public static void openLoadTrip(final Context context)
	{
		// Unlike most openers here, this one leaves the caller on the back stack.
		startActivityAndFinish(context, LoadTripActivity.class, false);
	}

	public static void openLoadTripWithParent(final Context context, final Intent value)
	{
		final Intent intent = new Intent(context, LoadTripActivity.class);
		// The caller's intent is nested as a Parcelable extra under KY_PARENT_INTENT.
		intent.putExtra("KY_PARENT_INTENT", value);
		startIntent(context, true, intent);
	}

	public static void openSplashScreen(final Context context)
	{
		startActivityAndFinish(context, GuideContainerSplashScreenActivity.class, false);
	}

	public static void openSplashScreenAndFinish(final Activity activity)
	{
		startActivityAndFinish(activity, GuideContainerSplashScreenActivity.class, true);
	}

	public static void relaunchApp(final Context context)
	{
		final Intent intent = new Intent(context, GuideContainerSplashScreenActivity.class);
		intent.setAction("android.intent.action.MAIN");
		intent.addCategory("android.intent.category.LAUNCHER");
		// These flags do not survive, because startIntent calls setFlags with its own value before
		// starting.
		intent.setFlags(335544320);
		startIntent(context, false, intent);
	}

	public static void openTravelLogin(final Context context, final int mode)
	{
		final Intent intent = new Intent(context, TravelLoginActivity.class);
		intent.putExtra("MODE_KEY", mode);
		startIntent(context, true, intent);
	}

	/**
	 * Asks for the camera permission with request code 12 and acts on the helper's result: 1140
	 * and 1148 stop, 1149 offers the settings dialog, and anything else goes on to capture.
	 */
	public static void takePicture(final BaseMtripActivity context)
	{
		final int result = context.requestCameraPermission(12);
		switch (result)
		{
			case 1140:
			case 1148:
			{
				return; }
			case 1149: {
				showConfirmDialog(context.getSupportFragmentManager(), context.getString(R.string.Cancel), context.getString(R.string.Settings), context.getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__, context.getString(R.string.app_icone_name)), 1446, (String)null);
				return;
			} default:
				break;
		}

		// The loop body runs once and leaves through the break at its end.
		while(true)
		{
			final String dataDir = AppPaths.getInstance(context).getDataDir();
			// The file name embeds the current time in milliseconds; a call at 12345 ms gives
			// camera_12345.jpg inside the data directory.
			final String imagePath = String.format(dataDir + "/camera_%d.jpg", new Object[]{System.currentTimeMillis()});
			AppUtils.ensureDirectory(dataDir);
			try {
				// The empty file is created before the camera starts. If creation fails it is
				// reported and the capture still goes ahead with the same path.
				new File(imagePath).createNewFile();
			} catch (Exception e) {
				AndroidUtils.reportException(e, false);
			}
			// The path is saved under C_IMAGE_FILE_NAME_ and outlives this call, since the capture
			// result comes back later under request code 84.
			AppPreferences.getInstance(context.getApplicationContext()).putString("C_IMAGE_FILE_NAME_", imagePath);
			final Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			// The output extra hands the camera a file provider content URI for the prepared file,
			// so the photo is written to that path.
			intent.putExtra("output", AndroidUtils.getFileProviderUri(context.getApplicationContext(), new File(imagePath)));
			context.startActivityForResult(intent, 84);
			break;
		}
	}

	public static void takePicture(final BaseLocationFragment baseLocationFragment)
	{
		// result starts at 1140 and becomes 1147 only when no runtime request is needed: below API
		// 23, or with the permission already granted (0).
		int result = 1140;
		if (Build.VERSION.SDK_INT < 23  || ActivityCompat.checkSelfPermission(baseLocationFragment.getActivity(), "android.permission.CAMERA") == 0)
		{
			result = 1147;
		}
		else
		{
			// When permission is requested, result stays 1140 and the method returns; the picture
			// is not taken until it is called again.
			baseLocationFragment.requestPermissions(new String[] { "android.permission.CAMERA" }, 12);
		}

		switch (result)
		{
			case 1140:
			{
				return;
			}
			default:
			{
				// Same capture steps as the activity overload, using the fragment's context and
				// startActivityForResult, so the result for code 84 reaches the fragment.
				final String dataDir = AppPaths.getInstance(baseLocationFragment.getContext()).getDataDir();
				final String imagePath = String.format(dataDir + "/camera_%d.jpg", new Object[]{System.currentTimeMillis()});
				AppUtils.ensureDirectory(dataDir);
				try {
					new File(imagePath).createNewFile();
				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
				}
				AppPreferences.getInstance(baseLocationFragment.getContext()).putString("C_IMAGE_FILE_NAME_", imagePath);
				final Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				intent.putExtra("output", AndroidUtils.getFileProviderUri(baseLocationFragment.getContext(), new File(imagePath)));
				baseLocationFragment.startActivityForResult(intent, 84);
			}
		}
	}

	public static void takePicture(final BaseMtripFragment baseMtripFragment)
	{
		int result = 1140;
		if (Build.VERSION.SDK_INT < 23  || ActivityCompat.checkSelfPermission(baseMtripFragment.getActivity(), "android.permission.CAMERA") == 0)
		{
			result = 1147;
		}
		else
		{
			baseMtripFragment.requestPermissions(new String[] { "android.permission.CAMERA" }, 12);
		}

		switch (result)
		{
			case 1140:
			{
				return;
			}
			default:
			{
				// Contexts here come from getActivity, so the fragment must be attached; otherwise
				// getActivity returns null and this throws.
				final String dataDir = AppPaths.getInstance(baseMtripFragment.getActivity().getApplicationContext()).getDataDir();
				final String imagePath = String.format(dataDir + "/camera_%d.jpg", new Object[]{System.currentTimeMillis()});
				AppUtils.ensureDirectory(dataDir);
				try {
					new File(imagePath).createNewFile();
				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
				}
				AppPreferences.getInstance(baseMtripFragment.getActivity().getApplicationContext()).putString("C_IMAGE_FILE_NAME_", imagePath);
				final Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				intent.putExtra("output", AndroidUtils.getFileProviderUri(baseMtripFragment.getActivity().getApplicationContext(), new File(imagePath)));
				baseMtripFragment.startActivityForResult(intent, 84);
			}
		}
	}

	/**
	 * Sets the session action even when it is null. The subject is stored only for a positive
	 * value and a non-null action, under a key that includes the action's toString; openCityMap
	 * writes the same key form for GUIDE. value2 is stored under KY_KEY_TAG on every call.
	 */
	@Deprecated
	public static void openBrowserList(final Context context, final boolean finish, final ActionType actionType, final int value, final int value2)
	{
		AppSession.getInstance().currentAction = actionType;
		final AppPreferences sharedPrefs = AppPreferences.getInstance(context.getApplicationContext());
		if (value > 0 && actionType != null)
		{
			AppSettings.getInstance(context.getApplicationContext());
			sharedPrefs.putInt("KY_CURRENT_SUBJECT_" + actionType.toString() + "_" + GuideBrowserListActivity.class.getName() + "_" + AppSettings.getAppNameLower(), value);
		}
		AppSettings.getInstance(context.getApplicationContext());
		sharedPrefs.putInt("KY_KEY_TAG_" + GuideBrowserListActivity.class.getName() + "_" + AppSettings.getAppNameLower(), value2);
		startIntent(context, finish, new Intent(context, GuideBrowserListActivity.class));
	}

	public static void openPassTourList(final int value, final Context context)
	{
		final AppPreferences sharedPrefs = AppPreferences.getInstance(context.getApplicationContext());
		// A non-positive value leaves the stored pass-tour subject as it was, and the caller is
		// finished.
		if (value > 0)
		{
			AppSettings.getInstance(context.getApplicationContext());
			sharedPrefs.putInt("KY_CURRENT_SUBJECT_" + GuideBrowserListPassTourActivity.class.getName() + "_" + AppSettings.getAppNameLower(), value);
		}
		startIntent(context, true, new Intent(context, GuideBrowserListPassTourActivity.class));
	}

	public static void openBrowserMap(final Context context)
	{
		startActivityAndFinish(context, GuideBrowserMapActivity.class, true);
	}

	public static void showAddPoiDialog(final int n, final int n2, final int n3, final int n4, final FragmentManager fragmentManager, final boolean b)
	{
		// The argument order differs from this method's: n moves to the end, just before b.
		AddPoiDialog.showDialog(fragmentManager, n2, n3, n4, n, b);
	}

	public static void openSuggestedItinerary(final Context context)
	{
		startActivityAndFinish(context, SuggestedItineraryActivity.class, true);
	}

	public static void openMyTrip(final FragmentActivity fragmentActivity, final Database database)
	{
		// The main trip is read on a background thread, and the screen is chosen on the UI thread
		// in onPostExecute.
		new AsyncTask() {
			protected final Object doInBackground(final Object[] array) {
				return loadTripState();
			}

			protected final void onPostExecute(Object o)
			{
				Integer n = (Integer)o;
				super.onPostExecute((Object)n);
				// A null result, caused by any exception while loading, or a finishing activity
				// cancels the navigation.
				if (n == null || fragmentActivity == null || fragmentActivity.isFinishing()) {
					return;
				}
				// 0 goes to the trip or trip map screen and 1 to MyTripActivity; loadTripState
				// returns only 0, 1 or null.
				switch (n) {
					case 0: {
						openTripOrMap((Context)fragmentActivity, true);
						return;
					}
					case 2: {
						Navigator.showGoogleApiMissingToast(fragmentActivity);
						return;
					}
					case 1: {
						startActivityAndFinish((Context)fragmentActivity, (Class)MyTripActivity.class, true);
						return;}
				}

			}

			private Integer loadTripState() {
				try {
					final Trip trip = Trip.fetchMainTrip(database);
					// Returns 1 when the fetched trip is not the main one or has no visits, and 0
					// otherwise; for example, a main trip with visits gives 0 and opens the trip
					// view.
					return (int) ((!trip.isMain || !trip.hasVisits()) ? 1 : 0);
				}
				catch (final Exception ex) {
					AndroidUtils.reportException(ex, false);
					return null;
				}
			}
		}
				.execute((Void[])new Void[0]);
	}

	public static void openTripOrMap(final Context context, final boolean b)
	{
		// IS_MAP_MODE in preferences picks the trip map over the trip list, and b decides whether
		// the caller finishes.
		if (AppPreferences.getInstance(context).getBooleanPref("IS_MAP_MODE"))
		{
			startActivityAndFinish(context, (Class<?>)TripMapActivity.class, b);
			return;
		}
		startActivityAndFinish(context, TripActivity.class, b);
	}

	public static void openTrip(final Context context)
	{
		startActivityAndFinish(context, TripActivity.class, true);
	}

	public static void openTripMap(final Context context)
	{
		startActivityAndFinish(context, TripMapActivity.class, true);
	}

	public static void openTripMapSwitch(final Context context)
	{
		startActivityAndFinish(context, TripMapSwitchActivity.class, true);
	}

	public static void openCheckInMap(final Context context)
	{
		startActivityAndFinish(context, GuideBrowserMapCheckInActivity.class, true);
	}

	public static void openNearAccommodationMap(final Context context)
	{
		startActivityAndFinish(context, GuideBrowserMapNearMyAccomodationActivity.class, true);
	}

	public static void openOnMyWayMap(final Context context)
	{
		startActivityAndFinish(context, GuideBrowserMapOnMyWayActivity.class, true);
	}

	public static void openTripInEditMode(final Context context, final boolean b)
	{
		// Stores the edit flag under trip_is_edit_mode before opening; openJournalHome reads the
		// separate key is_edit_mode.
		AppPreferences.getInstance(context.getApplicationContext()).putBoolean("trip_is_edit_mode", b);
		openTripOrMap(context, true);
	}

	public static void showRouteDialog(final int n, final int n2, final int n3, final Activity activity, final boolean b, final boolean focusToCalendar, final ListType listType, final FragmentManager fragmentManager)
	{
		// While the download service reports a download in progress, only a notice is shown and no
		// dialog opens.
		if (DownloadManadgerCTIntentService.isDownloading(activity.getApplicationContext())) {
			TripUtils.showNoticeResource(activity, R.string.Downloading_data);
			return;
		}
		// n is the end location, n2 the previous location and n3 the subject. b fills
		// show_acco_btn, focusToCalendar fills show_previous_btn, and listType travels as its
		// toString value under MODE_KEY.
		final Bundle bundle = new Bundle();
		bundle.putBoolean("show_acco_btn", b);
		bundle.putBoolean("show_previous_btn", focusToCalendar);
		bundle.putInt("end_location_id", n);
		bundle.putInt("previous_location_id", n2);
		bundle.putInt("KY_CURRENT_SUBJECT", n3);
		bundle.putString("MODE_KEY", listType.toString());
		RouteUserDialog.showRouteUserDialog(fragmentManager, bundle);
	}

	public static void showConfirmDialog(final FragmentManager fragmentManager, final String buttonTransitionName, final String realTitle, final int messageResource, final Context context)
	{
		// buttonTransitionName and realTitle are passed through as the third and fourth texts
		// after the Cancel and OK labels, followed by the message resource id.
		ConfirmDialogFragment.showDialog(fragmentManager, context.getString(R.string.Cancel), context.getString(R.string.OK), buttonTransitionName, realTitle, messageResource);
	}

	public static void showAddToTripDialog(final int poiId, final Fragment fragment)
	{
		final Context applicationContext = fragment.getActivity().getApplicationContext();
		final AppPreferences sharedPrefs = AppPreferences.getInstance(applicationContext);
		AppSettings.getInstance(applicationContext);
		// The POI id reaches AddToTripDialog through preferences, under a key built from the
		// dialog class name and the app name, and is written before the dialog is shown.
		sharedPrefs.putInt("id_poi_key_of_br_" + AddToTripDialog.class.getName() + "_" + AppSettings.getAppNameLower(), poiId);
		AddToTripDialog.show(fragment.getChildFragmentManager());
	}

	// A request code of -1 starts the screen without waiting for a result.
	public static void openTripGenius(final Activity activity, final boolean b, final int requestCode)
	{
		if (requestCode == -1)
		{
			startActivityAndFinish((Context)activity, TripGeniusActivity.class, b);
			return;
		}
		// Any other request code is passed to startActivityForResult as given, and b still decides
		// whether the caller finishes.
		startForResult(activity, b, requestCode, new Intent((Context)activity, TripGeniusActivity.class));
	}

	/**
	 * Starts with requestCode, finishes the caller when asked, and then suppresses the transition,
	 * in that order.
	 */
	private static void startForResult(final Activity activity, final boolean finish, final int requestCode, final Intent intent)
	{
		activity.startActivityForResult(intent, requestCode);
		if (finish)
		{
			activity.finish();
		}
		activity.overridePendingTransition(0, 0);
	}

	public static void openTripGeniusForResult(final Fragment fragment)
	{
		// Uses request code 30, and the result returns to the fragment rather than its activity.
		fragment.startActivityForResult(new Intent(fragment.getActivity(), TripGeniusActivity.class), 30);
	}

	public static void showJournalAlbum(final Fragment fragment, final int value)
	{
		com.velbevik.view.fragment.poi.photo.JournalAlbumDialog.showForPoi(fragment.getChildFragmentManager(), value);
	}

	public static void showDatePicker(final FragmentManager fragmentManager, final boolean isFirstDayVisible, final long dateVisible, final boolean b)
	{
		// Passes -1 for both minDate and maxDate when the caller gives no bounds.
		showDatePicker(fragmentManager, isFirstDayVisible, dateVisible, b, -1L, -1L);
	}

	public static void showDatePicker(final FragmentManager fragmentManager, final boolean isFirstDayVisible, final long dateVisible, final boolean b, final long minDate, final long maxDate)
	{
		// The arguments go in a Bundle set before show, so the dialog can read them again after
		// recreation. The tag is Class.toString, which starts with "class ", unlike the getName
		// tag used in showSearch.
		final DateSelector dateSelector = new DateSelector();
		final Bundle arguments = new Bundle();
		arguments.putBoolean("KY_IS_FIRST_DAY", isFirstDayVisible);
		arguments.putLong("KY_d", dateVisible);
		arguments.putBoolean("auto_validate", b);
		arguments.putLong("minDate", minDate);
		arguments.putLong("maxDate", maxDate);
		dateSelector.setArguments(arguments);
		dateSelector.show(fragmentManager, DateSelector.class.toString());
	}

	public static void openTripActivitySwitch(final Context context)
	{
		startActivityAndFinish(context, TripActivitySwitchActivity.class, true);
	}

	public static void openTripSettings(final Context context)
	{
		startActivityAndFinish(context, TripSettingActivity.class, true);
	}

	public static void openAugmentedReality(final Activity activity)
	{
		// Started with request code -1, so no result comes back, and the caller finishes.
		startForResult(activity, true, -1, new Intent((Context)activity, AugmentedRealityActivity.class));
	}

	public static void openJournalNote(final Activity activity, final boolean b, final int id, final boolean dashboard, final int sessionId)
	{
		Class<?> aClass = null;
		// An id of zero or less picks the note-only editor and a positive id the note editor; both
		// get -1 under KY_d and false under KY_IS_O_M.
		if (id <= 0)
		{
			aClass = GuideTripJournalEditNoteOnlyActivity.class;
		}
		else
		{
			aClass = GuideTripJournalEditNoteActivity.class;
		}
		final Intent intent = new Intent((Context)activity, aClass);
		intent.putExtra("ID_POI_KEY", id);
		intent.putExtra("facebook-session", sessionId);
		intent.putExtra("KY_d", -1L);
		intent.putExtra("KY_IS_O_M", false);
		intent.putExtra("KY_F_US_B_P", dashboard);
		// Request code 249; b decides whether the caller finishes.
		startForResult(activity, b, 249, intent);
	}

	public static void locateOnMap(final Fragment fragment, Activity activity, final double latitude, final double longitude, final int zoom, final int poiId, final int tile, final LocationSource value)
	{
		// A non-null fragment replaces the activity argument and also receives the result; with a
		// null fragment, the activity argument must be non-null.
		if (fragment != null)
		{
			activity = fragment.getActivity();
		}
		// Also stores poiId as the end POI in preferences, which the other locateOnMap overloads
		// do not do.
		AppPreferences.setEndPoiId(poiId, activity.getApplicationContext());
		final Intent intent = new Intent((Context)activity, LocateOnMapActivity.class);
		final Bundle extras = new Bundle();
		extras.putDouble("center_latitude_key", latitude);
		extras.putDouble("center_longitude_key", longitude);
		extras.putInt("com.velbevik.osm.views.zoom", zoom);
		extras.putInt("com.velbevik.osm.views.tile", tile);
		extras.putString("MODE_KEY", value.toString());
		// c_s_picture is -1 in this overload and the caller's value in the other two; the tile
		// extra is set only here.
		extras.putInt("c_s_picture", -1);
		intent.putExtras(extras);
		if (fragment != null)
		{
			fragment.startActivityForResult(intent, 923);
			return;
		}
		activity.startActivityForResult(intent, 923);
	}

	public static void locateOnMap(final LocationSource locationSource, final double n, final double n2, final int n3, final Activity activity, final int n4)
	{
		final Intent intent = new Intent((Context)activity, LocateOnMapActivity.class);
		final Bundle extras = new Bundle();
		extras.putDouble("center_latitude_key", n);
		extras.putDouble("center_longitude_key", n2);
		extras.putInt("com.velbevik.osm.views.zoom", n3);
		extras.putString("MODE_KEY", locationSource.toString());
		extras.putInt("c_s_picture", n4);
		intent.putExtras(extras);
		// The caller stays open, and the result comes back under 923.
		startForResult(activity, false, 923, intent);	}

	public static void locateOnMap(final LocationSource locationSource, final double n, final double n2, final int zoom, final Fragment fragment, final int picture)
	{
		final Intent intent = new Intent(fragment.getActivity(), LocateOnMapActivity.class);
		final Bundle extras = new Bundle();
		extras.putDouble("center_latitude_key", n);
		extras.putDouble("center_longitude_key", n2);
		extras.putInt("com.velbevik.osm.views.zoom", zoom);
		extras.putString("MODE_KEY", locationSource.toString());
		extras.putInt("c_s_picture", picture);
		intent.putExtras(extras);
		fragment.startActivityForResult(intent, 923);
	}

	public static void openHelp(final Context context)
	{
		startActivityAndFinish(context, HelpListActivity.class, true);
	}

	public static void openMorePanel(final Context context)
	{
		startActivityAndFinish(context, MorePanelListActivity.class, true);
	}

	public static void openGeneralInfo(final Context context, final String title, final String value)
	{
		final Intent intent = new Intent(context, GeneralInfoActivity.class);
		intent.putExtra("title_key", title);
		intent.putExtra("facebook-session", value);
		// MODE_KEY is a boolean here, while openArticleList puts an int and other methods a string
		// under the same key, so any reader must use the getter that matches the type written.
		intent.putExtra("MODE_KEY", false);
		startIntent(context, true, intent);
	}

	public static void showInfoPanel(final FragmentManager fragmentManager, final String s, final String content, final boolean b, final int resIcone, final boolean cancelable)
	{
		com.velbevik.view.fragment.guide2.InfoPanelDialog.showInfoPanel(fragmentManager, s, content, b, resIcone, cancelable);
	}

	public static void openArticleList(final Context context, final String title, final String value, final Intent intent)
	{
		final Intent intent2 = new Intent(context, GuideTreeArticleListActivity.class);
		intent2.putExtra("title_key", title);
		intent2.putExtra("facebook-session", value);
		intent2.putExtra("KY_PARENT_INTENT", intent);
		intent2.putExtra("MODE_KEY", -1);
		startIntent(context, false, intent2);	}

	public static void showArticleList(final FragmentManager fragmentManager, final String s, final String s2, final Intent intent, final int n)
	{
		com.velbevik.view.fragment.info.ArticleListDialog.show(fragmentManager, s, s2, intent, n);
	}

	public static void openPostCard(final int value, final Context context, final BrowserSection section, final Intent intent)
	{
		final Intent intent2 = new Intent(context, PostCardActivity.class);
		intent2.putExtra("ID_POI_KEY", value);
		// The BrowserSection goes as its toString value under MODE_KEY and the parent intent under
		// KY_PARENT_INTENT; the second overload adds file_name_key.
		intent2.putExtra("MODE_KEY", section.toString());
		intent2.putExtra("KY_PARENT_INTENT", intent);
		startIntent(context, true, intent2);
	}

	public static void openPostCard(final int value, final Context context, final String stringExtra, final BrowserSection section, final Intent intent)
	{
		final Intent intent2 = new Intent(context, PostCardActivity.class);
		intent2.putExtra("ID_POI_KEY", value);
		intent2.putExtra("MODE_KEY", section.toString());
		intent2.putExtra("file_name_key", stringExtra);
		intent2.putExtra("KY_PARENT_INTENT", intent);
		startIntent(context, true, intent2);	}

	public static void openPostCardJournal(final int value, final Context context, final String stringExtra, final BrowserSection section)
	{
		final Intent intent = new Intent(context, PostCardJournalActivity.class);
		intent.putExtra("ID_POI_KEY", value);
		intent.putExtra("MODE_KEY", section.toString());
		intent.putExtra("file_name_key", stringExtra);
		// The journal variant takes no parent intent and leaves the caller open.
		startIntent(context, false, intent);	}

	public static void pickImageFromGallery(final BaseMtripFragment baseMtripFragment)
	{
		// This overload passes request code 81 to the permission helper and handles 1140, 1149 and
		// the default as the BaseLocationFragment overload does.
		final int result = baseMtripFragment.requestStoragePermission(81);
		switch (result)
		{
			case 1140:
			{
				return;
			}

			case 1149: {
				showConfirmDialog(baseMtripFragment.getChildFragmentManager(), baseMtripFragment.getString(R.string.Cancel), baseMtripFragment.getString(R.string.Settings), baseMtripFragment.getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, baseMtripFragment.getString(R.string.app_icone_name)), 1447, (String)null);
				return;
			}

			default:
			{
				final Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction("android.intent.action.GET_CONTENT");
				baseMtripFragment.startActivityForResult(intent, 81);
			}
		}

	}

	public static void showJournalMenu(final BaseMtripActivity activity)
	{
		// Both flags come from the activity's type: the first is false only on the travel journal
		// screen, and the second is true only on the journal main screen.
		AddContentDialog.open(activity.getSupportFragmentManager(), !(activity instanceof GuideTripJournalTravelActivity), activity instanceof GuideTripJournalMainActivity, activity);
	}

	public static void openWriteMessage(final Activity activity, final String value)
	{
		final Intent intent = new Intent((Context)activity, WriteYourMessageActivity.class);
		intent.putExtra("previous_message_key", value);
		// The previous message text goes under previous_message_key; request code 80, and the
		// caller stays open.
		startForResult(activity, false, 80, intent);
	}

	public static void openAds(final Context context)
	{
		final Intent intent = new Intent(context.getApplicationContext(), GuideAdsActivity.class);
		intent.putExtra("KY_AUTO_CLOSE", false);
		startIntent(context, true, intent);
	}

	public static void openAboutVoyage(final Context context, final String value, final String stringExtra)
	{
		final Intent intent = new Intent(context.getApplicationContext(), GuideAboutYourVoyageActivity.class);
		intent.putExtra("title_key", stringExtra);
		intent.putExtra("KY_TEXT", value);
		startIntent(context, false, intent);	}

	public static void showWebContentDialog(final FragmentManager fragmentManager, final String s, final String content, final String msg, final int resIcone, final boolean b)
	{
		// s and content take the fifth and sixth positions, after the fixed -1 and false.
		BaseWebViewDialog.openUrlDialogWithOptions(fragmentManager, -1, msg, false, s, content, b, resIcone, false);
	}

	public static void openInfoTabWebView(final Context context, final String data, final String title, final String url)
	{
		final Intent intent = new Intent(context.getApplicationContext(), InfoTabWebViewActivity.class);
		intent.putExtra("data_web_view_key", data);
		intent.putExtra("url_web_view_key", url);
		intent.putExtra("title_key", title);
		intent.putExtra("KW_VIEW_BKG", -1);
		intent.putExtra("is_load_web_view_key", false);
		intent.putExtra("show_best_app", false);
		startIntent(context, true, intent);	}

	public static void showWebContentDialog(final FragmentActivity fragmentActivity, final String s, final String content, final String s2, final int resIcone)
	{
		showWebContentDialog(fragmentActivity.getSupportFragmentManager(), s, content, s2, resIcone, false);
	}

	public static void showUrlDialog(final FragmentManager fragmentManager, final String s, final String msg, final boolean b)
	{
		// s goes in the sixth position, where showWebDialog passes null, and b goes in the
		// twelfth.
		BaseWebViewDialog.showUrlDialog(fragmentManager, -1, msg, true, null, s, false, -18, null, false, -1, b, false, null, true);
	}

	public static void openInternalWebView(final BaseMainMtripActivity baseMainMtripActivity, final boolean b, final String stringExtra, final String msg)
	{
		final Intent intent = new Intent(baseMainMtripActivity.getApplicationContext(), InternalWebViewActivity.class);
		// msg goes under url_web_view_key and stringExtra under title_key; the other extras are
		// fixed values, and b decides whether the caller finishes.
		intent.putExtra("url_web_view_key", msg);
		intent.putExtra("title_key", stringExtra);
		intent.putExtra("is_load_web_view_key", true);
		intent.putExtra("ALL_EXT_B", true);
		intent.putExtra("SHOW_CP_T_C", false);
		intent.putExtra("HAS_SHARE_FEATURE", false);
		intent.putExtra("WEB_VIEW_EXTRA_HEADER", (Serializable)null);
		intent.putExtra("WEB_VIEW_REMOVE_TOP_BOTTOM_BAR", false);
		startIntent((Context)baseMainMtripActivity, b, intent);
	}

	/** The cruise itinerary of the main voyage. */
	public static void openCruiseItinerary(final Activity activity, final TripDao dao)
	{
		// The cruise id is looked up through the DAO on the calling thread before the map starts.
		openCruiseItinerary(activity, DestinationQueries.findCruiseId(dao));
	}

	public static void openCruiseItinerary(final Activity activity, final int value)
	{
		final Intent intent = new Intent(activity.getApplicationContext(), CruiseItineraryMapActivity.class);
		intent.putExtra("ZDS_CRUISEID", value);
		startIntent((Context)activity, true, intent);
	}

	public static void openTripJournal(final Activity activity)
	{
		// Behaves exactly like openJournalHome.
		openJournalHome(activity);
	}

	public static void openJournalEditor(final Activity activity, final boolean b)
	{
		startActivityAndFinish(activity, GuideTripJournalActivity.class, true);
	}

	public static void openJournalTravel(final Activity activity, final boolean b)
	{
		startActivityAndFinish(activity, GuideTripJournalTravelActivity.class, b);
	}

	public static void openJournalHome(final Activity activity)
	{
		// A true is_edit_mode opens the journal editor; otherwise the journal main screen opens.
		// Both finish the caller.
		final boolean booleanPref = AppPreferences.getInstance(activity.getApplicationContext()).getBooleanPref("is_edit_mode");
		if (booleanPref) {
			openJournalEditor(activity, booleanPref);
			return;
		}
		startActivityAndFinish(activity, GuideTripJournalMainActivity.class, true);
	}

	public static void openMoreSearchPoi(final Activity activity)
	{
		startActivityAndFinish(activity, MoreSearchPoiListActivity.class, true);
	}

	public static void openTransportMap(final Activity activity)
	{
		startIntent(activity, false, new Intent(activity, TransportMapActivity.class));
	}

	public static void pickImageFromGallery(final FragmentActivity activity)
	{
		// The static helper on BaseMainMtripActivity does the permission check for a plain
		// FragmentActivity. Results are handled as in the fragment overloads, with the Settings
		// dialog on the activity's own fragment manager.
		final int result = BaseMainMtripActivity.requestStoragePermission(81, activity);
		switch (result)
		{
			case 1140:
			{
				return;
			}

			case 1149:
			{
				showConfirmDialog(activity.getSupportFragmentManager(), activity.getString(R.string.Cancel), activity.getString(R.string.Settings), activity.getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, activity.getString(R.string.app_icone_name)), 1447, (String)null);
				return;
			}

			default:
			{
				final Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction("android.intent.action.GET_CONTENT");
				activity.startActivityForResult(intent, 81);
			}
		}
	}

	public static void openAlbumFullScreen(final Context context, final int value, final int value2, final Class<? extends BaseAlbumPictureFullScreenActivity> clazz)
	{
		final Intent intent = new Intent(context, clazz);
		final AppPreferences sharedPrefs = AppPreferences.getInstance(context);
		AppSettings.getInstance(context.getApplicationContext());
		final String appName = AppSettings.getAppNameLower();
		// value2 is stored as the POI id and value as the current selection, both keyed by the
		// concrete screen class, so each full-screen album class has its own pair.
		sharedPrefs.putInt("id_poi_key_of_br_" + clazz.getName() + "_" + appName, value2);
		sharedPrefs.putInt("current_selection_" + clazz.getName() + "_" + appName, value);
		// A null array is put under KY_POI_LIST, and the caller stays open.
		intent.putExtra("KY_POI_LIST", (int[])null);
		startIntent(context, false, intent);
	}

	public static void openYourAgency(final Context context)
	{
		// Leaves the caller open.
		startActivityAndFinish(context, GuideYourAgencyActivity.class, false);
	}

	public static void openSavedItems(final Context context)
	{
		startActivityAndFinish(context, SavedItemsActivity.class, true);
	}

	public static void showMapRouteDialog(final FragmentActivity fragmentActivity, final int n, final int n2, final RouteType routeType, final boolean b, final int n3)
	{
		com.velbevik.view.fragment.map.MapRouteDialog.show(fragmentActivity.getSupportFragmentManager(), n, n2, routeType, b, n3);
	}

	public static void openBookingDate(final Activity activity, final String str, final String stringExtra)
	{
		final Intent intent = new Intent((Context)activity, BookingDateActivity.class);
		intent.putExtra("LINK_KEY", stringExtra);
		intent.putExtra("facebook-session", str);
		// str goes under facebook-session and stringExtra under LINK_KEY; request code 41.
		startForResult(activity, false, 41, intent);
	}

	public static void sendErrorReport(final Activity activity, final String errorMessage)
	{
		// Builds the mail intent on a background thread, since the device summary queries network
		// state and storage. The intent is started on the UI thread only if the activity is still
		// alive.
		new AsyncTask() {
			protected final Object doInBackground(final Object[] array) {
				return buildIntent();
			}

			protected final void onPostExecute(Object b) {
				Intent intent = (Intent)b;
				super.onPostExecute((Object)intent);
				if (intent != null) {
					try {
						if (activity != null && !activity.isFinishing()) {
							activity.startActivity(intent);
						}
						// Only exceptions from startActivity reach the catch, such as when no app
						// can handle the mail intent.
						return;
					}
					catch (final Exception ex) {
						AndroidUtils.reportException(ex, false);
					}
				}
			}

			private Intent buildIntent() {
				try {
					final Context applicationContext = activity.getApplicationContext();
					// SENDTO with a mailto URI restricts the match to mail apps.
					final Intent intent = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", "support@guide.example", null));
					final String string = applicationContext.getString(R.string.Guide);
					AppSettings.getInstance(applicationContext);
					intent.putExtra("android.intent.extra.SUBJECT", string + " " + AppSettings.getAppNameLower());
					// The body is a run of blank lines, then the localized Error label with the
					// message, then the device summary.
					String str = applicationContext.getString(R.string.Error) + ": \n\n " + errorMessage + "\n\n";
					str += buildDeviceInfo(applicationContext);
					intent.putExtra("android.intent.extra.TEXT", "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n" + str);
					return intent;
				}
				catch (final Exception ex) {
					AndroidUtils.reportException(ex, false);
					return null;
				}
			}
		}
				.execute((Void[])new Void[0]);
	}

	/**
	 * Each line adds one reading. A failure while reading package info is reported, and the text
	 * built so far is returned.
	 */
	private static String buildDeviceInfo(Context context)
	{
		String s = "\nMy devices information : \n ";
		s += "\nSystem version : " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
		s += "\nAndroid version : " + android.os.Build.VERSION.SDK_INT;
		s += "\nDevice info : " + android.os.Build.DEVICE + "/" + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
		s += "\nWIFI Status : " + ((AndroidUtils.isWifiConnected(context) ? " ON " : " OFF ")) + "";
		s += "\nWIFI Speed : " + AndroidUtils.getWifiLinkSpeed(context);
		s += "\nConnection status : " + ((AndroidUtils.isNetworkConnected(context) ? " ON " : " OFF ")) + "";
		s += "\nInternet access : " + ((!AndroidUtils.isInternetReachable(context) ? " OFF " : " ON ")) + "";
		s += "\nInternal memory free : " + AppUtils.formatFileSize(AndroidUtils.getFreeInternalSpace())	;
		s += "\nExternal memory free : " + AppUtils.formatFileSize(AndroidUtils.getFreeExternalSpace());
		s += "\n\nApplication info : \n";

		// One formatter serves all four dates and uses the default locale and time zone.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy  HH:mm:ss", Locale.getDefault());
		s += "\nDate : " + simpleDateFormat.format(Calendar.getInstance().getTime());
		s += "\nDate (GMT) : " + simpleDateFormat.format(AppUtils.nowAsGmtDate());

		try
		{
			final PackageManager packageManager = context.getPackageManager();
			final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

			s += "\nVersion : " + packageInfo.versionName;
			// First install and last update times are milliseconds since the epoch, wrapped in
			// Date for formatting.
			s += "\nFDate : " + simpleDateFormat.format(new Date(packageInfo.firstInstallTime));
			s += "\nUDate : " + simpleDateFormat.format(new Date(packageInfo.lastUpdateTime));
		}
		catch (Exception ex)
		{
			AndroidUtils.reportException(ex, false);
		}

		return s;
	}

	public static void sendFeedback(final Activity activity)
	{
		// Same flow as sendErrorReport but without an error section; the body is blank lines
		// followed by the device summary.
		new AsyncTask() {
			protected final Object doInBackground(final Object[] array) {
				return buildIntent();
			}

			protected final void onPostExecute(Object b)
			{
				Intent intent = (Intent)b;
				super.onPostExecute((Object)intent);
				if (intent == null) {
					return;
				}
				try {
					if (activity != null && !activity.isFinishing()) {
						activity.startActivity(intent);
					}
				}
				catch (final Exception ex) {
					AndroidUtils.reportException(ex, false);
				}
			}

			private Intent buildIntent() {
				try {
					final Context applicationContext = activity.getApplicationContext();
					final Intent intent = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", "support@guide.example", null));
					final String string = applicationContext.getString(R.string.Guide);
					AppSettings.getInstance(applicationContext);
					intent.putExtra("android.intent.extra.SUBJECT", string + " " + AppSettings.getAppNameLower());
					final String deviceInfo = buildDeviceInfo(applicationContext);
					intent.putExtra("android.intent.extra.TEXT", "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n" + ("  \n\n\n\n" + deviceInfo));
					return intent;
				}
				catch (final Exception ex) {
					AndroidUtils.reportException(ex, false);
					return null;
				}
			}
		}
				.execute((Void[])new Void[0]);
	}

	public static void showCancelInfoDialog(final FragmentActivity activity, final String s)
	{
		showMessageDialog(activity.getSupportFragmentManager(), activity.getString(R.string.Cancel), s, 6);
	}

	public static void showOkMessageDialog(final FragmentActivity fragmentActivity, final String s)
	{
		showMessageDialog(fragmentActivity.getSupportFragmentManager(), fragmentActivity.getString(R.string.OK), s, 1);
	}

	public static void showLowStorageDialog(final FragmentActivity fragmentActivity)
	{
		final long n = AndroidUtils.getFreeExternalMegabytes();
		// The text is filled with 2 as the required size, the measured free external megabytes and
		// a contact string; the dialog uses request code 654.
		final String string = fragmentActivity.getString(R.string.For_100_POURCENT__offline_access__please_ensure_that_you_have_enough_space_available_on_your_device___External_storage_required_tow_points__decimalValue__Mb__decimalValue__Mb_available___If_this_message_persists__please_contact_us_at_STRING__, Long.valueOf(2L), Long.valueOf(n), "support@guide.example");
		showMessageDialog(fragmentActivity.getSupportFragmentManager(), fragmentActivity.getString(R.string.OK), string, 654);
	}

	public static void checkMapDownload(final BaseMtripActivity baseMtripActivity, final boolean b)
	{
		final Context applicationContext = baseMtripActivity.getApplicationContext();
		new AsyncTask() {
			protected final Object doInBackground(final Object[] array) {
				return null;
			}
		}
				.execute(new Void[0]);
	}

	public static void showPublishDialog(final BaseMtripActivity baseMtripActivity)
	{
		// ensureConnected gates the dialog and receives the string resource to use when there is
		// no connection.
		if (baseMtripActivity.ensureConnected(R.string.You_are_not_connected_to_the_Internet))
		{
			com.velbevik.view.fragment.journal.PublishDialog.showPublishDialog(baseMtripActivity.getSupportFragmentManager());
		}
	}

	public static void openCityMap(final int value, final Context context)
	{
		// Stores the city id as the GUIDE subject under the browser list key, then opens the
		// browser map, which starts with no intent extras.
		AppSession.getInstance().currentAction = ActionType.GUIDE;
		AppSettings.getInstance(context.getApplicationContext());
		AppPreferences.getInstance(context.getApplicationContext()).putInt("KY_CURRENT_SUBJECT_" + ActionType.GUIDE.toString() + "_" + GuideBrowserListActivity.class.getName() + "_" + AppSettings.getAppNameLower(), value);
		openBrowserMap(context);
	}

	public static void openDownloadManager(final BaseMtripActivity activity)
	{
		// Opens the download manager screen and leaves the caller open.
		startIntent(activity, false, new Intent(activity, GuideIAMtripActivity.class));
	}

	public static void choosePhotoSource(final BaseDialogFragment fragment, final Context context)
	{
		// The host activity is cast here too, so the dialog must be attached to a
		// BaseMtripActivity.
		if (!((BaseMtripActivity) fragment.getActivity()).checkStorageAvailable())
		{
			return;
		}
		if (AndroidUtils.hasCamera(context))
		{
			PhotoSourceDialog.showPhotoSourceDialog(fragment.getChildFragmentManager(), false);
			return;
		}
		pickImageFromGallery(fragment);
	}

	public static void pickImageFromGallery(final BaseDialogFragment fragment)
	{
		// Asks for the storage permission itself with request code 81 and returns. The picker
		// opens only when the permission is already granted, or below API 23 where no request is
		// needed.
		if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(fragment.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
		{
			fragment.requestPermissions(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 81);
			return;
		}
		final Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction("android.intent.action.GET_CONTENT");
		fragment.startActivityForResult(intent, 81);
	}

	public static void takePicture(final BaseDialogFragment fragment)
	{
		// Same rule for the camera with request code 12. Once the permission is granted, a later
		// call runs the same capture steps as the other takePicture overloads.
		if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(fragment.getActivity(), "android.permission.CAMERA") != 0)
		{
			fragment.requestPermissions(new String[] { "android.permission.CAMERA" }, 12);
			return;
		}
		final String dataDir = AppPaths.getInstance(fragment.getContext()).getDataDir();
		final String imagePath = String.format(dataDir + "/camera_%d.jpg", new Object[]{System.currentTimeMillis()});
		AppUtils.ensureDirectory(dataDir);
		try {
			new File(imagePath).createNewFile();
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
		AppPreferences.getInstance(fragment.getContext()).putString("C_IMAGE_FILE_NAME_", imagePath);
		final Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		intent.putExtra("output", AndroidUtils.getFileProviderUri(fragment.getContext(), new File(imagePath)));
		fragment.startActivityForResult(intent, 84);
	}

}
