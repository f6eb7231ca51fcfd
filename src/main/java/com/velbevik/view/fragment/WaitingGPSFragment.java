/*
 * Drives a location button on a map screen: its character and colour reflect a GPS mode stored in
 * helper under "GPS_MODE", and it blinks while a fix is being sought. onActivityCreated starts an
 * automatic request, while taps on the icon cycle the mode and start a user request. Permission
 * results and the return from system settings retry through updateLocation, which checks
 * permission and location access, may ask the host activity to judge the last fix, and then
 * requests a location. Results come back through onLocationReceived, which starts or stops the
 * blinker and repaints. The locating flag, the blinker and the stored mode are the shared state
 * behind all of this.
 */
package com.velbevik.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.dao.services.LocationService;
import com.velbevik.location.LocationProvider;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.PeriodicTask;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class WaitingGPSFragment extends BaseLocationFragment implements BaseDialogFragment.LocationListener {
	/**
	 * A parent fragment or host activity that implements this receives selectTab(4) when the focus
	 * button is tapped. The parent fragment is checked first.
	 */
	public interface TabSwitchListener {
		void selectTab(int i);
	}

	/**
	 * True while the blinker runs. updateLocation returns early while it is set, so repeated taps
	 * do not start a second request.
	 */
	private boolean locating = false;

	public static int defaultMode;

	private TextView statusText;

	TextView locationIcon;

	private ColorStateList selectedColor;
	private ColorStateList unselectedColor;

	/**
	 * Each tick swaps the on and off icons. showIcon starts false, so the first tick shows the on
	 * icon. Ticks do nothing once the activity is finishing.
	 */
	private PeriodicTask blinker = new PeriodicTask(new Runnable() {
		boolean showIcon = false;
		@Override
		public final void run() {
			if (isActivityFinishing()) {
				return;
			} else {
				if (showIcon) {
					setGpsOffIcon();
				} else {
					setGpsOnIcon();
				}
				showIcon ^= true;
			}
		}
	});

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Both request codes are handled the same way. A grant stores mode 43411 and immediately
		// retries as a user request. A refusal asks the host activity to show a delayed dialog
		// pointing to app settings.
		if (requestCode == 51 ||
				requestCode == 5151) {
				//permission was granted
			if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				helper.putInt("GPS_MODE", 43411);
				updateLocation(false, 43411);
			} else {
				((BaseMtripActivity)getActivity()).sendSettingsMessageDialogDelay(
						getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)), 1445);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Subclasses can swap the layout through getLayoutResId, as long as it still contains
		// centerInUserPosisionIV, because locationIcon is dereferenced without a check.
		return inflater.inflate(getLayoutResId(), container, false);
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);
		getActivity().getApplicationContext();
		// mode à restituer est suivant le choix.
		int gpsMode = helper.getInt("GPS_MODE", 121120);
		locationIcon = (TextView) rootView.findViewById(R.id.centerInUserPosisionIV);
		View focusLayout = rootView.findViewById(R.id.focusOnMapBtn);
		// The focus button is optional in the layout and is shown only while the fragment is in
		// the foreground.
		if (focusLayout != null) {
			if(isInForeground()) {
				focusLayout.setVisibility(View.VISIBLE);
				focusLayout.setOnClickListener(new WaitingGpsClickListener(this));
			} else {
				focusLayout.setVisibility(View.GONE);
			}
		}

		locationIcon.setOnClickListener(new LocationIconClickListener(this));

		updateIconColor(gpsMode);
		// If a fix already exists, any blinking is stopped at once rather than waiting for a
		// callback.
		if (LocationProvider.getInstance().getLastLocation() != null) {
			setLocating(false);
		}

	}

	public ColorStateList getUnselectedColor() {
		return unselectedColor;
	}

	protected int getLayoutResId() {
		return R.layout.gps_waiting_navigation_on_map;
	}

	public static boolean isAutoCenter() {
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Clears the flag that onLocationIconClick sets to true, so it is true only after a tap on
		// the icon.
		helper.putBoolean(LocationService.keyA, false);
		// a chaque creation du fragment, ask for location
		updateLocation(true, 3992);
	}

	/**
	 * The result of requestLocationPermission picks the path. 1140 only resets the mode. 1149
	 * resets it and, for a user request, shows the app-permission dialog. Any other result checks
	 * location access and then requests a fix. For example, an automatic call without location
	 * access resets the mode and shows no dialog.
	 */
	public final void updateLocation(final boolean auto, int reason) {
		int mode = requestLocationPermission(!auto);
		switch (mode) {
		case 1140:
			resetGpsMode();
			return;
		case 1149:
			if (auto) {
				resetGpsMode();
				return;
			} else {
				resetGpsMode();
				FragmentManager fm = getActivity().getSupportFragmentManager();
				Navigator.showConfirmDialog(fm, getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)), 1445, null);
			}
			return;
		default:
			final boolean waiting = AndroidUtils.hasLocationAccess(getActivity().getApplicationContext());
			if (!waiting) {
				resetGpsMode();
				if (!auto) {
					FragmentManager fm = getChildFragmentManager();
					Navigator.showConfirmDialog(fm, getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings), R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings, null);
				}
				return;
			}
			if (locating) {
				return;
			} else {
				if (!auto) {
					// waiting is true at this point, so blinking starts only for user requests.
					setLocating(waiting);
				}
				Location receivedLoc = LocationProvider.getInstance().getLastLocation();
				if (receivedLoc != null) {
					// waiting is true here, so auto ^ waiting equals !auto: an automatic call
					// passes false and a user call passes true.
					boolean acceptLocation = ((BaseMtripActivity) getActivity()).checkArrivedAtDestination(receivedLoc, getDatabase(), auto ^ waiting);
					if (!acceptLocation) {
						// our current position is ignored.
						resetGpsMode();
					}
				}
				// Reason 43411 is passed on as 434121, and every other reason is passed unchanged.
				LocationService.requestLocationForActivity((BaseMtripActivity) getActivity(), auto ^ waiting, reason == 43411 ? 434121 : reason);
			}
			return;
		}
	}

	/**
	 * Stores the default mode and repaints. Because updateIconColor handles that mode in its
	 * default branch, this also stops the blinker.
	 */
	private void resetGpsMode() {
		helper.putInt("GPS_MODE", 121120);
		updateIconColor(121120);
	}

	private void setLocating(boolean said) {
		// The blinker is null after onDestroy, so late calls are ignored without changing
		// locating.
		if(blinker == null) { return; }
		locating = said;
		if (said) {
			blinker.start();
		} else {
			blinker.stop();
		}
	}

	/**
	 * Updates the location icon for the given GPS mode: 43411 and 2 show it on
	 * (2 in the selected color), any other mode stops blinking and shows it off.
	 * @param mode
	 */
	private void updateIconColor(int mode) {

		switch (mode) {
		case 43411:
			setGpsOnIcon();

			if (locationIcon != null && getUnselectedColor() != null) {
				locationIcon.setTextColor(getUnselectedColor());
			}

			break;
		case 2:
			setGpsOnIcon();

			if (locationIcon != null && selectedColor != null) {
				locationIcon.setTextColor(selectedColor);
			}

			break;
		default:
			setLocating(false);
			setGpsOffIcon();

			if (locationIcon != null && getUnselectedColor() != null) {
				locationIcon.setTextColor(getUnselectedColor());
			}

			break;
		}
	}

	public final void setGpsOnIcon() {
		if(locationIcon == null) { return; }
		locationIcon.setText("\u00C8"); //gps on
	}

	public final void setGpsOffIcon() {
		if(locationIcon == null) { return; }
		locationIcon.setText("\u00CD"); //gps off
	}

	@Override
	public final void handleDelayedEvent(int eventCode, String source, Object extra) {
		switch (eventCode) {
		default:
			// Only the GPS-settings dialog's event opens the system location settings. Its return,
			// request 115, is handled in onActivityResult.
			if(eventCode == R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(intent, 115);
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 115) {
			// After returning from location settings, the request is retried as a user request
			// with reason -1.
			updateLocation( false, -1);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getActivity().getApplicationContext();
		unselectedColor = AndroidUtils.getColorStateListCompat(context, R.drawable._txt_icon_dark_gray_color);
		selectedColor = AndroidUtils.getColorStateListCompat(context, R.drawable._txt_icon_blue_color);
	}

	@Override
	public final void onLocationReceived(int status, int source, Location location) {
		try {
			getActivity().getApplicationContext();
			final boolean activityFinishing = isActivityFinishing();
			if(activityFinishing) { return; }
			int gpsMode = helper.getInt("GPS_MODE", 121120);

			switch (status) {
			case 125325:
				if (location == null) {
					// Without a location, blinking continues only when the stored mode is 43411 or
					// 2.
					setLocating(gpsMode == 43411 || gpsMode == 2 || activityFinishing);
				} else {
					setLocating(activityFinishing);
				}
				break;
			case 1253252:
				setLocating(activityFinishing);
				break;
			case 125325234:
				setLocating(activityFinishing);
				break;
			case 1253252343:
				switch (source) {
				case 43411:
				case 2:
					// For sources 43411 and 2, the host activity decides whether to take the fix.
					// Blinking continues only when the location is null and was rejected.
					boolean NOT_acceptLocation = !((BaseMtripActivity)getActivity()).onLocationChosen(location);
					setLocating(location == null && NOT_acceptLocation || activityFinishing);
					break;
				case 121120:
				case 3992:
					setLocating(activityFinishing);
					break;
				default:
					break;
				}
				break;
			default:
				// An unrecognised status keeps the blinker running.
				setLocating(true);
				break;
			}
			// Repaints from the mode read at the start. With a mode other than 43411 or 2, the
			// default branch stops blinking even after setLocating(true) above.
			updateIconColor(gpsMode);
		} catch(Exception e) {
			AndroidUtils.reportException(e, false);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The blinker is stopped before the reference is dropped, so no tick runs against a
		// destroyed fragment.
		if(blinker != null) {
			blinker.stop();
		}
		blinker = null;
		locationIcon = null;
		unselectedColor = selectedColor = null;
		statusText = null;
	}

	@Override
	public final void onEventIgnored(int eventCode) {
	}

	@Override
	public final void handleEvent(int eventCode, String source, Object extra) {}

	/**
	 * Mode 2 is lowered to 43411. The icon is then forced to dark grey, and tab 4 is requested
	 * from the parent fragment, or else from the activity.
	 */
	static void onFocusOnMapClick(WaitingGPSFragment fragment) {
		if (fragment.helper.getInt("GPS_MODE", 121120) == 2) {
			fragment.helper.putInt("GPS_MODE", 43411);
			fragment.updateIconColor(43411);
		}
		TextView icon = fragment.locationIcon;
		if (icon != null) {
			icon.setTextColor(AndroidUtils.getColorStateListCompat(fragment.getActivity().getApplicationContext(), R.drawable._txt_icon_dark_gray_color));
		}
		if (fragment.getParentFragment() instanceof TabSwitchListener) {
			((TabSwitchListener) fragment.getParentFragment()).selectTab(4);
			return;
		}
		if (fragment.getActivity() instanceof TabSwitchListener) {
			((TabSwitchListener) fragment.getActivity()).selectTab(4);
		}
	}

	// cycles the GPS mode 121120 -> 43411 -> 2 -> 121120
	static void onLocationIconClick(WaitingGPSFragment fragment) {
		// The default mode when none is stored is 121120, so a first tap moves to 43411. Only the
		// step back to 121120 skips the location request, which just repaints the icon and stops
		// it blinking.
		int gpsMode = fragment.helper.getInt("GPS_MODE", 121120);
		fragment.helper.putBoolean(LocationService.keyA, true);
		int newMode = 43411;
		if (gpsMode != 2) {
			if (gpsMode == 43411) {
				newMode = 2;
			}
		} else {
			newMode = 121120;
		}
		fragment.helper.putInt("GPS_MODE", newMode);
		fragment.updateIconColor(newMode);
		if (newMode != 121120) {
			fragment.updateLocation(false, newMode);
		}
	}
}
