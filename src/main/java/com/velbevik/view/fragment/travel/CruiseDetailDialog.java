/*
 * Full-screen dialog that shows one cruise booking from a JSON string: ship, cruise name, supplier
 * logo, header image, embarkation and disembarkation dates and times, cabin details, reservation
 * reference and notes. show() passes the JSON as the "mess" argument, and onViewCreated parses it,
 * fills the views and stores the departure airport name and destination location in
 * package-visible fields. The click listeners and CarServiceTask read those fields; onViewCreated
 * starts CarServiceTask last so it can reveal the Uber, Lyft and map-route buttons. Location
 * results for the route and Lyft buttons come back through onLocationResult and become a maps
 * route or a Lyft ride link.
 */
package com.velbevik.view.fragment.travel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aruba.guide.R;
import com.bumptech.glide.Priority;
import com.velbevik.Navigator;
import com.velbevik.core.AppPaths;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class CruiseDetailDialog extends BaseTravelFragment {

    /**
     * Departure airport name from the JSON. openMapsRoute uses it as a text destination when the
     * coordinates are invalid. Set in onViewCreated and cleared in onDestroy.
     */
    String departureAirport;
    /**
     * Position built from transport_departure_airport, or -500/-500 when that object is absent.
     * The route, Uber and Lyft handlers read it, and it is null after onDestroy.
     */
    Location destinationLocation;

    public static void show(FragmentManager fragmentManager, String cruise, int requestCode) {
        // The tag is the class name with requestCode appended, so each request code gets its own
        // tag. The same tag is used both to clear an earlier dialog and to show this one.
        String tag = CruiseDetailDialog.class.toString() + requestCode;
        removeExistingDialog(fragmentManager, tag);
        CruiseDetailDialog dialog = new CruiseDetailDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        // The raw cruise JSON string, parsed again in onViewCreated. from_edit is always false for
        // dialogs opened through this method.
        args.putString("mess", cruise);
        args.putBoolean("from_edit", false);
        dialog.setArguments(args);
        dialog.show(fragmentManager, tag);
    }

    @Override
    protected final boolean isParallaxDisabled() {
        return true;
    }

    @Override
    public final boolean isFullScreen() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every id looked up in onViewCreated comes from this layout.
        return inflater.inflate(R.layout.voyage_transport_cruise_dialog, container);
    }

    @Override
    public void onViewCreated(View v, Bundle b) {
        super.onViewCreated(v, b);
        getClass().getName();
        new Diagnostics();

        // All setup below runs in one try block. Any exception, such as malformed JSON or a
        // missing ship or supplier object, is reported and the dialog is dismissed.
        String mess = getArguments().getString("mess");
        try {
            Context context = v.getContext();
            JSONObject transport = new JSONObject(mess);
            String reservationReference = null;
            String deck = "";
            View uberRBDes;
            View lyftBDes;
            View mapRouteBtn;

            // Edit is offered only when the JSON has hk_and_creator_id and it equals the rank of
            // the stored user. The listener receives the parsed JSON.
            if (transport.has("hk_and_creator_id") && transport.optInt("hk_and_creator_id") == AppPreferences.getInstance(context).loadUser(context).rank) {
                editButton.setVisibility(View.VISIBLE);
                editButton.setOnClickListener(new EditVoyageClickListener(this, transport));
            } else {
                editButton.setVisibility(View.GONE);
            }

            v.findViewById(R.id.shareBtn).setVisibility(View.GONE);

            ((TextView) v.findViewById(R.id.shipNameTV)).setText(transport.optJSONObject("ship").optString("name"));
            final TextView cruiseNameTV = v.findViewById(R.id.cruiseNameTV);
            cruiseNameTV.setText(transport.optString("name"));

            // A missing or zero external_id gives 0, which hides the logo instead of loading it.
            int cruiseSupplierId = transport.optJSONObject("supplier").optInt("external_id");

            AppPaths appPaths = AppPaths.getInstance(context);
                String supplierLogoKey = cruiseSupplierId + ".jpg";
                String logoURL;
                if (cruiseSupplierId > 0) {
                    logoURL = "https://cdn.mtrip.me/assets/images/manage/cruises-tours/" + cruiseSupplierId + ".jpg";
                    // The cache file name wraps the id. For example, id 42 gives
                    // picture_cruise_logo_img_42.jpg.png, stored in the graphics directory.
                    ImageLoader.load(String.format("picture_%s_img_%s.png",
                            "cruise_logo", supplierLogoKey), logoURL, (ImageView) v.findViewById(R.id.logoIV),
                            appPaths.getGraphicsDir(), Priority.IMMEDIATE);
                } else {
                    v.findViewById(R.id.logoIV).setVisibility(View.GONE);
                }

            TextView nightDurationTV = v.findViewById(R.id.nightDurationTV);
            // A missing nb_nights reads as 0 and leaves the duration text empty instead of showing
            // zero nights.
            int nightDuration = transport.optInt("nb_nights");
            if (nightDuration > 0) {
                nightDurationTV.setText(getString(R.string.STRING_nights, String.valueOf(Math.max(1, nightDuration))));
            } else {
                nightDurationTV.setText("");
            }

            String headerImageUrl = transport.optString("cruise_image_url");
            final ImageViewWithCallBack headerImage = (ImageViewWithCallBack) v.findViewById(R.id.travelHeaderIV);
            headerImage.setVisibility(View.VISIBLE);
            // If the header image fails, the title switches to dark text on white and the image is
            // hidden. On success it becomes white text over a dark shadow background.
            headerImage.setImageCallBack(new ImageCallback() {
                @Override
                public boolean onImageFailed() {
                    cruiseNameTV.setTextColor(AndroidUtils.getColorCompat(getContext(), R.color.darkGreyColor));
                    cruiseNameTV.setBackgroundColor(0xFFffffff);
                    headerImage.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public void onImageLoaded() {
                    cruiseNameTV.setTextColor(0xFFffffff);
                    cruiseNameTV.setBackgroundResource(R.drawable._bkg_shadow_dark_to_translucent_2);
                }
            });

            // The header height is the screen height divided by AppPreferences.getSchemaVersion().
            // It is written into the layout params before the image load starts.
            int headerHeight = (((BaseMtripActivity) getActivity()).getScreenSize().height / AppPreferences.getSchemaVersion());
            headerImage.getLayoutParams().height = headerHeight;

            ImageLoader.load(AppUtils.getFileName(headerImageUrl), headerImageUrl,
                    headerImage, AppPaths.getInstance(context).getPicturesDir(), Priority.IMMEDIATE);
            ((TextView) v.findViewById(R.id.embarkationTitleTv)).setText(AppUtils.emptyIfNull(transport.optString("departure_city", "-")));
            ((TextView) v.findViewById(R.id.diembarkationTitleTV)).setText(AppUtils.emptyIfNull(transport.optString("arrival_city", "-")));

            // user_infos is optional. Without it deck stays empty and displays as "-".
            JSONObject userInfo = transport.optJSONObject("user_infos");
            if (userInfo != null) {
                deck = userInfo.optString("deck");
            }

            ((TextView) v.findViewById(R.id.deckNumberTV)).setText(AppUtils.defaultIfBlank(deck, "-"));

            departureAirport = transport.optString("departure_airport");

            // One parser with pattern yyyy-MM-dd'T'HH:mm:ss and the default time zone serves every
            // timestamp. Dates are shown in a medium no-year form and times in the locale's short
            // form.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            String estimatedDepartureTimeStamp = transport.optString("estimated_departure");
            String departureTimeStamp = transport.optString("departure");
            DateFormat dateFormat = AndroidUtils.getMediumDateNoYearFormat(context);
            DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);

            // isEstimation is true whenever departure_airport is non-blank. Here it only decides
            // what the departure city field shows.
            boolean isEstimation = !AppUtils.isBlank(departureAirport);
            // Any non-blank estimated_departure makes the estimated time take precedence over the
            // scheduled one below.
            final boolean isEstimatedTimeDepart = !AppUtils.isBlank(estimatedDepartureTimeStamp);
            /**
             * Departure Airport
             */
            TextView departureCityNameTV = (TextView) v.findViewById(R.id.departureCityNameTV);
            if (isEstimation) {
                TextViewCompat.setAutoSizeTextTypeWithDefaults(departureCityNameTV, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                departureCityNameTV.setText(departureAirport);
            } else {
                departureCityNameTV.setText("-");
            }

            /**
             * Location Infos
             */
            JSONObject detailJSON = transport.optJSONObject("transport_departure_airport");
            View departureBlockDes = v.findViewById(R.id.depInfoTitle);
            // Missing coordinates default to -500, outside any real latitude or longitude, so the
            // departure info title appears only when a usable position exists.
            if (detailJSON == null || !MapUtils.isValidCoordinate(detailJSON.optDouble("latitude", -500), detailJSON.optDouble("longitude", -500))) {
                departureBlockDes.setVisibility(View.GONE);
            } else {
                departureBlockDes.setVisibility(View.VISIBLE);
            }

            /**
             * Departure hour and date
             */

            long departureTime = -1;
            // A blank or unparsable departure leaves departureTime at -1. Parse failures are
            // reported, and the > 1 checks below then hide the date and time.
            if (!AppUtils.isBlank(departureTimeStamp)) {
                try {
                    departureTime = simpleDateFormat.parse(departureTimeStamp).getTime();
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                }
            }

            // The time shown is the estimated departure first, then the scheduled departure when
            // departure_has_time is true; otherwise the field becomes INVISIBLE and keeps its
            // space. An unparsable estimated value is ignored, so the field keeps its inflated
            // text.
            if (isEstimatedTimeDepart) {
                try {
                    ((TextView) v.findViewById(R.id.timeDepartureTV)).setText(timeFormat.format(simpleDateFormat.parse(estimatedDepartureTimeStamp).getTime()));
                } catch (ParseException pe) {
                    // ignore
                }
            } else if (departureTime > 1L && transport.optBoolean("departure_has_time")) {
                ((TextView) v.findViewById(R.id.timeDepartureTV)).setText(timeFormat.format(departureTime));
            } else {
                v.findViewById(R.id.timeDepartureTV).setVisibility(View.INVISIBLE);
            }

            TextView emarkationDate = v.findViewById(R.id.embarkationDateTV);
            // The embarkation date needs only a parsed departure, not departure_has_time. Without
            // one the date view is GONE.
            if (departureTime > 1L) {
                emarkationDate.setText(dateFormat.format(departureTime));
                emarkationDate.setVisibility(View.VISIBLE);
            } else {
                emarkationDate.setVisibility(View.GONE);
            }


            TextView disembarkationDate = (TextView) v.findViewById(R.id.disembarkationDateTV);
            String departureTime2Stamp = transport.optString("arrival");
            String estimatedArrivalTimeStamp = transport.optString("estimated_arrival");
            boolean isEstimatedTimeArrival = !AppUtils.isBlank(estimatedArrivalTimeStamp);

            long arrivalTime = -1;
            String disembarkationTime = "";
            try {
                // The arrival is parsed only when arrival_has_time is true, so without that flag
                // both the arrival date and time stay hidden even if arrival is set. A blank
                // arrival throws ParseException, which is swallowed.
                if (transport.optBoolean("arrival_has_time")) {
                    arrivalTime = simpleDateFormat.parse(departureTime2Stamp).getTime();
                    if (arrivalTime > 1L) {
                        disembarkationTime = timeFormat.format(arrivalTime);
                    }
                }
            } catch (ParseException e) {
                // ignore
            }
            if (arrivalTime > 1L) {
                disembarkationDate.setText(dateFormat.format(arrivalTime));
                disembarkationDate.setVisibility(View.VISIBLE);
            } else {
                // Unlike the embarkation date, which becomes GONE, this view becomes INVISIBLE and
                // keeps its space.
                disembarkationDate.setVisibility(View.INVISIBLE);
            }

            String estimatedDisembarkationTime = "";
            // Both inner branches give the same result. The estimated arrival time is formatted
            // whenever estimated_arrival is non-blank and arrival_has_time is true, whatever the
            // estimated departure holds.
            if (isEstimatedTimeArrival) {
                try {
                    if (isEstimatedTimeDepart) {
                        if (transport.optBoolean("arrival_has_time")) {
                            estimatedDisembarkationTime = timeFormat.format(simpleDateFormat.parse(estimatedArrivalTimeStamp).getTime());
                        }
                    } else if (transport.optBoolean("arrival_has_time")) {
                        estimatedDisembarkationTime = timeFormat.format(simpleDateFormat.parse(estimatedArrivalTimeStamp).getTime());
                    }
                } catch (ParseException pe) {
                    // ignore
                }
            }

            TextView disembarkationTime1 = (TextView) v.findViewById(R.id.disembarkationTimeTV);
            // The estimated arrival time wins over the scheduled one. With neither, the field
            // becomes INVISIBLE.
            if (!AppUtils.isBlank(estimatedDisembarkationTime) && !AppUtils.isBlank(disembarkationTime)) {
                disembarkationTime1.setText(estimatedDisembarkationTime);
            } else if (!AppUtils.isBlank(estimatedDisembarkationTime)) {
                disembarkationTime1.setText(estimatedDisembarkationTime);
            } else if (!AppUtils.isBlank(disembarkationTime)) {
                disembarkationTime1.setText(disembarkationTime);
            } else {
                disembarkationTime1.setVisibility(View.INVISIBLE);
            }

            /**
             * User Infos
             */
            if (userInfo != null && userInfo.length() > 0) {
                String cabinCategory = userInfo.optString("cabin_category");
                // The four known cabin categories are matched case-insensitively and replaced by
                // localized strings. Any other value is shown as received, and a blank one as "-".
                if ("Economy".equalsIgnoreCase(cabinCategory)) {
                    cabinCategory = context.getString(R.string.Economy);
                } else if ("Premium Economy".equalsIgnoreCase(cabinCategory)) {
                    cabinCategory = context.getString(R.string.Premium_Economy);
                } else if ("Business Class".equalsIgnoreCase(cabinCategory)) {
                    cabinCategory = context.getString(R.string.Business_Class);
                } else if ("First Class".equalsIgnoreCase(cabinCategory)) {
                    cabinCategory = context.getString(R.string.First_Class);
                }
                ((TextView) v.findViewById(R.id.cruiseCategoryTV)).setText(AppUtils.defaultIfBlank(cabinCategory, "-"));

                ((TextView) v.findViewById(R.id.cruiseCabinTV)).setText(AppUtils.defaultIfBlank(userInfo.optString("cabin_number"), "-"));
            } else {
                ((TextView) v.findViewById(R.id.cruiseCategoryTV)).setText("-");
                ((TextView) v.findViewById(R.id.cruiseCabinTV)).setText("-");
            }

            // A blank reference from CheckInHelper is displayed as "-".
            reservationReference = CheckInHelper.getReservationReference(transport);
            ((TextView) v.findViewById(R.id.reservationRefTV)).setText(AppUtils.defaultIfBlank(reservationReference, "-"));

            String additionalInfos = AppUtils.emptyIfNull(transport.optString("additional_infos"));
            String description = transport.optString("description");
            // The description is appended after additional_infos, with an HTML blank line only
            // when both are present. For example, "Meals included" and "Port fees extra" become
            // "Meals included<br><br>Port fees extra".
            if (!AppUtils.isBlank(description)) {
                additionalInfos = additionalInfos + (AppUtils.isBlank(additionalInfos) ? "" : "<br><br>") + description;
            }

            // The combined text is rendered as HTML. When both parts are blank the whole comments
            // section is hidden.
            if (!AppUtils.isBlank(additionalInfos)) {
                ((TextView) v.findViewById(R.id.commentsTV)).setText(AndroidUtils.htmlToSpanned(additionalInfos));
            } else {
                v.findViewById(R.id.comments_ll).setVisibility(View.GONE);
            }

            // Create ride request with Uber
            uberRBDes = v.findViewById(R.id.uberRB);
            // All three service buttons start hidden. CarServiceTask may reveal them later,
            // depending on the services it loads and on the destination check below.
            uberRBDes.setVisibility(View.GONE);

            // Request booking with Lyft
            lyftBDes = v.findViewById(R.id.lyft_l);
            lyftBDes.setVisibility(View.GONE);

            mapRouteBtn = v.findViewById(R.id.mapRouteBtn);
            mapRouteBtn.setVisibility(View.GONE);

            // The provider name only labels this Location object; no location request is made
            // here.
            destinationLocation = new Location(LocationManager.NETWORK_PROVIDER);
            // -500 marks an absent transport_departure_airport. When the object exists but lacks a
            // coordinate, optDouble without a default returns NaN instead.
            double latitude = -500, longitude = -500;
            if (detailJSON != null) {
                latitude = detailJSON.optDouble("latitude");
                longitude = detailJSON.optDouble("longitude");
            }
            destinationLocation.setLongitude(longitude);
            destinationLocation.setLatitude(latitude);
            // This flag decides the route button here. It is also passed to CarServiceTask as
            // hasLocation, where it gates the Uber and Lyft buttons, together with the airport
            // JSON as the voyage.
            boolean isValidLocationDes = MapUtils.isValidLocation(destinationLocation);
            if (isValidLocationDes) {
                mapRouteBtn.setVisibility(View.VISIBLE);
                // The listener routes from the last known location, or requests a location first.
                mapRouteBtn.setOnClickListener(new RouteClickListener(this));
            }

            // Async call to get services
            new CarServiceTask(this, detailJSON, isValidLocationDes, uberRBDes, context, mapRouteBtn, lyftBDes).execute();
        } catch (Exception error) {
            AndroidUtils.reportException(error, false);
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Once these references are dropped, a later Lyft location result finds
        // destinationLocation null and does nothing.
        stateColors = null;
        destinationLocation = null;
        departureAirport = null;
    }

    @Override
    public final void onLocationResult(int requestCode, int viewId, Location location) {
        // Both checks are separate ifs keyed on the view id given when the location was requested.
        if (R.id.mapRouteBtn == viewId) {
            openMapsRoute(location, destinationLocation, departureAirport);
        }
        if (R.id.lyft_l == viewId && location != null && destinationLocation != null) {
            // Locale.US keeps a dot as the decimal separator. Because %f prints six decimals, a
            // pickup at 12.5, -70.0 becomes pickup[latitude]=12.500000 and
            // pickup[longitude]=-70.000000.
            Navigator.showUrlDialog(getChildFragmentManager(), "", String.format(Locale.US, "https://lyft.com/ride?id=lyft&pickup[latitude]=%f&pickup[longitude]=%f&destination[latitude]=%f&destination[longitude]=%f",
                    location.getLatitude(), location.getLongitude(), destinationLocation.getLatitude(), destinationLocation.getLongitude()), false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request codes 51 and 5151, a granted first permission restarts the location request
        // for the route button. Denials, empty results and other codes do nothing beyond the
        // superclass call.
        switch (requestCode) {
            case 51:
            case 5151:
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocation(R.id.mapRouteBtn, true);
                }
                break;

            default:
                // ignore
                break;
        }
    }

    /**
     * Builds a maps directions URL from departure to destination and opens it in the browser.
     * departure must be non-null, because its coordinates are read in both branches.
     */
    void openMapsRoute(Location departure, Location destination, String departureAirport) {
        String mapURL = null;
        boolean isValidLocationDes = MapUtils.isValidLocation(destination);
        // With a valid destination both ends are coordinates, so 12.5,-70.0 to 12.43,-69.96 gives
        // saddr=12.5,-70.0&daddr=12.43,-69.96. Otherwise the departure airport name is used as the
        // destination text.
        if (isValidLocationDes) {
            // The replace keeps commas out of the numbers, because a comma separates latitude from
            // longitude in each pair.
            String departureLatitude = String.valueOf(departure.getLatitude()).replace(',', '.');
            String departureLongitude = String.valueOf(departure.getLongitude()).replace(',', '.');
            String destinationLatitude = String.valueOf(destination.getLatitude()).replace(',', '.');
            String destinationLongitude = String.valueOf(destination.getLongitude()).replace(',', '.');
            mapURL = String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s", departureLatitude, departureLongitude, destinationLatitude, destinationLongitude);
        } else {
            String departureLatitude = String.valueOf(departure.getLatitude()).replace(',', '.');
            String departureLongitude = String.valueOf(departure.getLongitude()).replace(',', '.');
            mapURL = String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s", departureLatitude, departureLongitude, departureAirport);
        }
        Navigator.openUrlInBrowser(mapURL, (BaseMtripActivity) getActivity());
    }
}
