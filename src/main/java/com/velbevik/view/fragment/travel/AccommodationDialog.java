/*
 * Shows one accommodation as a full-screen dialog, built from the JSON string held in the "mess"
 * argument. onViewCreated parses that string once into fields and rows, and hides each row or
 * button whose value is blank. The fields are then shared state for onClick, the location and
 * permission callbacks, and openDirections, which turn them into call, web, mail, ride, map and
 * directions actions. The destination Location comes from the departure airport's coordinates or
 * else the "location" object. hasCoordinates picks between coordinate URLs and name/address text.
 * updateHeaderColors maps a scroll offset to banner and button colors.
 */
package com.velbevik.view.fragment.travel;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.AppPaths;
import com.velbevik.dao.TripDao;
import com.velbevik.model.DestinationQueries;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.uber.UberRideLauncher;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PoiButtonIconTextViewToggle;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.fragment.accommodation.ChildFragmentLauncher;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.ConfirmDialogFragment;
import com.velbevik.view.fragment.dialog.ItemDialogLauncher;
import com.velbevik.view.fragment.map.MapFragmentLauncher;
import com.velbevik.view.web.WebViewHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reacts to its own buttons through View.OnClickListener and receives device positions through
 * BaseDialogFragment.LocationListener. Every field below is assigned in onViewCreated and read
 * later by the click and location callbacks.
 */
public final class AccommodationDialog extends BaseTravelFragment implements View.OnClickListener,
		BaseDialogFragment.LocationListener {

	/**
	 * Header banner that updateHeaderColors fades from transparent to the background color as the
	 * user scrolls. updateHeaderColors returns early while it is null.
	 */
	private View bannerView2;
	private ScrollView parallaxScrollView;
	private String phone;
	private String website;
	private String address;
	private String email;
	/**
	 * The "transport_departure_airport" object. Its latitude/longitude take precedence over the
	 * "location" object when both give a valid coordinate.
	 */
	private JSONObject departureAirport;
	/**
	 * Result of MapUtils.isValidLocation on the destination. It decides whether map, route and
	 * ride actions use coordinates or fall back to name and address text.
	 */
	private boolean hasCoordinates;
	/**
	 * Destination point, not the device position. onLocationResult's parameter of the same name
	 * shadows it there, so the code reads the destination as this.location.
	 */
	private Location location;
	private String name;
	private String localId;
	private String departureAirportCode;

	/**
	 * The provider string only labels the Location. Real coordinates are set in onViewCreated, so
	 * the field is non-null from construction until onDestroy.
	 */
	public AccommodationDialog() {
		location = new Location(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Removes any dialog already shown under the "loading" tag before showing this one under the
	 * same tag, so two such dialogs do not stack. closePreviousParentFragment is false here, so
	 * onActivityCreated will not call a parent's onClose for dialogs made this way.
	 */
	public static AccommodationDialog newInstance(FragmentManager fm, String locationJSON) {
		BaseDialogFragment.removeExistingDialog(fm, "loading");

		AccommodationDialog dialog = new AccommodationDialog();
		dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		final Bundle args = new Bundle();
		args.putString("mess", locationJSON);
		args.putBoolean("from_edit", false);
		args.putBoolean("closePreviousParentFragment", false);
		args.putBoolean("takeFirstCurrentDayNumber", true);
		dialog.setArguments(args);

		dialog.show(fm, "loading");

		return dialog;
	}

	/** The banner keeps every touch from the views under it. */
	static boolean isTouchBlocked() {
		return true;
	}

	/**
	 * Returns the value of BoundingBox.findGuideSku for the point, or "" when MapUtils rejects the
	 * coordinate or the lookup throws. The locateOnMapBtn branch treats a non-blank result as the
	 * point lying inside the in-app map. It runs that check on a background thread because it
	 * queries TripDao.
	 */
	public static String resolveAddress(Context context, double latitude, double longitude) {
		if (MapUtils.isValidCoordinate(latitude, longitude)) {
			try {
				return BoundingBox.findGuideSku(latitude, longitude, TripDao.getInstance(context));
			} catch (Exception e) {
				AndroidUtils.reportException(e, false);
			}
		}
		return "";
	}

	/**
	 * Logs the "accommodation" view. If the arguments ask for it and the host activity implements
	 * ChildFragmentLauncher.CloseListener, it asks that activity to close its previous child via
	 * onClose. Other activities are left alone.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AnalyticsLogger.logActivityView("accommodation");
		Bundle args = getArguments();
		if (args != null) {
			boolean closePreviousParentFragment = args.getBoolean("closePreviousParentFragment");
			if (closePreviousParentFragment) {
				Activity activity = getActivity();
				if(activity instanceof ChildFragmentLauncher.CloseListener) {
					ChildFragmentLauncher.CloseListener parent = (ChildFragmentLauncher.CloseListener) activity;
					parent.onClose();
				}
			}
		}
	}

	@Override
	public boolean isFullScreen() {
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.voyage_transport_acco_dialog, container);
		return fragmentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		try {
			// Any failure from here on, including malformed JSON in "mess", falls to the outer
			// catch. That catch reports the error and dismisses the dialog rather than show a
			// half-built screen.
			JSONObject jo = new JSONObject(getArguments().getString("mess"));

			view.findViewById(R.id.backBtn).setOnClickListener(this);

			parallaxScrollView = (ScrollView) view.findViewById(R.id.parallaxId);
			((ScrollViewParallaxAnim) parallaxScrollView).setOnScrollChangedListener(this);
			((ScrollViewParallaxAnim) parallaxScrollView).setParallaxView(R.id.travelHeaderIV);

			bannerView2 = view.findViewById(R.id.bannerPoiViewFL);
			bannerView2.setOnTouchListener(TouchBlockListener.INSTANCE);
			bannerView2.setBackgroundColor(Color.TRANSPARENT);

			backButton = (TextView) view.findViewById(R.id.backBtn);
			shareButton = (TextView) view.findViewById(R.id.shareBtn);
			editButton = (TextView) view.findViewById(R.id.editBtn);
			deleteButton = (TextView) view.findViewById(R.id.deleteBtn);

			// Math.abs(127) is 127, a half-transparent shadow behind each header button. This
			// matches the 127 cap that updateHeaderColors later puts on the same backgrounds.
			deleteButton.setBackgroundColor(Color.argb(Math.abs(127), shadowRed, shadowGreen, shadowBlue));
			shareButton.setBackgroundColor(Color.argb(Math.abs(127), shadowRed, shadowGreen, shadowBlue));
			editButton.setBackgroundColor(Color.argb(Math.abs(127), shadowRed, shadowGreen, shadowBlue));
			backButton.setBackgroundColor(Color.argb(Math.abs(127), shadowRed, shadowGreen, shadowBlue));

			// The three colors pair in order with the state sets in stateColors. White is the
			// third entry, used for the unscrolled header. updateHeaderColors rebuilds the list
			// with the same first two entries.
			ColorStateList iconsColorStateList =
					new ColorStateList(
							stateColors, new int[] {pressedColor,
							lightGreyColor, Color.WHITE
					}
					);
			deleteButton.setTextColor(iconsColorStateList);
			shareButton.setTextColor(iconsColorStateList);
			editButton.setTextColor(iconsColorStateList);
			backButton.setTextColor(iconsColorStateList);

			// optString returns "" for missing keys, so these fields are never null after parsing.
			// The blank checks below decide visibility.
			name = jo.optString("name");
			localId = jo.optString("local_id");
			address = jo.optString("address");
			phone = jo.optString("phone");
			website = jo.optString("website");
			email = jo.optString("email");

			JSONArray photosJa = jo.optJSONArray("photos");
			String photoId = "";
			JSONArray photoAttributions = null;
			// Only the first photo is used. Its reference feeds the Places photo URL and its
			// html_attributions feed the credit line at the end.
			if (photosJa != null && photosJa.length() > 0) {
				JSONObject photoJo = photosJa.optJSONObject(0);
				photoId = photoJo.optString("photo_reference");
				photoAttributions = photoJo.optJSONArray("html_attributions");
			}
			String attributions = jo.optString("attributions");

			// When the accommodation carries its own attributions, the image is loaded by file
			// name only with a null URL. Otherwise a Places photo URL is built, but only if both a
			// photo reference and a name exist. The file name lower-cases the trimmed name and
			// turns spaces into underscores: " Grand Hotel " becomes
			// "picture_acco_img_grand_hotel.png".
			if (!AppUtils.isBlank(attributions)) {
				ImageLoader.load(
						"picture_acco_img_" + name.trim().toLowerCase().replace(" ", "_") + ".png", null,
						(ImageView) view.findViewById(R.id.travelHeaderIV), AppPaths.getInstance(this.getContext()).getGraphicsDir());
			}
			else if (!AppUtils.isBlank(photoId) && !AppUtils.isBlank(name)) {
				String uriString =
						"https://maps.googleapis.com/maps/api/place/photo?maxwidth=400&photoreference=" + photoId + "&key=" + getString(
								R.string.place_key);
				ImageLoader.load(
						"picture_acco_img_" + name.trim().toLowerCase().replace(" ", "_") + ".png", uriString,
						(ImageView) view.findViewById(R.id.travelHeaderIV), AppPaths.getInstance(this.getContext()).getGraphicsDir());
			}

			PoiButtonIconTextViewToggle poiButtonIconTextViewToggle =
					(PoiButtonIconTextViewToggle) view.findViewById(R.id.locateOnMapBtn);
			// Each toggle gets a label plus two single-character strings, given here as " M " for
			// the map button and " e " for the route button.
			poiButtonIconTextViewToggle.setTexts(
					getString(R.string.Map).toUpperCase(Locale.getDefault()), " M ", " M ");
			poiButtonIconTextViewToggle.setChecked(false);

			PoiButtonIconTextViewToggle mapRouteButton =
					(PoiButtonIconTextViewToggle) view.findViewById(R.id.mapRouteBtn);
			mapRouteButton.setTexts(getString(R.string.Directions).toUpperCase(Locale.getDefault()), " e ", " e ");
			mapRouteButton.setChecked(false);

			departureAirport = jo.optJSONObject("transport_departure_airport");

			((TextView) view.findViewById(R.id.hotelNameTV)).setText(name);

			departureAirportCode = jo.optString("departure_airport");
			// Dates are read in the fixed pattern yyyy-MM-dd'T'HH:mm:ss, parsed in the device's
			// default time zone, and then shown in the short date format. A parse failure is
			// reported and leaves the value at -1 and the text null, which hides that row.
			DateFormat dateFormat = AndroidUtils.getShortDateFormat(getContext());
			// -1 marks "not parsed". The later check departure > 2 && arrival > 2 means both dates
			// parsed.
			long departure = -1l;
			String departureStr = null;
			String arrivalStr = null;

			if (!AppUtils.isBlank(jo.optString("departure"))) {
				try {
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					departure = df.parse(jo.optString("departure")).getTime();
					departureStr = dateFormat.format(departure);
				}
				catch (ParseException e) {
					AndroidUtils.reportException(e, false);
				}
			}

			long arrival = -1l;

			if (!AppUtils.isBlank(jo.optString("arrival"))) {
				try {
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					arrival = df.parse(jo.optString("arrival")).getTime();
					arrivalStr = dateFormat.format(arrival);
				}
				catch (ParseException e) {
					AndroidUtils.reportException(e, false);
				}
			}

			String numberNights = null;
			if (departure > 2 && arrival > 2) {
				// AppUtils.daysBetweenExact is truncated to an int and raised to at least 1. A
				// stay of 0.4 days therefore shows "1" night, and 2.9 days shows "2".
				double daysBetweenExact = AppUtils.daysBetweenExact(arrival, departure);
				numberNights = String.format("%d", Math.max(1, (int) daysBetweenExact));
			}

			String typeOfRoom = jo.optString("typeOfRoom");
			String comment = jo.optString("comments");
			String reservation = jo.optString("reservation");
			String tags = jo.optString("tags");
			String checkInTime = jo.optString("check_in_time");
			String checkOutTime = jo.optString("check_out_time");

			// The additional-info block is hidden whenever there is no comment, independently of
			// the checking item built below.
			if (AppUtils.isBlank(comment)) {
				view.findViewById(R.id.additionalInfoLL).setVisibility(View.GONE);
			}

			// The checking item is inflated and added only when at least one of the nine values is
			// present. With all of them blank, checking_container_ll stays empty.
			if (!(AppUtils.isBlank(departureStr) && AppUtils.isBlank(arrivalStr) &&
					AppUtils.isBlank(numberNights) && AppUtils.isBlank(reservation) && AppUtils.isBlank(typeOfRoom) && AppUtils.isBlank(
					comment) &&
					AppUtils.isBlank(tags) && AppUtils.isBlank(checkInTime) && AppUtils.isBlank(checkOutTime))) {
				LinearLayout checkingContainer = (LinearLayout) view.findViewById(R.id.checking_container_ll);
				View item = LayoutInflater.from(getContext()).inflate(R.layout.voyage_transport_acco_checking_items, checkingContainer, false);
				TextView checkInLbl = (TextView) item.findViewById(R.id.checkInTV);
				TextView checkInText = (TextView) item.findViewById(R.id.checkInRefTV);
				// The parsed "departure" date fills the check-in row, and "arrival" fills the
				// check-out row below.
				boolean contentNotSet = AppUtils.isBlank(departureStr);
				if (!contentNotSet) {
					checkInLbl.setVisibility(View.VISIBLE);
					checkInText.setVisibility(View.VISIBLE);
					checkInText.setText(departureStr);
				}
				else {
					checkInText.setVisibility(View.GONE);
					checkInLbl.setVisibility(View.GONE);
				}

				TextView checkoutLbl = (TextView) item.findViewById(R.id.checkOutTV);
				TextView checkoutText = (TextView) item.findViewById(R.id.checkOutRefTV);
				contentNotSet = AppUtils.isBlank(arrivalStr);
				if (!contentNotSet) {
					checkoutLbl.setVisibility(View.VISIBLE);
					checkoutText.setVisibility(View.VISIBLE);
					checkoutText.setText(arrivalStr);
				}
				else {
					checkoutText.setVisibility(View.GONE);
					checkoutLbl.setVisibility(View.GONE);
				}

				TextView nightsTxt = (TextView) item.findViewById(R.id.numberNightRefTV);
				TextView nightsLbl = (TextView) item.findViewById(R.id.numberNightTV);
				contentNotSet = AppUtils.isBlank(numberNights);
				if (!contentNotSet) {
					nightsTxt.setText(numberNights);
					nightsLbl.setVisibility(View.VISIBLE);
				}
				else {
					// The nights value is cleared but left visible; only its label is hidden.
					nightsTxt.setText("");
					nightsLbl.setVisibility(View.GONE);
				}

				View reservationLayout = item.findViewById(R.id.reservationLL);
				TextView reservationTxt = (TextView) item.findViewById(R.id.reservationRefTV);
				contentNotSet = AppUtils.isBlank(reservation);
				if (!contentNotSet) {
					reservationTxt.setText(reservation);
					reservationLayout.setVisibility(View.VISIBLE);
				}
				else {
					reservationLayout.setVisibility(View.GONE);
				}

				View roomTypeLayout = item.findViewById(R.id.titleRoomTypeLL);
				TextView roomTypeTxt = (TextView) item.findViewById(R.id.roomTypeRefTV);
				contentNotSet = AppUtils.isBlank(typeOfRoom);
				if (!contentNotSet) {
					roomTypeLayout.setVisibility(View.VISIBLE);
					roomTypeTxt.setText(typeOfRoom);
				}
				else {
					roomTypeLayout.setVisibility(View.GONE);
				}

				View commentLayout = item.findViewById(R.id.titleCommentLL);
				TextView commentTxt = (TextView) item.findViewById(R.id.commentRefTV);
				contentNotSet = AppUtils.isBlank(comment);
				if (!contentNotSet) {
					// Line breaks become <br/> before the text goes through HTML conversion,
					// because HTML rendering would otherwise collapse them into spaces.
					commentTxt.setText(AndroidUtils.htmlToSpanned(
							WebViewHelper.fixHtml(comment.replaceAll("(\r\n|\n)", "<br/>"))));
					commentLayout.setVisibility(View.VISIBLE);
				}
				else {
					commentLayout.setVisibility(View.GONE);
				}

				TextView tagTxt = (TextView) item.findViewById(R.id.tagTV);
				contentNotSet = AppUtils.isBlank(tags);
				if (!contentNotSet) {
					tagTxt.setText(tags);
					tagTxt.setVisibility(View.VISIBLE);
				}
				else {
					tagTxt.setVisibility(View.GONE);
				}

				TextView checkInTimeTxt = (TextView) item.findViewById(R.id.checkInTimeRefTV);
				contentNotSet = AppUtils.isBlank(checkInTime);
				if (!contentNotSet) {
					checkInTimeTxt.setText(checkInTime);
					checkInTimeTxt.setVisibility(View.VISIBLE);
				}
				else {
					checkInTimeTxt.setVisibility(View.GONE);
				}

				TextView checkOutTimeTxt = (TextView) item.findViewById(R.id.checkOutTimeRefTV);
				contentNotSet = AppUtils.isBlank(checkOutTime);
				if (!contentNotSet) {
					checkOutTimeTxt.setText(checkOutTime);
					checkOutTimeTxt.setVisibility(View.VISIBLE);
				}
				else {
					checkOutTimeTxt.setVisibility(View.GONE);
				}

				checkingContainer.addView(item);
			}

			// Edit and delete are offered only for items with a local id. The delete branch in
			// onClick relies on that id existing.
			boolean contentNotSet = AppUtils.isBlank(localId);
			if (!contentNotSet) {
				editButton.setVisibility(View.VISIBLE);
				deleteButton.setVisibility(View.VISIBLE);
				editButton.setOnClickListener(this);
				deleteButton.setOnClickListener(this);
			}
			else {
				editButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
			}

			// The route button starts hidden and is shown again below only when some destination
			// information exists.
			mapRouteButton.setVisibility(View.GONE);
			contentNotSet = AppUtils.isBlank(address);
			if (!contentNotSet) {
				((TextView) view.findViewById(R.id.contactInfo)).setText(address);
			}
			else {
				view.findViewById(R.id.contactInfoInc).setVisibility(View.GONE);
			}

			contentNotSet = AppUtils.isBlank(phone);
			if (!contentNotSet) {
				view.findViewById(R.id.callBtn).setOnClickListener(this);
			}
			else {
				view.findViewById(R.id.callBtn).setVisibility(View.GONE);
			}

			contentNotSet = AppUtils.isBlank(website);
			if (!contentNotSet) {
				view.findViewById(R.id.visitWebSiteBtn).setOnClickListener(this);
			}
			else {
				view.findViewById(R.id.visitWebSiteBtn).setVisibility(View.GONE);
			}

			contentNotSet = AppUtils.isBlank(email);
			if (!contentNotSet) {
				view.findViewById(R.id.sendMailBtn).setOnClickListener(this);
			}
			else {
				view.findViewById(R.id.sendMailBtn).setVisibility(View.GONE);
			}

			// -500 lies outside any latitude or longitude range, so the first validity check fails
			// when there is no airport object. The "location" object is then tried. A missing key
			// from optDouble yields NaN, and the same fallback applies.
			double latitude = -500;
			double longitude = -500;

			if (departureAirport != null) {
				latitude = departureAirport.optDouble("latitude");
				longitude = departureAirport.optDouble("longitude");
			}

			if (!MapUtils.isValidCoordinate(latitude, longitude)) {
				JSONObject jsonLocation = jo.optJSONObject("location");
				if (jsonLocation != null) {
					latitude = jsonLocation.optDouble("lat");
					longitude = jsonLocation.optDouble("lon");
				}
			}

			// The destination is always written, even when invalid. hasCoordinates records whether
			// it can be used as a point.
			location.setLongitude(longitude);
			location.setLatitude(latitude);

			hasCoordinates = MapUtils.isValidLocation(location);

			// The map button needs at least a point, an address or a name. Without one of them it
			// stays on screen but gets no click listener.
			if (hasCoordinates || !AppUtils.isBlank(address) || !AppUtils.isBlank(name)) {
				poiButtonIconTextViewToggle.setOnClickListener(this);
			}

			View uberButton = view.findViewById(R.id.uberRB);

			// Ride and route actions also accept a departure airport code as a destination. When
			// none of the four exist, the whole direction section is hidden instead.
			if (hasCoordinates || !AppUtils.isBlank(departureAirportCode) || !AppUtils.isBlank(address) || !AppUtils.isBlank(name)) {
				uberButton.setOnClickListener(this);
				mapRouteButton.setVisibility(View.VISIBLE);
				mapRouteButton.setOnClickListener(this);
			}
			else {
				view.findViewById(R.id.directionLL).setVisibility(View.GONE);
			}

			view.findViewById(R.id.shareBtn).setOnClickListener(this);

			// The credit line is hidden unless the accommodation's own attributions are present,
			// or else the first photo's attributions.
			View creditLayout = view.findViewById(R.id.creditLL);
			creditLayout.setVisibility(View.GONE);

			try {
				contentNotSet = AppUtils.isBlank(attributions);
				if (!contentNotSet) {
					creditLayout.setVisibility(View.VISIBLE);
					TextView sourceTxt = (TextView) view.findViewById(R.id.sourceTV);
					sourceTxt.setText(AndroidUtils.htmlToSpanned(attributions));
					sourceTxt.setMovementMethod(LinkMovementMethod.getInstance());
					// The accommodation's attributions take precedence. This return skips the
					// photo attributions, and since it is the last step of onViewCreated nothing
					// else is skipped.
					return;
				}

				if (photoAttributions != null && photoAttributions.length() > 0) {
					int len = photoAttributions.length();
					String source = "";
					// Joins every photo attribution with a trailing space before converting the
					// HTML. LinkMovementMethod makes the links inside it tappable.
					for (int i = 0; i < len; i++) {
						source += photoAttributions.optString(i) + " ";
					}

					contentNotSet = AppUtils.isBlank(source);
					if (!contentNotSet) {
						creditLayout.setVisibility(View.VISIBLE);
						TextView sourceTxt = (TextView) view.findViewById(R.id.sourceTV);
						sourceTxt.setText(AndroidUtils.htmlToSpanned(source));
						sourceTxt.setMovementMethod(LinkMovementMethod.getInstance());
					}
				}
			}
			catch (Exception e) {
				AndroidUtils.reportException(e, false);
				creditLayout.setVisibility(View.GONE);
			}
		}
		catch (Exception e) {
			AndroidUtils.reportException(e, false);
			dismiss();
		}
	}

	/**
	 * Drops the view and data references so the fragment object does not keep them alive after
	 * destruction.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		bannerView2 = null;
		parallaxScrollView = null;
		phone = null;
		website = null;
		address = null;
		email = null;
		departureAirport = null;
		name = null;
		localId = null;
		departureAirportCode = null;
		if (location != null) {
			location = null;
		}
	}

	/**
	 * The banner fades in over four back-button heights of scrolling, while the button shadows and
	 * icon alpha fade out over half that distance. Example with a 50px button: the distance is 200
	 * and half is 100. At scrollY 0, bgColor is 0, and scrollY is raised to 60, giving calc
	 * 255-153=102, so the shadows are 102 and the white icons have alpha 102. At scrollY 100,
	 * bgColor is 127, which takes the else branch, and the icons use the icon color at alpha
	 * max(30, 255-255)=30.
	 */
	@Override
	protected void updateHeaderColors(int scrollY) {
		// Returns early until onViewCreated has set every view and the color states are ready, and
		// whenever the parallax is disabled.
		if (this.isParallaxDisabled() || shareButton == null || editButton == null || backButton == null || stateColors == null ||
				bannerView2 == null || deleteButton == null) {
			return;
		}

		final int CHANGE_COLOR_DISTANCE = backButton.getHeight() * 4;
		int calc = Math.min(CHANGE_COLOR_DISTANCE, scrollY);
		float percent = (float)calc/(float) CHANGE_COLOR_DISTANCE;
		int bgColor = Math.min(255, (int)(255 * percent));
		bgColor = Math.max(0, bgColor);

		// Scroll offsets under 60 count as 60. The shadow and icon fade therefore never start from
		// full strength, even at the top.
		int clampedScrollY = Math.max(scrollY, 60);
		final int HALF_CHANGE_COLOR_DISTANCE = CHANGE_COLOR_DISTANCE / 2;
		calc = 255 - (int)((float) Math.min(clampedScrollY, HALF_CHANGE_COLOR_DISTANCE) /
				(float) HALF_CHANGE_COLOR_DISTANCE * 255.0f);

		int hozShadowAlpha = Math.max(Math.min(127, calc), 0);
		int alpha = Math.max(Math.min(255, calc), 0);
		ColorStateList iconsColorStateList;
		bannerView2.setBackgroundColor(Color.argb(bgColor, backgroundRed, backgroundGreen, backgroundBlue));
		// Below half opacity, the icons stay white and fade toward alpha 35. Past that point, they
		// switch to the icon color and grow more opaque as the remaining scroll distance shrinks,
		// with a floor of 30.
		if (bgColor < 127) {
			iconsColorStateList =
					new ColorStateList(
							stateColors, new int[] {pressedColor,
							lightGreyColor, Color.argb(Math.max(35, alpha), 255, 255, 255)
					}
					);
		}
		else {
			int remainingScroll = Math.max(CHANGE_COLOR_DISTANCE - scrollY, 60);
			int iconColorAlpha = Math.max(0, Math.min(255, (int) ((float) Math.min(remainingScroll, HALF_CHANGE_COLOR_DISTANCE) /
							(float) HALF_CHANGE_COLOR_DISTANCE * 255.0f)));
			iconsColorStateList =
					new ColorStateList(
							stateColors, new int[] {pressedColor,
							lightGreyColor, Color.argb(Math.max(30, 255 - iconColorAlpha), iconRed, iconGreen, iconBlue)
					}
					);
		}

		editButton.setTextColor(iconsColorStateList);
		shareButton.setTextColor(iconsColorStateList);
		deleteButton.setTextColor(iconsColorStateList);
		backButton.setTextColor(iconsColorStateList);
		editButton.setBackgroundColor(Color.argb(hozShadowAlpha, shadowRed, shadowGreen, shadowBlue));
		shareButton.setBackgroundColor(Color.argb(hozShadowAlpha, shadowRed, shadowGreen, shadowBlue));
		deleteButton.setBackgroundColor(Color.argb(hozShadowAlpha, shadowRed, shadowGreen, shadowBlue));
		backButton.setBackgroundColor(Color.argb(hozShadowAlpha, shadowRed, shadowGreen, shadowBlue));
	}

	@Override
	public void onEventIgnored(int dialogId) {

	}

	@Override
	public void handleEvent(int dialogId, String tag, Object data) {

	}

	/**
	 * The case uses the same string resource id that the locateOnMapBtn branch passes to
	 * ConfirmDialogFragment.showDialog as its request code. It opens the external maps site only
	 * when ensureConnected succeeds.
	 */
	@Override
	public void handleDelayedEvent(int request, String tag, Object data) {
		int actionName = request;
		switch (actionName) {
			case R.string.This_location_is_outside_the_map_boundaries:
				if (!((BaseMtripActivity) getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
					return;
				}

				try {
					// Prefers coordinates, then name with address, then address alone, then name
					// alone. With none of them, nothing is opened.
					if (hasCoordinates) {
						Navigator.openViewIntent(
								String.format("https://maps.google.com/maps?q=%s,%s", String.valueOf(
										location.getLatitude()).replace(',', '.'),
										String.valueOf(location.getLongitude()).replace(',', '.')), getActivity());
					}
					else if (!AppUtils.isBlank(address) && !AppUtils.isBlank(name)) {
						Navigator.openViewIntent(String.format("https://maps.google.com/maps?q=%s %s", name, address), getActivity());
					}
					else if (!AppUtils.isBlank(address)) {
						Navigator.openViewIntent(String.format("https://maps.google.com/maps?q=%s", address), getActivity());
					}
					else if (!AppUtils.isBlank(name)) {
						Navigator.openViewIntent(String.format("https://maps.google.com/maps?q=%s", name), getActivity());
					}
				} catch(Exception e) {
					AndroidUtils.reportException(e, false);
				}
				break;
		}
	}

	@Override
	public void onClick(View view) {
		try {
			// Exceptions from any action, such as a missing activity or a failed link, are
			// reported and swallowed, so a tap never closes the dialog.
			switch (view.getId()) {
				case R.id.callBtn:
					AndroidUtils.openLink("tel:" + phone, (BaseMtripActivity) getActivity(), -1, true);
					break;
				case R.id.visitWebSiteBtn:
					AndroidUtils.openLink(website, (BaseMtripActivity) getActivity(), -1, true);
					break;
				case R.id.sendMailBtn:
					AndroidUtils.openLink("mailto: " + email, (BaseMtripActivity) getActivity(), -1, true);
					break;
				// Needs a non-blank ride API key as well as the same destination condition that
				// enabled the listener in onViewCreated. Otherwise the tap does nothing.
				case R.id.uberRB:
					String apiKey = getString(R.string.uber_api_key);
					if (!AppUtils.isBlank(apiKey) && (hasCoordinates || !AppUtils.isBlank(departureAirportCode) || !AppUtils.isBlank(address) ||
							!AppUtils.isBlank(name))) {
						UberRideLauncher.requestRide(location, address, apiKey, name, getContext());
					}
					break;
				// Deletes the stored accommodation by its local id and closes the dialog. The
				// listener is only attached when localId is non-blank.
				case R.id.deleteBtn:
					DestinationQueries.deleteByLocalId(TripDao.getInstance(getContext()), localId);
					dismiss();
					break;
				case R.id.editBtn:
					ChildFragmentLauncher.show(getChildFragmentManager());
					break;
				case R.id.shareBtn:
					ItemDialogLauncher.show(getActivity().getSupportFragmentManager(), getArguments().getString("mess"));
					break;
				case R.id.locateOnMapBtn:
					// The bounds lookup runs off the main thread. The result is used in
					// onPostExecute on the main thread, which shows the in-app map for a point
					// inside the bounds. Otherwise it asks, through a confirm dialog, whether to
					// use the external maps app. doInBackground returns only TRUE or FALSE, so
					// unboxing isValid cannot fail.
					new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Void... voids) {
							try {
								String sku = resolveAddress(getContext(), location.getLatitude(), location.getLongitude());
								if (!AppUtils.isBlank(sku)) {
									return Boolean.TRUE;
								}
							}
							catch (Exception e) {
								AndroidUtils.reportException(e, false);
							}
							return Boolean.FALSE;
						}

						@Override
						protected void onPostExecute(Boolean isValid) {
							super.onPostExecute(isValid);
							if (isValid) {
								MapFragmentLauncher.showMap(getChildFragmentManager(), location.getLatitude(), location.getLongitude());
							}
							else {
								ConfirmDialogFragment.showDialog(
										getChildFragmentManager(), getString(R.string.Cancel), getString(R.string.OK),
										getString(R.string.This_location_is_outside_the_map_boundaries),
										getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
										R.string.This_location_is_outside_the_map_boundaries);
							}
						}
					}.execute();
					break;
				case R.id.backBtn:
					dismiss();
					break;
				// Asks for the device position for this view id. onLocationResult acts only when
				// the same mapRouteBtn id comes back.
				case R.id.mapRouteBtn:
					requestLocation(view.getId(), true);
					break;
			}
		}
		catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
	}

	@Override
	public void onLocationResult(int requester, int viewId, Location location) {
		if (R.id.mapRouteBtn == viewId && location != null) {
			if (hasCoordinates) {
				Location toLocation = this.location;
				String airportCode = this.departureAirportCode;
				openDirections(location, toLocation, airportCode);
			}
			else if (!AppUtils.isBlank(address) && !AppUtils.isBlank(name)) {
				Navigator.openUrlInBrowser(
						String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s %s", String.valueOf(
								location.getLatitude()).replace(
								',', '.'), String.valueOf(location.getLongitude()).replace(',', '.'),
								name, address), (BaseMtripActivity) getActivity());
			}
			else if (!AppUtils.isBlank(address)) {
				Navigator.openUrlInBrowser(
						String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s",
								String.valueOf(location.getLatitude()).replace(',', '.'),
								String.valueOf(location.getLongitude()).replace(',', '.'), address),
						(BaseMtripActivity) getActivity());
			}
			else if (!AppUtils.isBlank(name)) {
				Navigator.openUrlInBrowser(
						String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s",
								String.valueOf(location.getLatitude()).replace(',',
										'.'),
								String.valueOf(location.getLongitude()).replace(',', '.'), name),
						(BaseMtripActivity) getActivity());
			}
			else if (hasCoordinates) {
				openDirections(null, this.location, departureAirportCode);
			}
			else if (!AppUtils.isBlank(address) && !AppUtils.isBlank(name)) {
				Navigator.openUrlInBrowser(String.format("https://maps.google.com/maps?daddr=%s %s", name, address),
						(BaseMtripActivity) getActivity());
			}
			else if (!AppUtils.isBlank(address)) {
				Navigator.openUrlInBrowser(String.format("https://maps.google.com/maps?daddr=%s", address),
						(BaseMtripActivity) getActivity());
			}
			else if (!AppUtils.isBlank(name)) {
				Navigator.openUrlInBrowser(String.format("https://maps.google.com/maps?daddr=%s", name),
						(BaseMtripActivity) getActivity());
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Codes 51 and 5151 repeat the route request when the first result is granted. Any other
		// code, including 12, does nothing here beyond the superclass handling.
		switch (requestCode) {
			case 12:
				break;
			case 51:
			case 5151:
				// retry the route once the permission is granted
				if (grantResults != null && grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						requestLocation(R.id.mapRouteBtn, true);
					}
				}
				break;
		}
	}

	/**
	 * Builds a maps URL from origin to destination coordinates, drops saddr when the origin is
	 * invalid or null, and falls back to daddr set to the airport code when the destination is
	 * invalid. Any comma in a coordinate string becomes a period so the URL holds decimal points.
	 */
	private void openDirections(Location fromLocation, Location aToLocation, String departureAirportCode) {
		String address;
		boolean locationValid = MapUtils.isValidLocation(aToLocation);
		if (locationValid) {
			locationValid = MapUtils.isValidLocation(fromLocation);
			if (locationValid) {
				address = String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
						String.valueOf(fromLocation.getLatitude()).replace(',', '.'),
						String.valueOf(fromLocation.getLongitude()).replace(',', '.'),
						String.valueOf(aToLocation.getLatitude()).replace(',', '.'),
						String.valueOf(aToLocation.getLongitude()).replace(',', '.'));
			}
			else {
				address = String.format("https://maps.google.com/maps?daddr=%s,%s", String.valueOf(aToLocation.getLatitude()).replace(',', '.'),
						String.valueOf(aToLocation.getLongitude()).replace(',', '.'));
			}
		}
		else {
			locationValid = MapUtils.isValidLocation(fromLocation);
			address = "https://maps.google.com/maps?daddr=" + departureAirportCode;
		}
		Navigator.openUrlInBrowser(address, (BaseMtripActivity) getActivity());
	}
}
