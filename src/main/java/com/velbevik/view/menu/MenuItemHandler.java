package com.velbevik.view.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.aruba.guide.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.velbevik.Navigator;
import com.velbevik.core.MapActions;
import com.velbevik.core.VoyageImporter;
import com.velbevik.core.api.HttpHelper;
import com.velbevik.dao.TripDao;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.Currency2;
import com.velbevik.model.PlaceInfo;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.travel.VoyageMenuItem;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Encoder;
import com.velbevik.tools.SettingsManager;
import com.velbevik.tools.TripUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.chatbubble.listener.chat.ChatSdkHelper;
import com.velbevik.view.fragment.dialog.BookingTypeDialog;
import com.velbevik.view.fragment.dialog.ShareDialog;
import com.velbevik.view.fragment.document.DocumentListDialog;
import com.velbevik.view.fragment.expense.ExpenseListFragment;
import com.velbevik.view.fragment.journal.album.CategoryAlbumDialog;
import com.velbevik.view.fragment.menu.ContactMenuDialog;
import com.velbevik.view.fragment.setting.ContactHelpFragment;
import com.velbevik.view.fragment.setting.MoreDialogFragment;
import com.velbevik.view.fragment.travel.AccommodationDialog;
import com.velbevik.view.web.BaseWebViewDialog;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public final class MenuItemHandler {


    /**
     * item and item.url must be non-null: the first checks tolerate a null url, but the startsWith
     * calls from the chanel_category branch onward dereference it. Order matters, since a url
     * caught by an earlier check never reaches a later one.
     */
    public static void handleMenuItem(final BaseMtripActivity  act, final VoyageMenuItem item) {
        if (act == null) {
            return;
        }
        final Context ctx = act.getApplicationContext();


        if ("mtrip://import_trip".equalsIgnoreCase(item.url)) {
            Navigator.openTravelLogin(act, 48974686);
            return;
        }


        if (VoyageMenuItem.isWhatsapp(item.url)) {
            Navigator.openUrlInBrowser(item.url, act);
            return;
        }


        if ("mtrip://chatsdk".equalsIgnoreCase(item.url)) {
            // A token is requested when FirebaseAuth.a() yields null, its b() is true or its a()
            // is blank; FirebaseTokenCallback then carries the flow on, and otherwise the chat
            // opens at once.
            final FirebaseUser usr = FirebaseAuth.getInstance().a();
            if (usr == null || usr.b() || AppUtils.isBlank(usr.a())) {
                final FirebaseTokenCallback cb = new FirebaseTokenCallback(act);
                try {
                    final AppPreferences prefs = AppPreferences.getInstance(ctx);
                    final PlaceInfo u = prefs.loadUser(ctx);
                    final JSONObject params = new JSONObject();
                    // The Authorization value is the Base64 of the stored user's address as UTF-8
                    // bytes; a missing user throws here, and the catch only reports it, so nothing
                    // opens.
                    params.put("Authorization", Base64Encoder.encode(u.getAddress(ctx).getBytes(StandardCharsets.UTF_8)));
                    params.put("Content-Type", "application/json");
                    HttpHelper.sendAsync("https://api.guideapp.example/v1/travelers/firebase_auth_token", "", params, "GET", cb, ctx);
                } catch (final Exception e) {
                    AndroidUtils.reportException(e, false);
                }
            } else {

                ChatSdkHelper.openChatSdk(act.getSupportFragmentManager());
            }
            return;
        }


        if ("mtrip://umbrella_sso".equalsIgnoreCase(item.url) || "mtrip://schiphol_umbrella_sso".equalsIgnoreCase(item.url)) {
            final HashMap<String, String> headers = new HashMap<>();
            try {
                final AppPreferences pref = AppPreferences.getInstance(ctx);
                final PlaceInfo user = pref.loadUser(ctx);
                headers.put("Authorization","Basic " + Base64Encoder.encode(user.getAddress(ctx).getBytes(StandardCharsets.UTF_8)));
                headers.put("Content-Type", "application/json");
                final String link = String.format("https://%s/v1/travelers/umbrella_sso_auth", "api.guideapp.example");
                BaseWebViewDialog.showUrlDialog(act.getSupportFragmentManager(), -1, link, true, null, "", false, -18, null, false, -1, false, true, headers, true);
            } catch (final Exception e) {
                AndroidUtils.reportException(e, false);
            }
            return;
        }


        if (item.isContact()) {
            ContactMenuDialog.showContactMenu(act.getSupportFragmentManager());
            return;
        }


        if (item.url.startsWith("mtrip://chanel_category")) {
            if (!AppUtils.isBlank(item.url)) {
                try {
                    // skips the prefix and the separator that follows it
                    final String val = item.url.substring(24);
                    final int categoryId = Integer.valueOf(val);
                    CategoryAlbumDialog.showCategoryAlbum(act.getSupportFragmentManager(), categoryId);
                } catch (final Exception e) {
                    AndroidUtils.reportException(e, false);
                }
            }
            return;
        }


        if ("mtrip://expense".equalsIgnoreCase(item.url)) {
            ExpenseListFragment.show2(act.getSupportFragmentManager());
            return;
        }


        if ("mtrip://share_no_social_network".equalsIgnoreCase(item.url)) {
            // true selects the variant without social networks; the plain share address below
            // passes false.
            ShareDialog.show(act.getSupportFragmentManager(), true);
            return;
        }


        if ("mtrip://share".equalsIgnoreCase(item.url)) {
            ShareDialog.show(act.getSupportFragmentManager(), false);
            return;
        }


        if ("mtrip://and_doc".equalsIgnoreCase(item.url)) {
            // The task classifies and downloads the document before choosing a viewer, so the tap
            // returns immediately.
            new DocumentOpenTask(item, act).execute();
            return;
        }


        if ("mtrip://settings".equalsIgnoreCase(item.url)) {
            MoreDialogFragment.showMoreDialog(act.getSupportFragmentManager());
            return;
        }

        if ("mtrip://load_guides".equalsIgnoreCase(item.url)) {
            // If guides are already stored, the loader opens directly; otherwise the task first
            // requires a connection.
            new GuidesAvailableTask(act).execute();
            return;
        }


        if ("mtrip://agency_info".equalsIgnoreCase(item.url)) {
            Navigator.openYourAgency(act);
            return;
        }


        if (item.isTourLeader()) {
            // This branch and the two partner branches below show a waiting dialog only when
            // connected, then open the fetched link in a URL dialog.
            new TourLeaderLinkTask(act).execute();
            return;
        }


        if (item.isSchipholSso()) {
            new PartnerSsoTask(item, act).execute();
            return;
        }


        if ("mtrip://schiphol_sti".equalsIgnoreCase(item.url)) {
            new PartnerStiTask(act).execute();
            return;
        }


        if (item.isExploreMap()) {
            openNearbyContent(act);
            return;
        }

        if(item.isAddVoyageItems()){
            // Adding voyage items requires a connection, whereas the booking-options branch below
            // opens the same dialog without that check.
            if (!act.ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
                return;
            }
            BookingTypeDialog.show(act.getSupportFragmentManager());
            return;
        }

        if(item.isAccountStatus()){
            UiHelper.checkAccountStatus(act);
            return;
        }
        if(item.isBookingOptions()){
            BookingTypeDialog.show(act.getSupportFragmentManager());
            return;
        }

        if ("mtrip://elegantresorts_24help".equalsIgnoreCase(item.url)) {
            ContactHelpFragment.show(act.getSupportFragmentManager());
            return;
        }

        if(item.isConcur()){
            AndroidUtils.launchApp("com.concur.breeze", act, false);
            return;
        }

        // deeplink
        if (item.url.startsWith("mtrip://deeplink")) {
            // Only the ap query parameter is used; a deeplink without it is consumed with no
            // effect.
            final HashMap<String, String> params = AndroidUtils.parseUrlParams(item.url);
            if (!AppUtils.isBlank(params.get("ap"))) {
                Navigator.openApp(params.get("ap"), act);
            }
            return;
        }


        // document list
        if(item.isGuideDocuments()){
            DocumentListDialog.open(act.getSupportFragmentManager());
            return;
        }

        if(item.isYourAgency()){
            Navigator.openYourAgency(act);
            return;
        }

        if(item.isAboutTrip()){
            new AboutTripTask(act).execute();
            return;
        }

        if(!AppUtils.isBlank(item.url) && item.url.startsWith("https://www.autologin.example")){
            // The ---autolog--- marker is replaced by the stored user's address and written back
            // into item.url, so the item keeps the filled-in URL for later taps.
            final String url = item.url.replace("---autolog---",  AppPreferences.getInstance(ctx).loadUser(ctx).getAddress(ctx));
            item.url = url;
            openAutologinPage(act, item);
            return;
        }

        // Any other http or https URL goes through the same placeholder filling; a url matching no
        // branch is ignored.
        if (!AppUtils.isBlank(item.url) && item.url.startsWith("http")) {
            openAutologinPage(act, item);
            return;
        }

    }



    /**
     * Checks location permission first: code 1140 ends the call, code 1149 shows a Cancel/Settings
     * confirm dialog with the permission message, and any other code continues with the last known
     * fix. With no fix yet, location tracking is started and the call ends. If onLocationChosen
     * handles the fix, the call ends there too. Otherwise the fix's coordinates go to
     * downloadTravelContent.
     */
    public static void openNearbyContent(final BaseMtripActivity act) {
        final int checkLocPerm = act.requestLocationPermission(true, 553);
        switch (checkLocPerm) {
            case 1140:
                return;
            case 1149:
                final String msg = act.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, act.getString(R.string.app_icone_name));
                Navigator.showConfirmDialog(act.getSupportFragmentManager(), act.getString(R.string.Cancel), act.getString(R.string.Settings), msg, 1445, null);
                return;
            default:
                final Location loc = LocationProvider.getInstance().getLastLocation();
                if (loc == null) {
                    act.setLocationTracking(R.layout.voyage_menu_item_layout, true);
                    return;
                }
                if(act.onLocationChosen(loc)){
                    return;
                }
                final TripDao dao = TripDao.getInstance(act.getApplicationContext());
                downloadTravelContent(act,dao, loc.getLatitude(), loc.getLongitude());
                return;
        }
    }


    /**
     * Fills the URL placeholders off the main thread with the selected currency name (or an empty
     * string when none is selected) and the main voyage identifier. If that fails, the unfilled
     * item.url is used, so a link still opens.
     */
    private static void openAutologinPage(final BaseMtripActivity act, final VoyageMenuItem item) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(final Object[] params) {
                return buildUrl();
            }
            private String buildUrl() {
                try {
                    String url = item.url;
                    final Currency2 cur = Currency2.getSelected(TripDao.getInstance(act.getApplicationContext()));
                    final String currency = cur != null ? cur.name : "";
                    final String mainId = VoyageQueries.getMainIdentifier(TripDao.getInstance(act.getApplicationContext()));
                    url = TripUtils.buildUrlPlaceholders(act.getApplicationContext(), url,currency, mainId);
                    return url;
                } catch (final Exception e) {
                    AndroidUtils.reportException(e, false);
                    if (item != null) {
                        return item.url;
                    } else {
                        return null;
                    }
                }
            }

            @Override
            protected void onPostExecute(Object obj) {
                String url = (String) obj;
                super.onPostExecute(url);
                if (act == null) {
                    return;
                }
                final boolean finishing = act.isFinishing();
                if (finishing) {
                    return;
                }
                // finishing is always false at this point.
                Navigator.showUrlDialog(act.getSupportFragmentManager(), "", url, finishing);
            }
        }.execute();
    }


    /**
     * Resolves a street address for the coordinates in the background and returns it with a fixed
     * -1 tour value; a failure is reported and ends the flow with no message. On the main thread,
     * a null address starts the sync service and tells the user content is still downloading. A
     * blank address says the destination is not reached yet. Any other address loads tour data
     * with -1.
     */
    public static void downloadTravelContent(final BaseMtripActivity act, final TripDao dao, final double lat, final double lng) {
        new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected Object[] doInBackground(final Void... params) {
                try {
                    final String addr = AccommodationDialog.resolveAddress(act.getApplicationContext(), lat, lng);
                    SettingsManager.isDevBuild();
                    return new Object[] {addr, -1};
                } catch (final Exception e) {
                    AndroidUtils.reportException(e, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object[] response) {
                super.onPostExecute(response);
                if (act == null || act.isFinishing()) {
                    return;
                }
                if (response == null) {
                    return;
                }
                if (response[0] != null) {
                    final String address = response[0].toString();
                    if (AppUtils.isBlank(address)) {
                        Navigator.showOkMessageDialog(act, act.getString(R.string.It_appears_that_you_have_not_arrived_at_your_destination_yet___This_feature_will_be_enabled_once_you_reach_your_destination__));
                    } else {
                        // response[1] is the boxed -1, so the toString round trip gives -1.
                        MapActions.loadTourData(act, address, Integer.valueOf(response[1].toString()));
                    }
                } else {
                    VoyageImporter.startSyncService(act, false);
                    Navigator.showOkMessageDialog(act, act.getString(R.string.Please_wait_while_the_app_downloads_the_travel_content_for_100_POURCENT__offline_access__));
                }
            }
        }.execute();
    }

}
