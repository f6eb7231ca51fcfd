/*
 * Static UI actions shared by activities and fragments: update dialogs, camera and location
 * permission checks, bitmap blurring, voyage switching, tour loading, and background lookups for
 * request status, contact info and approval URLs. Database and network reads run in anonymous
 * AsyncTasks whose onPostExecute checks that the owner is not finishing before it shows dialogs or
 * navigates. The permission checks share one pattern. The request call returns a code: 1149 opens
 * a confirm dialog that points to Settings, 1140 and 1148 end the flow, and any other value goes
 * on to device checks. resetScrollState is also used by the status and reset tasks.
 */
package com.velbevik.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import com.aruba.guide.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.velbevik.Navigator;
import com.velbevik.api.VoyageApi;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.dao.services.sync.DataSyncService;
import com.velbevik.model.ArticleDescription;
import com.velbevik.dao.entity.BookingInfo;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BaseParseActivity;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.ConfirmDialogFragment;
import com.velbevik.view.fragment.dialog.ShareContactsDialog;
import com.velbevik.view.fragment.dialogs.GuideUpdateSyncFragment;
import com.velbevik.view.fragment.poi.ActivityDialogFragment;
import com.velbevik.view.travel.GuideVoyageActivity;

public final class MapActions {

	public static void showUpdateDialog(final BaseDialogFragment fragment) {
		// Nothing is shown when the fragment is null, its activity is finishing, or that activity
		// refuses dialogs. The cast expects the host to be a BaseMtripActivity.
		if(fragment != null && !fragment.isActivityFinishing()) {
			if(((BaseMtripActivity)fragment.getActivity()).canShowDialogs()) {
				if(!AndroidUtils.isNetworkConnected(fragment.getContext())) {
	                // When offline, a confirm dialog with request code 7 offers a try-again button
	                // instead of starting the sync.
	                ConfirmDialogFragment.showDialog(fragment.getActivity().getSupportFragmentManager(),
	                		UiHelper.getCancelLabel(fragment.getContext()),
	                        fragment.getString(R.string.try_again),
	                        fragment.getString(R.string.You_are_not_connected_to_the_Internet),
	                        fragment.getString(R.string.A_connection_to_the_Internet_is_required_to_update_the_mTrip_guide__),
	                        7);

				} else {
					
					// The sync fragment goes into the fragment's child manager, so it is tied to
					// this fragment's lifetime.
					GuideUpdateSyncFragment.showGuideUpdateSync(fragment.getChildFragmentManager());
				}
			} 
		}
	}
	
	public static void checkCamera(final BaseMtripActivity main) {
		// Code 1149 leads to confirm dialog 1446 for the camera permission. 1140 and 1148 stop
		// here, and any other value continues to the device checks.
		int locationResult = main.requestCameraPermission(55);
		if (locationResult == 1149) {
			final Context cntx = main.getApplicationContext();
			Navigator.showConfirmDialog(main.getSupportFragmentManager(), cntx.getString(R.string.Cancel),
					cntx.getString(R.string.Settings),
					cntx.getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__, cntx.getString(R.string.app_icone_name)),
					1446, null);
		}
		else if (locationResult != 1140 && locationResult != 1148) {
			final Context cntx = main.getApplicationContext();
			// The checks run in order: camera, location services, then GPS and compass. The first
			// failure shows its message or opens location settings. The last location is requested
			// for the AR listener only when all pass and checkGpsEnabled returns false.
			if (!AndroidUtils.hasCamera(cntx)) {
				Navigator.showOkMessageDialog(main, main.getString(
						R.string.No_camera_available));
			}
			else if (!AndroidUtils.isLocationEnabled(cntx)) {
				main.openLocationSettings(45535);
			}
			else if (!AndroidUtils.hasGpsAndCompass(cntx)) {
				Navigator.showOkMessageDialog(main,
						main.getString(
								R.string.We_re_sorry_but_the_Augmented_Reality_feature_is_not_available_as_your_device_does_not_have_GPS_and_or_a_Compass__));
			}
			else {
				if (!main.checkGpsEnabled(45535)) {
					LocationService.requestLastLocation(main, new ArLocationListener(main), 45535);
				}
			}
		}
	}

	public static void checkLocation(final BaseMtripActivity main) {
		// Uses the same codes as checkCamera, with confirm code 1445. Here the GPS check is part
		// of the condition, so a true result from checkGpsEnabled skips the request.
		int locationResult = main.requestLocationPermission(true, 52);
		if (locationResult == 1149) {
			final Context cntx = main.getApplicationContext();
			Navigator.showConfirmDialog(main.getSupportFragmentManager(), cntx.getString(R.string.Cancel),
					cntx.getString(R.string.Settings),
					cntx.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, cntx.getString(R.string.app_icone_name)),
					1445, null);
		}
		else if (locationResult != 1140 && locationResult != 1148 && !main.checkGpsEnabled(45525)) {
			LocationService.requestLastLocation(main, new LocationRequestListener(main), 45525);
		}
	}
	
	@SuppressLint("MissingPermission")
	public static void fetchLastLocation(final BaseMainMtripActivity main, final org.mapsforge.geo.GeoCoordinate coordinate) {
		int locationResult = main.requestLocationPermission(true, 52);
		if (locationResult == 1149) {
			final Context cntx = main.getApplicationContext();
			// The coordinate string travels as the dialog's extra argument, so coordinate must be
			// non-null on this path.
			Navigator.showConfirmDialog(main.getSupportFragmentManager(), cntx.getString(R.string.Cancel),
					cntx.getString(R.string.Settings),
					cntx.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, cntx.getString(R.string.app_icone_name)),
					1445, coordinate.toCoordinateString());
		}
		else if (locationResult != 1140 && locationResult != 1148
				&& !main.checkGpsEnabled(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings)) {
			// The success listener is bound to the activity, so it is removed if the activity
			// stops before the last known location arrives.
			FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(main);
			client.getLastLocation().addOnSuccessListener(main, new LastLocationListener(coordinate, main));
		}
	}

	/**
	 * Blurring never throws to the caller. Any failure returns the input bitmap unchanged, and a
	 * null input yields null.
	 */
	public static Bitmap blurBitmap(final Bitmap bmp, final Context context) {
		Bitmap result;
		try {
			result = applyBlur(bmp, context);
		}
		catch (final Exception e) {
			result = bmp;
		}
		return result;
	}

	private static Bitmap applyBlur(final Bitmap original, final Context context) {
		if (original == null) {
			return null;
		}
		Bitmap image = original;
		try {
			// The pixels are copied into a new ARGB_8888 bitmap so the input matches the U8_4
			// element used by the blur. If the copy fails, the original bitmap is used as it is.
			int[] pixels = new int[image.getWidth() * image.getHeight()];
			image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
			Bitmap copy = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
			copy.setPixels(pixels, 0, copy.getWidth(), 0, 0, copy.getWidth(), copy.getHeight());
			image = copy;
		}
		catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
		Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
		RenderScript rs = RenderScript.create(context);
		Allocation tmpIn = Allocation.createFromBitmap(rs, image);
		Allocation tmpOut = Allocation.createFromBitmap(rs, result);
		ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		theIntrinsic.setInput(tmpIn);
		// 25 is the largest radius ScriptIntrinsicBlur accepts, so this is the strongest
		// single-pass blur.
		theIntrinsic.setRadius(25f);
		theIntrinsic.forEach(tmpOut);
		tmpOut.copyTo(result);
		rs.destroy();
		return result;
	}

	public static void removeVoyage(int voyageId, final BaseParseActivity parent) {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPostExecute(Boolean res) {
				if (!parent.isFinishing()) {
					// A GuideVoyageActivity restarts data sync in place; any other parent
					// navigates to the voyage screen. The Boolean result is ignored.
					if (parent instanceof GuideVoyageActivity) {
						DataSyncService.start(parent);
					}
					else {
						Navigator.openVoyage(parent);
					}
				}
			}

			@Override
			protected Boolean doInBackground(Void... v) {
				return deleteVoyage();
			}

			// The background step makes the given id the main voyage and clears the travel scroll
			// state. It always returns false, and it reports failures instead of throwing.
			private Boolean deleteVoyage() {

				try {
					try {
						if(voyageId > 0) {
							// Voyage keys are built but not used
							new StringBuilder("voyage_").append(voyageId);
							new StringBuilder("voyage_").append(voyageId);
						}
					}
					catch (Exception e) {
						AndroidUtils.reportException(e, false);
					}
					Context cntx = parent.getApplicationContext();
					TripDao dao = TripDao.getInstance(cntx);
					VoyageQueries.setMainVoyage(dao, voyageId);
					// Removes KY_KEY_SCROLL_STATE_TRAVEL, a different key from
					// KY_KEY_SCROLL_STATE, which resetScrollState clears.
					AppPreferences.getInstance(cntx).removeKey("KY_KEY_SCROLL_STATE_TRAVEL");
				}
				catch (Exception e) {
					AndroidUtils.reportException(e, false);
				}
				return false;
			}

			@Override
			protected void onPreExecute() {
			}
		}.execute();
	}
	
	
	public static void loadTourData(final BaseMtripActivity activity, final String tourId, final int mapViewId) {
		Context cntx = activity.getApplicationContext();
		// These settings are written synchronously before TourLoadTask starts: the tour id is
		// stored as the category language, the offline free sample is turned off, and the opened
		// guide version is reset to -1.
		AppSettings.setCategoryLanguage(tourId, cntx);
		AppSettings.setFreeSampleOffline(false, cntx);
		AppSettings.setOpenedGuideVersion(-1, cntx);
		new TourLoadTask(activity, tourId, mapViewId).execute();
	}
	
	/**
	 * Returns false only when removing the key or starting auto sync throws; the error is
	 * reported, not rethrown.
	 */
	public static boolean resetScrollState(BaseMtripActivity activity) {
		boolean result = true;
		try {
			activity
				.getPreferences()
				.removeKey("KY_KEY_SCROLL_STATE");
			SyncLauncher.startAutoSync(activity.getApplicationContext());
		}
		catch (final Exception e) {
			AndroidUtils.reportException(e, false);
			result = false;
		}
		return result;
	}
	
	/**
	 * Looks up an external link for the content id off the main thread. A non-blank link opens in
	 * a URL dialog. Otherwise the activity dialog with code 41000 opens for the POI, so poi must
	 * be non-null on that path.
	 */
	public static void showRequestStatus(final BaseMtripFragment fragment, final int contentId, final PointOfInterest poi, final int type) {
		new AsyncTask() {

			@Override
			protected Object doInBackground(final Object... params) {
				return fetchRequestStatus();
			}

			private String fetchRequestStatus() {
				String requestStatus = null;
				try {
					requestStatus = ArticleDescription.getExternalLink(contentId, 
							TripDao.getInstance(fragment.getActivity().getApplicationContext()));
				}
				catch (final Exception e) {
					AndroidUtils.reportException(e, false);
				}
				return requestStatus;
			}

			@Override
			protected void onPostExecute(final Object obj) {
				String statusContent = (String) obj;
				super.onPostExecute(statusContent);
				if (fragment != null) {
					boolean isFinishing = fragment.isActivityFinishing();
					if (!isFinishing) {
						boolean useDefUrlLoad =  AppUtils.isBlank(statusContent);
						if(!useDefUrlLoad) {
							// isFinishing is always false at this point, and useDefUrlLoad is
							// always true in the else branch.
							Navigator.showUrlDialog(fragment.getChildFragmentManager(), "", statusContent, isFinishing);
						} else {
							 ActivityDialogFragment.show(fragment.getChildFragmentManager(), 
			                		41000, poi.poiId, poi.name, useDefUrlLoad, type);
						}
					}
				}
			}
		}.execute();
	}
	
	public static void openContactInfo(final BaseMtripFragment fragment, final int poiId, final String title, final String siteUrl) {
		// A non-blank site URL is handled at once without reading the database; otherwise the
		// booking info is loaded in the background.
		if(!AppUtils.isBlank(siteUrl)) {
			AndroidUtils.handleContactLink("webSite", 	siteUrl, (BaseMtripActivity)fragment.getActivity());
		} else {
			new AsyncTask() {
	
				@Override
				protected Object doInBackground(final Object... params) {
					return fetchBookingInfo();
				}
	
				private BookingInfo fetchBookingInfo() {
					BookingInfo contacts = null;
					try {
						contacts = TripDao
									.getInstance(fragment.getActivity().getApplicationContext())
									.getBookingInfo(poiId);
					}
					catch (final Exception e) {
						AndroidUtils.reportException(e, false);
					}
					return contacts;
				}
	
				protected void onPostExecute(final Object obj) {
					BookingInfo response = (BookingInfo) obj;
					super.onPostExecute(response);
					if (fragment != null) {
						boolean isFinishing = fragment.isActivityFinishing();
						if (!isFinishing && response != null) {
							boolean hasPhone = !AppUtils.isBlank(response.phone);
							boolean hasEmail = !AppUtils.isBlank(response.email);
							boolean hasWebsite = !AppUtils.isBlank(response.website);
							// More than one way to contact: let the user pick one
							if (hasPhone && (hasWebsite || hasEmail) || hasWebsite && (hasPhone || hasEmail)
									|| hasEmail && (hasPhone || hasWebsite)) {
								ShareContactsDialog.show(fragment.getChildFragmentManager(),
										response, title);
								return;
							}
							// With exactly one channel set, the first match in the order email,
							// phone, website is used. With none, both type and url are null and
							// still passed to handleContactLink.
							String url = null;
							String type;
							if (hasEmail) {
								url = response.email;
								type = "email";
							} else if (hasPhone) {
								url = response.phone;
								type = "phone";
							} else if (hasWebsite) {
								url = response.website;
								type = "webSite";
							} else {
								type = null;
							}
							AndroidUtils.handleContactLink(type, url, (BaseMtripActivity) fragment.getActivity());
						}
					}
				}
			}.execute();
		}
	}
	
	public static void showApprovalRequest(final BaseMtripActivity activity) {
		new AsyncTask() {
			@Override
			protected Object doInBackground(final Object... params) {
				return loadApprovalUrl();
			}

			// Blank or failed responses, and exceptions, become an empty string, so onPostExecute
			// shows nothing.
			private String loadApprovalUrl() {
				String url = null;
				try {
					ApiResponse<String> resp = VoyageApi.fetchVoyageApprovals(activity.getApplicationContext());
					if(resp != null && !AppUtils.isBlank(resp.body)) {
						url = resp.body;
					}
				}
				catch (final Exception e) {
					AndroidUtils.reportException(e, false);
				}
				return !AppUtils.isBlank(url) ? url : "";
			}

			protected void onPreExecute() {
				super.onPreExecute();
				// The waiting dialog shows only when ensureConnected passes, but the fetch runs
				// and the dismiss happens either way.
				if(activity.ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
					WaitingDialog.showWithId(activity.getSupportFragmentManager(), 95);
				}
			}

			protected void onPostExecute(final Object result) {
				String text = (String) result;
				super.onPostExecute(text);
				if (activity !=  null) {
					boolean isFinishing = activity.isFinishing();
					if (!isFinishing) {
						try {
							boolean approvalFound = !AppUtils.isBlank(text);
							if(approvalFound) {
								AnalyticsLogger.logUserAction("Approval Request");
								Navigator.showUrlDialog(activity.getSupportFragmentManager(), "", text, isFinishing);
							}
						} finally {
							WaitingDialog.dismiss(activity.getSupportFragmentManager());
						}
					}
				}
			}
		}.execute();
	}

}
