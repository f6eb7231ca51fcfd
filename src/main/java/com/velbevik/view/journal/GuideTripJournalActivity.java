/*
 * Runs the trip journal screen, which shows entries either as a paged list or as a map. The choice
 * is held in an IS_MAP_MODE preference suffixed with this class name, and the two views are tagged
 * fragments that are hidden and shown rather than replaced. Positions chosen in the date fragment
 * reach the active view through updateFragmentSelection. addToJournal stores a new entry's date
 * under KY_T_J_D so that refreshJournal can reload the date fragment at that date and reload the
 * list. Gallery, camera and entry-editor results arrive in onActivityResult, which starts the
 * import tasks or refreshes directly. Facebook sharing of a visited place depends on a pending POI
 * id kept in preferences, which initServices, shareItem and logShareEvent read and clear.
 */
package com.velbevik.view.journal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.aruba.guide.R;
import com.facebook.FacebookException;
import com.velbevik.Navigator;
import com.velbevik.compass.facebook.FacebookCallback2;
import com.velbevik.dao.TripDao;
import com.velbevik.model.GuideQueries;
import com.velbevik.model.MapMarker;
import com.velbevik.model.PointOfInterest;
import com.velbevik.share.ShareHelper;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.BaseFacebookActivity;
import com.velbevik.view.browse.GuideBrowserCheckInListActivity;
import com.velbevik.view.component.calendar.JournalDateFragment;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;
import com.velbevik.view.fragment.trip2.ShareJournalLinkDialog;
import com.velbevik.view.fragment.trip2.SubjectListDialog;
import com.velbevik.view.fragment.journal.JournalImages;
import com.velbevik.view.fragment.journal.JournalPagerFragment;
import com.velbevik.view.fragment.journal.JournalSettingsDialog;
import com.velbevik.view.fragment.journal.NoteEditDialog;
import com.velbevik.view.fragment.journal.PublishDialog;
import com.velbevik.view.fragment.journal.PublishJournalFragment;
import com.velbevik.view.fragment.login.LoginSelectionDialog;
import com.velbevik.view.fragment.login.LoginSelectionFragment;
import com.velbevik.view.fragment.map.display.JournalMapFragment;
import com.velbevik.view.menu.DateMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class GuideTripJournalActivity extends BaseFacebookActivity implements DateMenu.DateChangeListener,
                                                                SubjectListDialog.SubjectSelectionListener,
                                                                AlertDialogFragment.AlertDialogListener,
                                                                PublishDialog.PublishListener,
                                                                NoteEditDialog.NoteSavedListener,
                                                                JournalImages.JournalPhotoHost,
                                                                JournalSettingsDialog.JournalDeleteListener,
                                                                LoginSelectionFragment.LoginResultListener {

    /**
     * Holds the POI id copied from the pending-share preference. Values of zero or below mean
     * nothing is pending, and every reader returns early on them.
     */
    private int selectedPoiId;
    /**
     * Package-visible so that onMapToggled can read the current position. Set in initServices and
     * nulled in onDestroy.
     */
    JournalDateFragment dateFragment;
    private TextView publishTripTV;
    private View shareJournalBtn;

    @Override
    public final void onDaySelected(int index) {
        updateFragmentSelection(index);
    }

    @Override
    public final void onNextDay(int weekIndex) {
        updateFragmentSelection(weekIndex);
    }

    @Override
    public final void onPreviousDay(int monthIndex) {
        updateFragmentSelection(monthIndex);
    }

    /**
     * For the map view, passes the Date at this position to the map fragment. For the list view,
     * turns the pager to this page index. Returns silently if the matching fragment has not been
     * added yet, for example before switchView runs in the status task of initServices.
     */
    final void updateFragmentSelection(int position) {

        // This is the same key that onMapToggled writes and initServices reads to restore the
        // toggle.
        if (preferences.getBoolean("IS_MAP_MODE" + GuideTripJournalActivity.class.getName(), false)) {
            Fragment mapFragment = getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
            if (mapFragment == null) {
                return;
            }
            getApplicationContext();
            JournalMapFragment mapFragment1 = (JournalMapFragment) mapFragment;
            mapFragment1.showDate(dateFragment.getDateAt(position));
        } else {
            JournalPagerFragment journalPagerFragment = (JournalPagerFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_LIST");
            if (journalPagerFragment == null) {
                return;
            }
            journalPagerFragment.showPage2(position);
        }
    }

    /**
     * Clears the saved tab and map-mode keys and leaves edit mode before opening the journal menu,
     * so the next visit starts in list mode, the preference default.
     */
    public void onSessionReset() {
        preferences.removeKeys(new String[]{"SELECTED_TAB_INDEX" + getClass().getName(),
                "IS_MAP_MODE" + GuideTripJournalActivity.class.getName()
        });
        preferences.putBoolean("is_edit_mode", false);
        Navigator.showJournalMenu(this);
    }

    @Override
    public void handleBackPressed() {
        // Does the same reset as onSessionReset, but returns to the journal home instead of the
        // menu.
        preferences.removeKeys("SELECTED_TAB_INDEX" + getClass().getName(), "IS_MAP_MODE" + GuideTripJournalActivity.class.getName());
        preferences.putBoolean("is_edit_mode", false);
        Navigator.openJournalHome(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        publishTripTV = null;
        dateFragment = null;
        shareJournalBtn = null;
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent returnIntent) {
        // Non-OK results and request code 44 skip this block but still update the publish label
        // and reach the superclass.
        if (resultCode == Activity.RESULT_OK && reqCode != 44) {
            switch (reqCode) {
                case 81:
                    // The picked image's URI comes from the result data. The import runs
                    // asynchronously and refreshes the journal itself when it finishes.
                    Uri selectedImageUri2 = returnIntent.getData();
                    new GalleryPhotoImportTask(this, selectedImageUri2).execute();
                    break;
                case 84:
                    // The camera result is not read here. Instead, the file path saved under
                    // C_IMAGE_FILE_NAME_ is turned into a file-provider URI for the import.
                    Uri imageCacheName = AndroidUtils.getFileProviderUri(getApplicationContext(), new File(preferences.getString("C_IMAGE_FILE_NAME_")));
                    new CameraPhotoImportTask(this, imageCacheName).execute();
                    break;
                case 249:
                    if (returnIntent != null) {
                        // A missing date extra gives -1, which is still stored as the journal
                        // date.
                        long newDate = returnIntent.getLongExtra("date", -1L);
                        addToJournal(newDate);
                        if ("send_by_fbk".equalsIgnoreCase(returnIntent.getAction())) {
                            // The default here is resultCode, which equals RESULT_OK (-1) in this
                            // branch. A missing extra therefore gives -1 and returns at once,
                            // skipping refreshJournal, the label update and the superclass call.
                            selectedPoiId = returnIntent.getIntExtra("ID_POI_KEY", resultCode);
                            if (selectedPoiId <= 0) {
                                return;
                            }
                            // Kept as the pending share, to be picked up later by initServices or
                            // shareItem.
                            preferences.setShouldShareOnFb(selectedPoiId);
                        }
                    }
                    refreshJournal();
                    break;
                default: {
                    // Any other OK result reloads the date fragment at its current date.
                    if (dateFragment != null) {
                        dateFragment.reloadForDate(dateFragment.getCurrentDate());
                    }
                }
            }
        }
        updatePublishLabel();
        super.onActivityResult(reqCode, resultCode, returnIntent);
    }


    @Override
    protected final void initServices(Bundle savedInstanceState) {
        super.initServices(savedInstanceState);

        setContentView(R.layout.guide_trip_journal_activity);
        dateFragment = (JournalDateFragment) getSupportFragmentManager().findFragmentById(R.id.journalDateFragment);
        publishTripTV = findViewById(R.id.publishTripTV);
        final View publishTripBtn = findViewById(R.id.publishTripBtn);
        publishTripBtn.setOnClickListener(new PublishClickListener(this));

        findViewById(R.id.settingsIV).setOnClickListener(new SettingsClickListener(this));
        final ToggleButton mapToggle = findViewById(R.id.mapBtn);
        mapToggle.setOnClickListener(new MapToggleListener(this, mapToggle));

        // Without a camera, the take-picture button is removed from the layout rather than
        // disabled.
        if (!AndroidUtils.hasCamera(getApplicationContext())) {
            findViewById(R.id.takePictureBtn).setVisibility(View.GONE);
        } else {
            findViewById(R.id.takePictureBtn).setOnClickListener(new TakePictureListener(this));
        }
        findViewById(R.id.addNewEntryBtn).setOnClickListener(new AddEntryListener(this));
        shareJournalBtn = findViewById(R.id.shareJournalBtn);
        shareJournalBtn.setOnClickListener(new ShareClickListener(this));
        new AsyncTask<Void, Void, Boolean[]>() {
            @Override
            protected Boolean[] doInBackground(Void[] voids) {
                return loadStatus();
            }

            @Override
            protected void onPostExecute(Boolean[] arr) {
                super.onPostExecute(arr);
                boolean finishing = isFinishing();
                if (!finishing) {
                    // A null array means the load threw or the activity was finishing. Either
                    // case, or a false first flag, sends the user back to the journal menu.
                    if (arr == null || !arr[0]) {
                        onSessionReset();
                        return;
                    }
                    // The third flag sets both whether the share button is visible and whether the
                    // label reads Sync or Publish.
                    shareJournalBtn.setVisibility(arr[2] ? View.VISIBLE : View.GONE);
                    publishTripBtn.setVisibility(View.GONE);
                    switchView(mapToggle.isChecked());
                    publishTripTV.setText(arr[2] ? R.string.Sync : R.string.Publish);
                    // A share queued earlier, for example by onActivityResult, is cleared here and
                    // started as share action 310 with the stored id.
                    int selectedPoi = preferences.getShouldShareOnFb();
                    if (selectedPoi > 0) {
                        selectedPoiId = selectedPoi;
                        preferences.clearShouldShareOnFb();
                        requestFacebookShare(310);
                    }
                }
            }


            private Boolean[] loadStatus() {
                try {
                    if (!isFinishing()) {
                        return getTripDao().getFirstEntryFlags();
                    }
                } catch (Exception ignore) {
                }
                return null;
            }
        }.execute();

        // Runs before the background task can post its result, so switchView in onPostExecute sees
        // the restored toggle state.
        mapToggle.setChecked(preferences.getBoolean("IS_MAP_MODE" + GuideTripJournalActivity.class.getName(), false));
    }

    @Override
    protected final void shareItem(int shareAction) {
        // Three action codes are passed to the base class, and 3041 shares a stored picture path.
        // All other codes need a pending POI id, which is cleared before use, so each queued share
        // is tried once.
        try {
            switch (shareAction) {
                case 311:
                case 303:
                case 315:
                    super.shareItem(shareAction);
                    return;
            }
            TripDao tripManager = TripDao.getInstance(getApplicationContext());
            if (shareAction == 3041) {
                // The path is cleared before sharing, so the picture is not shared again even if
                // this attempt fails.
                String photoPath = preferences.getFbSharePicName();
                if (AppUtils.isBlank(photoPath)) {
                    return;
                }
                preferences.clearFbSharePicName();
                ArrayList<String> selectedImages = new ArrayList<>();
                selectedImages.add(photoPath);

                // A logged-in user gets a feed post built from the picture. Otherwise the image
                // goes to the generic share helper.
                if (com.velbevik.view.fragment.FacebookShareFragment.isLoggedIn()) {
                    Bundle pictureBundle = getDatabase().createPictureBundle(photoPath, getApplicationContext());
                    publishFeed(pictureBundle, shareAction);
                    return;
                }
                ShareHelper.shareImages(this, selectedImages);
                return;
            }
            selectedPoiId = preferences.getShouldShareOnFb();
            if (selectedPoiId <= 0) {
                return;
            }
            preferences.clearShouldShareOnFb();
            // If the place was already shared, a notice is shown instead of posting again.
            boolean isShared2 = getTripDao().isSharedOnFacebook(PointOfInterest.getZidMtrip(selectedPoiId, tripManager));
            if (isShared2) {
                TripUtils.showNoticeResource(this, R.string.Published_on_Facebook);
                return;
            }
            final PointOfInterest poi = PointOfInterest.loadById(selectedPoiId, tripManager);
            if (poi == null) {
                return;
            }
            switch (shareAction) {
                case 310: {
                    String guideName = GuideQueries.getSelectedName(true, tripManager);
                    final MapMarker marker = getTripDao().getEntryByPoi(poi.mtripId);
                    Bundle bundle = new Bundle();
                    TripDao.getInstance(getApplicationContext());
                    bundle.putString("link", TripUtils.ensureHttps(""));
                    bundle.putString("caption", TripUtils.removeScheme(""));
                    // The entry's label becomes the post description when it is not blank;
                    // otherwise the value from getEmptyString is used.
                    if (!AppUtils.isBlank(marker.label)) {
                        bundle.putString("description", AppUtils.emptyIfNull(marker.label));
                    } else {
                        bundle.putString("description", TripUtils.getEmptyString());
                    }
                    bundle.putString("message", getString(R.string.Check_out_the_place_I_have_visited_during_my_trip));
                    bundle.putString("picture", "https://www.guide.example/redirect_to_poi_picture/" + marker.rank);
                    bundle.putString("name", marker.subtitle + " - " + guideName);
                    publishFeed(bundle, shareAction);
                    return;
                }
                case 314: {
                    final Context applicationContext = getApplicationContext();
                    final MapMarker marker = getTripDao().getEntryByPoi(poi.mtripId);
                    final String language = AppPreferences.getCurrentLocale(applicationContext).getLanguage();
                    // The link is built from the entry's rank, the language of the current locale
                    // and the selected SKU. On success, the entry is marked as shared, so the
                    // isSharedOnFacebook check above stops a repeat.
                    publishLink(shareAction, marker.subtitle, "https://guide.example/redirect_to_poi/" + marker.rank + '/' + language + '/' + GuideQueries.getSelectedSku(tripManager), PointOfInterest.findPictureFileName(tripManager, marker.rank), marker.label, new FacebookCallback2() {
                        @Override
                        public final void onSuccess(Object result) {
                            if (marker != null && !isFinishing()) {
                                TripUtils.showNoticeResource(GuideTripJournalActivity.this, R.string.Published_on_Facebook);
                                getTripDao().markSharedOnFacebook(marker.rank);
                            }
                        }

                        @Override
                        public final void onCancel() {
                        }

                        @Override
                        public final void onError(FacebookException error) {
                        }
                    });
                    return;
                }
                case 304: {
                    showProgress(95);
                    Bundle bundle = new Bundle();
                    TripDao.getInstance(getApplicationContext());
                    bundle.putString("link", TripUtils.ensureHttps(""));
                    bundle.putString("caption", TripUtils.removeScheme(""));
                    // Unlike action 310, the picture link here uses the POI's mtripId rather than
                    // the entry's rank.
                    bundle.putString("picture", "https://www.guide.example/redirect_to_poi_picture/" + poi.mtripId);
                    bundle.putString("name", PointOfInterest.loadName2(poi.mtripId, tripManager) + " - " + GuideQueries.getSelectedName(true, tripManager));
                    publishFeed(bundle, shareAction);
                    return;
                }
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }

    @Override
    protected final void logShareEvent(int shareAction) {
        switch (shareAction) {
            case 311:
            case 303:
            case 315:
                super.logShareEvent(shareAction);
                return;
        }
        try {
            TripDao tripManager = TripDao.getInstance(getApplicationContext());
            switch (shareAction) {
                case 304: {
                    Bundle bundle = new Bundle();
                    String photoPath = preferences.getFbSharePicName();
                    preferences.clearFbSharePicName();
                    bundle.putString("picture_local", photoPath);
                    bundle.putString("is_journal_entry", "true");
                    // The key is picture_ followed by the stored path, so each picture has its own
                    // saved post.
                    tripManager.savePost("picture_" + photoPath, bundle);
                    break;
                }
                case 310:
                case 314: {

                    selectedPoiId = preferences.getShouldShareOnFb();
                    if (selectedPoiId <= 0) {
                        // Returns before the Wi-Fi notice when nothing is pending or the place was
                        // already shared.
                        return;
                    }
                    preferences.clearShouldShareOnFb();
                    boolean isShared = getTripDao().isSharedOnFacebook(PointOfInterest.getZidMtrip(selectedPoiId, tripManager));
                    if (isShared) {
                        TripUtils.showNoticeResource(GuideTripJournalActivity.this, R.string.Published_on_Facebook);
                        return;
                    }
                    PointOfInterest poi = PointOfInterest.loadById(selectedPoiId, tripManager);
                    if (poi == null) {
                        return;
                    }
                    String guideName = GuideQueries.getSelectedName(true, tripManager);
                    final MapMarker marker = getTripDao().getEntryByPoi(poi.mtripId);
                    Bundle bundle = new Bundle();
                    TripDao.getInstance(getApplicationContext());
                    bundle.putString("link", TripUtils.ensureHttps(""));
                    bundle.putString("caption", TripUtils.removeScheme(""));
                    if (!AppUtils.isBlank(marker.label)) {
                        bundle.putString("description", AppUtils.emptyIfNull(marker.label));
                    } else {
                        bundle.putString("description", TripUtils.getEmptyString());
                    }
                    bundle.putString("message", getString(R.string.Check_out_the_place_I_have_visited_during_my_trip));
                    bundle.putString("picture", "https://www.guide.example/redirect_to_poi_picture/" + marker.rank);
                    bundle.putString("name", marker.subtitle + " - " + guideName);
                    // The key is check_in_ followed by the entry's kind.
                    tripManager.savePost("check_in_" + marker.kind, bundle);
                    break;
                }
            }
            // Also reached for action codes other than 304, 310 and 314, which save nothing but
            // still show this notice.
            TripUtils.showNoticeResource(GuideTripJournalActivity.this, R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }

    /**
     * Reuses the tagged fragment when it exists, so its state survives toggling. A new fragment is
     * created only the first time each view is shown.
     */
    public final void switchView(boolean map) {
        if (map) {
            getApplicationContext();
            Fragment f = getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
            swapFragment(f != null ? f : new JournalMapFragment(), "CURRENT_FRAGMENT_MAP", map);
            return;
        }
        JournalPagerFragment f = (JournalPagerFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_LIST");
        swapFragment(f != null ? f : new JournalPagerFragment(), "CURRENT_FRAGMENT_LIST", map);
    }

    @SuppressWarnings("deprecation")
    private void swapFragment(Fragment fragment, String tag, boolean map) {
        // The other view's fragment is hidden, not removed, so switching back only has to show it
        // again.
        Fragment hide = map
                ? getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_LIST")
                : getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (hide != null && !hide.isHidden()) fragmentTransaction.hide(hide);
        if (!fragment.isAdded()) {
            fragmentTransaction.add(R.id.fragment_container, fragment, tag);
        } else {
            fragmentTransaction.show(fragment);
        }
        fragmentTransaction.commit();
        // Runs the commit at once, so that the next findFragmentByTag call, as in
        // updateFragmentSelection right after onMapToggled, finds the fragment.
        getSupportFragmentManager().executePendingTransactions();
    }


    /**
     * Only records the date and shows the notice. The screen moves to that date when
     * refreshJournal runs afterwards.
     */
    void addToJournal(long entryDate) {
        AppPreferences.getInstance(getApplicationContext()).putLong("KY_T_J_D", entryDate);
        TripUtils.showNoticeResource(this, R.string.Added_to_your_Journal);
    }


    final void refreshJournal() {
        if (isFinishing()) {
            return;
        }
        if (dateFragment != null) {
            // Reloads the date fragment at the date last stored by addToJournal.
            dateFragment.reloadForDate(new Date(preferences.getLongPref("KY_T_J_D")));
        }
        JournalPagerFragment journalPagerFragment = (JournalPagerFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_LIST");
        if (journalPagerFragment != null) {
            journalPagerFragment.loadDates();
        }
    }


    @Override
    public final void onJournalChanged() {
        refreshJournal();
    }

    @Override
    public final void updatePublishLabel() {
        if (publishTripTV != null) {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    return loadTitle();
                }

                @Override
                protected void onPostExecute(Object object) {
                    String syncTitle = (String) object;
                    super.onPostExecute(syncTitle);
                    // A blank title, or a finished activity, leaves the label unchanged.
                    if (!isFinishing() && !AppUtils.isBlank(syncTitle)) {
                        if (publishTripTV != null) {
                            publishTripTV.setText(syncTitle);
                        }
                    }
                }

                private String loadTitle() {
                    try {
                        return GuideTripJournalActivity.this.getString(getTripDao().hasMainJournalShared() ? R.string.Sync : R.string.Publish);
                    } catch (Exception e) {
                        AndroidUtils.reportException(e, false);
                        return null;
                    }
                }
            }.execute();
        }
    }

    @Override
    public final void onDateUpdate(int idx) {
        if (dateFragment != null) {
            // Moves the date fragment's selection to the given position.
            dateFragment.selectPosition(idx);
        }
    }


    @Override
    public final void onLoginResult(int resultCode, int funcCode) {
        // Code 53 is the one onPublishClicked passes to the login picker, so a login that started
        // from publishing goes on to the publish screen.
        if (funcCode == 53 && AppPreferences.hasUserCredentials(getApplicationContext())) {
            PublishJournalFragment.showPublishJournal(getSupportFragmentManager());
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only a granted request with code 12 opens the map. Other granted codes return without
        // reaching the superclass, and denied or empty results go to the superclass.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode != 12) {
                return;
            }
            Navigator.openMap(this);
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public final void onSubjectSelected(int subjectId) {
        if (isFinishing()) {
            return;
        }
        AppSettings.getInstance(getApplicationContext());
        // Stores the subject under a key built from the check-in list class name and the
        // lower-case app name, then opens that list.
        preferences.putInt("KY_CURRENT_SUBJECT_" + GuideBrowserCheckInListActivity.class.getName() + "_" + AppSettings.getAppNameLower(), subjectId);
        Navigator.openCheckInList(this);
    }


    protected final void onSaveStateSkipped() {
    }

    public final boolean isSupportedMode() {
        return true;
    }

    public final void onRestoreSkipped() {
    }


    @Override
    public void onDialogAction(int action, int dialogId) {
        // Only action 1044 is handled. The three dialog ids open the subject list, the note editor
        // or the gallery picker, and any other id is ignored.
        if (action == 1044) {
            switch (dialogId) {
                case 12111111:
                    SubjectListDialog.open(getSupportFragmentManager());
                    break;
                case 12111112:
                    NoteEditDialog.showNoteEditor(getSupportFragmentManager());
                    return;
                case 12111113:
                    Navigator.pickImageFromGallery(this);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onNoteSaved(int selectedDay, long selectedDate) {
        // A saved note moves the journal to the note's date, the same way an import does.
        addToJournal(selectedDate);
        refreshJournal();
    }

    @Override
    public void onJournalDeleted() {
        // After the journal is deleted, the user is sent back to the journal home.
        Navigator.openJournalHome(this);
    }

    @Override
    public final void onPublished() {
        // After publishing, the dialog for sharing the journal link is opened.
        ShareJournalLinkDialog.open(getSupportFragmentManager());
    }

    // Actions run by the click listeners of the journal buttons.

    static void onPublishClicked(GuideTripJournalActivity activity) {
        // Nothing else happens when ensureConnected returns false. A logged-in user whose main
        // journal is already shared gets the publish dialog, and any other logged-in user gets the
        // publish-journal screen. A user without credentials gets the login picker with code 53,
        // which onLoginResult then handles.
        if (activity.ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
            if (AppPreferences.hasUserCredentials(activity.getApplicationContext())) {
                if (activity.getTripDao().hasMainJournalShared()) {
                    Navigator.showPublishDialog(activity);
                    return;
                }
                PublishJournalFragment.showPublishJournal(activity.getSupportFragmentManager());
                return;
            }
            LoginSelectionDialog.showLoginSelection(activity.getSupportFragmentManager(), 53, 53);
        }
    }

    static void onSettingsClicked(GuideTripJournalActivity activity) {
        JournalSettingsDialog.showSettingsDialog(activity.getSupportFragmentManager());
    }

    static void onMapToggled(GuideTripJournalActivity activity, ToggleButton button) {
        // The new mode is stored first because updateFragmentSelection reads this preference to
        // choose the target view.
        activity.preferences.putBoolean("IS_MAP_MODE" + GuideTripJournalActivity.class.getName(), button.isChecked());
        activity.switchView(button.isChecked());
        // Moves the newly shown view to the position the date fragment has selected, so both views
        // stay on the same day.
        activity.updateFragmentSelection(activity.dateFragment.getPosition());
    }

    static void onTakePictureClicked(GuideTripJournalActivity activity) {
        // The take-picture button opens the map screen through Navigator.
        Navigator.openMap(activity);
    }

    static void onAddEntryClicked(GuideTripJournalActivity activity) {
        // Opens the note editor for a new entry.
        Navigator.openJournalNote(activity, false, -1, false, -1);
    }

    static void onShareClicked(GuideTripJournalActivity activity) {
        ShareJournalLinkDialog.open(activity.getSupportFragmentManager());
    }
}
