/*
 * Shows the pictures of one point of interest full screen, one at a time, from a database cursor
 * chosen by the POI id in the arguments. The inner PhotoNavigator owns that cursor. On each move
 * it loads the image, the "n/total" counter and the caption with its date, and it decides which
 * action buttons are shown. Swipes on the image step through the list, and a single tap hides or
 * shows the bars. The static helpers carry out the toolbar actions. Their confirm dialogs answer
 * through handleDelayedEvent and onDialogAction. Camera and gallery results pass from
 * onActivityResult into a MapImportTask, and any addition or deletion is reported to a
 * PhotoListListener host.
 */
package com.velbevik.view.fragment.poi.photo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.constants.BrowserSection;
import com.velbevik.types.LocationSource;
import com.velbevik.types.RouteType;
import com.velbevik.dao.PhotoDao;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Picture;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.share.ShareHelper;
import com.velbevik.task.MapImportTask;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.album.PhotoOptionsDialog;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ZoomableImageView;
import com.velbevik.view.component.navigation.CursorNavigator;
import com.velbevik.view.fragment.FacebookShareFragment;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;
import com.velbevik.view.fragment.journal2.EditNoteDialog;

import java.io.File;
import java.text.DateFormat;

public class PoiPhotoFragment extends FacebookShareFragment implements
        GestureDetector.OnGestureListener, MapImportTask.MapImportCallback,
        EditNoteDialog.NoteSaveListener, PhotoSourceDialog.PhotoOptionListener, AlertDialogFragment.AlertDialogListener {

    /**
     * Implemented by the hosting activity, or by the fragment two levels up, and called after a
     * picture has been imported or deleted, so the host can refresh its own list.
     */
    public interface PhotoListListener {
        void onPhotoListChanged();
    }

    /**
     * Package-private, so the static helpers below can reach the current picture through it. It
     * stays null until onViewCreated has run.
     */
    PhotoNavigator photoNavigator;
    private DateFormat dateFormat;
    private GestureDetector gestureDetector;
    private View deleteButton;
    private View infoButton;
    private TextView photoCountText;
    private TextView commentText;
    private View locateButton;
    /**
     * Shared with PhotoNavigator.updateCommentText, which hides the caption while the bars are
     * hidden.
     */
    private boolean barsHidden;
    private ZoomableImageView photoImageView;
    private View editCaptionButton;

    @Override
    public final boolean isActive() {
        return isActivityFinishing();
    }

    @Override
    public final void onImportFinished(Integer operation, Integer importResult, String outputFileName) {
        // Result -110 skips the reload and the listener call, but the dialog below is still shown.
        if (importResult.intValue() != -110) {
            Cursor cursor = getPictureCursor();
            // Reopens the cursor so the new picture is included, and positions it on the row of
            // the written file.
            this.photoNavigator.setCursor(cursor, Picture.indexOfFileName(outputFileName, cursor));
            if (getActivity() instanceof PhotoListListener) {
                ((PhotoListListener) getActivity()).onPhotoListChanged();
            } else if (getParentFragment() != null && getParentFragment().getParentFragment() instanceof PhotoListListener) {
                ((PhotoListListener) getParentFragment().getParentFragment()).onPhotoListChanged();
            }
        }
        this.showDialog(93);
    }

    @Override
    public final void onImportStarted(int operation) {
        this.showPage(93);
    }

    protected Cursor getPictureCursor() {
        // Defaults to POI -1 when the arguments have no id.
        return Picture.queryByPoi(getArguments().getInt("ID_POI_KEY", -1), getDatabase());
    }

    @Override
    public final void handleDelayedEvent(int reqCode, String stringResult, Object objectResult) {
        super.handleDelayedEvent(reqCode, stringResult, objectResult);
        if (reqCode == R.string.Are_you_sure_to_delete_this_picture) {
            int currentListPosition = this.photoNavigator.getPosition();
            int listSize = this.photoNavigator.getCount();
            // Keep the selection inside the list once the current picture is gone
            if (currentListPosition == listSize - 1 && listSize > 1) {
                currentListPosition -= 1;
            } else if (currentListPosition >= listSize - 1) {
                currentListPosition = listSize - 1;
            }
            // The file name must be read before the database row is deleted, because it identifies
            // both the row and the file on disk.
            String currentPicture = this.photoNavigator.getCurrent();
            Picture.deleteByFileName(currentPicture, getDatabase());

            PhotoDao.deletePicture(currentPicture, getActivity().getApplicationContext());
            TripUtils.showNoticeResource(getActivity(), R.string.Done);
            if (getActivity() instanceof PhotoListListener) {
                ((PhotoListListener) getActivity()).onPhotoListChanged();
            } else if (getParentFragment() != null && getParentFragment().getParentFragment() instanceof PhotoListListener) {
                ((PhotoListListener) getParentFragment().getParentFragment()).onPhotoListChanged();
            }
            // Deleting the only picture leaves the list empty, so the screen closes instead of
            // being reloaded.
            if (listSize == 1) {
                if (getParentFragment() instanceof DialogFragment) {
                    ((DialogFragment) getParentFragment()).dismiss();
                } else {
                    ((BaseMtripActivity) getActivity()).handleBackPressed();
                }
            } else {
                // A fresh cursor is needed because the old one still contains the deleted row.
                this.photoNavigator.setCursor(getPictureCursor(), currentListPosition);
            }
        }
        if (reqCode == R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map) {
            int position = 0;
            // The maps query is opened only when connected.
            if (showNoConnectionError()) {
                position = 1;
            }
            // Only when showNoConnectionError returned true is position 1, which then indexes the
            // second coordinate. Otherwise the method stops here.
            if (position == 0) {
                return;
            }
            try {
                if (stringResult != null) {
                    String[] coords = stringResult.split(";");
                    // The payload is built as "latitude;longitude" by locateOnMap. For "52.1;4.3"
                    // the query becomes q=52.1,4.3. Commas are turned into dots so that a decimal
                    // comma cannot split the query.
                    if (coords != null && coords.length == 2) {
                        Navigator.openViewIntent(String.format("https://maps.google.com/maps?q=%s,%s", coords[0].replace(',', '.'), coords[position].replace(',', '.')), getActivity());
                        return;
                    }
                }
                // Without a usable payload, the coordinates are read again from the current
                // picture's database record.
                Picture picture = Picture.findByFileName(getDatabase(), this.photoNavigator.getCurrent());
                Navigator.openViewIntent(String.format("https://maps.google.com/maps?q=%s,%s", String.valueOf(picture.getLatitude()).replace(',', '.'), String.valueOf(picture.getLongitude()).replace(',', '.')), getActivity());
            } catch (Exception e) {
                AndroidUtils.reportException(e, false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsLogger.logActivityView("Poi-Photo");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 9090 is the request code passed to requestStoragePermission in onDialogAction. A grant
        // there finishes the share that was waiting for it.
        if (requestCode == 9090) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (this.photoNavigator != null) {
                    ShareHelper.sharePhoto((BaseMtripActivity) getActivity(), this.photoNavigator.getCurrent());
                }
            } else {
                ((BaseMtripActivity) getActivity()).sendSettingsMessageDialogDelay(getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)), 1447);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_poi_photo_activity_new, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context2 = getActivity().getApplicationContext();
        view.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));
        try {
            this.dateFormat = DateFormat.getDateTimeInstance(
                    DateFormat.LONG, DateFormat.SHORT);
        } catch (Exception e3) {
            AndroidUtils.reportException(e3, false);
        }
        // A negative starting selection is clamped to the first picture.
        int currentSelection = getArguments().getInt("current_selection", 0);
        if (currentSelection < 0) {
            currentSelection = 0;
        }
        this.locateButton = view.findViewById(R.id.locateOnMapIV);
        this.editCaptionButton = view.findViewById(R.id.editCaptionIV);
        this.deleteButton = view.findViewById(R.id.deleteIV);
        this.infoButton = view.findViewById(R.id.infoIB);
        infoButton.setOnClickListener(new InfoClickListener(this));
        infoButton.setVisibility(View.GONE);
        this.commentText = (TextView) view.findViewById(R.id.commentTV);
        commentText.setTypeface(FontCache.getOpenSansRegular(context2));
        this.photoImageView = (ZoomableImageView) view.findViewById(R.id.photoImageView);
        this.barsHidden = false;
        this.gestureDetector = new GestureDetector(context2, this);
        view.findViewById(R.id.takePictureBtn).setOnClickListener(new TakePictureClickListener(this));
        this.photoCountText = (TextView) view.findViewById(R.id.titleNumberOfPhotos);
        RelativeLayout prevFrame = (RelativeLayout) view.findViewById(R.id.previousPictureRL);
        RelativeLayout nextFrame = (RelativeLayout) view.findViewById(R.id.nextPictureRL);
        // Building the navigator loads the first picture right away, so the views it writes to
        // (counter, caption, buttons) must already be found above.
        this.photoNavigator = new PhotoNavigator(
                getPictureCursor(), prevFrame, nextFrame, currentSelection, "ZIMAGEFILENAME");
        this.photoImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(final View view, final MotionEvent motionEvent) {
                // The gesture detector's answer decides whether the view keeps getting the rest of
                // the gesture. See onDown.
                return PoiPhotoFragment.this.gestureDetector.onTouchEvent(motionEvent);
            }
        });
        this.locateButton.setOnClickListener(new LocateClickListener(this));
        this.editCaptionButton.setOnClickListener(new EditCaptionClickListener(this));
        this.deleteButton.setOnClickListener(new DeleteClickListener(this));
        view.findViewById(R.id.shareIV).setOnClickListener(new ShareClickListener(this));
    }

    public final String getCurrentPicturePath() {
        // Returns an empty string while the navigator has not been built yet.
        return (this.photoNavigator == null) ? "" : this.photoNavigator
                .getCurrent();
    }

    // Toggles full-screen mode and the top and bottom bars
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        this.barsHidden = !this.barsHidden;
        // Only used in the branch that shows the bars again.
        int visibility = this.barsHidden ? View.GONE : View.VISIBLE;
        View imageBottomBar = getView().findViewById(R.id.bannerDownGuidePhotoLL);
        View imageTopBar = getView().findViewById(R.id.bannerTopGuidePhotoLL);
        View imageBottomBackgroundBar = getView().findViewById(R.id.backgroundBannerTopIV);
        Window w = getActivity().getWindow();
        if (this.barsHidden) {
            // FULLSCREEN and FORCE_NOT_FULLSCREEN are swapped as a pair, so the window never keeps
            // both flags.
            w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            w.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            imageTopBar.setVisibility(View.GONE);
            imageBottomBar.setVisibility(View.GONE);
            imageBottomBackgroundBar.setVisibility(View.GONE);
        } else {
            w.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            imageTopBar.setVisibility(visibility);
            imageBottomBar.setVisibility(visibility);
            imageBottomBackgroundBar.setVisibility(visibility);
        }
        if (this.photoNavigator != null) {
            // Refreshed here because the caption's visibility depends on barsHidden.
            this.photoNavigator.updateCommentText();
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A gesture that travels more than 250 px vertically is not treated as a horizontal swipe.
        if (Math.abs(e1.getY() - e2.getY()) > 250) {
            return false;
        }
        // Right to left swipe
        if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
            if (this.photoNavigator != null) {
                this.photoNavigator.moveNext();
            }
        }
        // Left to right swipe
        else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
            if (this.photoNavigator != null) {
                this.photoNavigator.movePrevious();
            }
        }
        else {
            return false;
        }
        // Every path returns false, whether or not a move happened.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK. Any other result goes straight to the superclass.
        if (-1 == resultCode) {
            switch (requestCode) {
                case 81:
                case 83: {
                    if (data != null) {
                        // Gallery (81) and request 83 results are both imported with operation 83.
                        // After the break, the superclass also receives the result, unlike the
                        // other cases, which return.
                        new MapImportTask(83, this).execute(data.getData(), Integer.valueOf(getArguments().getInt("ID_POI_KEY", resultCode)));
                    }
                    break;
                }
                case 923: {
                    if (data != null) {
                        // Result of the map location picker: the chosen centre becomes the current
                        // picture's coordinates.
                        Bundle locationBundle = data.getBundleExtra("LOCATION_BUNDLE_KEY");
                        if (locationBundle != null) {
                            double latitude = locationBundle.getDouble("center_latitude_key");
                            double longitude = locationBundle.getDouble("center_longitude_key");
                            Picture picture = Picture.findByFileName(getDatabase(), this.photoNavigator.getCurrent());
                            picture.setLatitude(latitude);
                            picture.setLongitude(longitude);
                            Picture.save(picture, false, getDatabase());
                        }
                    }
                    return;
                }
                case 84: {
                    // The camera wrote to the path stored under C_IMAGE_FILE_NAME_ in preferences.
                    // That file is wrapped in a FileProvider URI and imported like a gallery pick.
                    new MapImportTask(83, this).execute(AndroidUtils.getFileProviderUri(getActivity().getApplicationContext(), new File(((BaseMtripActivity) getActivity()).getPreferences().getString("C_IMAGE_FILE_NAME_"))), Integer.valueOf(getArguments().getInt("ID_POI_KEY", resultCode)));
                    return;
                }
                default: {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        if (this.photoNavigator != null) {
            // The navigator holds the cursor, so it is closed before the fragment goes away.
            this.photoNavigator.close();
        }
        this.dateFormat = null;
        this.deleteButton = null;
        this.editCaptionButton = null;
        this.locateButton = null;
        this.infoButton = null;
        super.onDestroy();
    }

    @Override
    protected final void shareFacebookLink(int id) {
        // 304 marks the picture share. The current picture's bitmap is sent, and the superclass is
        // called for every id.
        if (id == 304) {
            String picture = this.photoNavigator.getCurrent();
            sharePhoto(getDataManager().loadBitmap(picture, getActivity().getApplicationContext()), id);
        }
        super.shareFacebookLink(id);
    }

    @Override
    protected final void queueShare(int id) {
        if (id == 304) {
            Bundle args = new Bundle();
            String picturePath = this.photoNavigator.getCurrent();
            args.putString("picture_local", picturePath);
            // The POI id is stored as a string, and the post is saved under a key made from the
            // picture path.
            args.putString("poi_id", "" + getArguments().getInt("ID_POI_KEY", -1));
            getDatabase().savePost("picture_".concat(String.valueOf(picturePath)), args);
        }
        super.queueShare(id);
    }

    @Override
    public final void onDialogAction(int reqCode, int which) {
        // 1046 is the photo options dialog. The which values pick a postcard, a system share, or a
        // Facebook share.
        if (reqCode == 1046) {
            switch (which) {
                case 12111111:
                    Navigator.openPostCard(getArguments().getInt("ID_POI_KEY", -1), getActivity(), this.photoNavigator.getCurrent(), BrowserSection.MORE_PICTURE, getActivity().getIntent());
                    break;
                case 12111112:
                    final int checkResult = requestStoragePermission(9090);
                    // For 1140 nothing happens here. For 1149 the user is pointed to the settings.
                    // Any other result shares at once.
                    if (checkResult != 1140) {
                        if (checkResult == 1149) {
                            Navigator.showConfirmDialog(getChildFragmentManager(), getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)), 1447, null);
                        } else {
                            ShareHelper.sharePhoto((BaseMtripActivity) getActivity(), this.photoNavigator.getCurrent());
                        }
                    }
                    break;
                case 12111113:
                    shareToFacebook(304);
                    break;
            }
        }
    }

    @Override
    public final void saveComment(String photo, String caption, long timeInMilliseconds) {
        TripDao database = getDatabase();
        // The comment dialog returns the file name, the new caption and a time, and all are
        // written back to that picture's row.
        Picture picture = Picture.findByFileName(database, photo);
        picture.setTimeMillis(timeInMilliseconds);
        picture.caption = caption;
        Picture.save(picture, false, database);
        if (this.photoNavigator != null) {
            // The view is refreshed so the edited caption and date show without moving.
            this.photoNavigator.updateCountText();
            this.photoNavigator.updateCommentText();
        }
    }

    @Override
    public final void onOptionSelected(int reqCode) {
        // 0 is the gallery and 1 is the camera. Any other value is ignored.
        if (reqCode == 0) {
            Navigator.pickImageFromGallery(this);
        } else if (reqCode == 1) {
            Navigator.takePicture(this);
        }
    }

    @Override
    public final Context getContext2() {
        return getActivity().getApplicationContext();
    }

    static void closeScreen(PoiPhotoFragment fragment) {
        // When hosted inside a DialogFragment, the dialog is dismissed. Otherwise the activity
        // handles it as a back press.
        if (fragment.getParentFragment() instanceof DialogFragment) {
            ((DialogFragment) fragment.getParentFragment()).dismiss();
            return;
        }
        ((BaseMtripActivity) fragment.getActivity()).handleBackPressed();
    }

    static void showCopyrightInfo(PoiPhotoFragment fragment) {
        Navigator.showOkMessageDialog((BaseMtripActivity) fragment.getActivity(), Picture.getCopyrightInfo(fragment.getDatabase(), fragment.photoNavigator.getCurrent()));
    }

    static void takePicture(PoiPhotoFragment fragment) {
        if (((BaseMtripActivity) fragment.getActivity()).checkStorageAvailable()) {
            // With storage available, a device with a camera offers a choice of source, and a
            // device without one goes straight to the gallery.
            if (AndroidUtils.hasCamera(fragment.getActivity().getApplicationContext())) {
                PhotoSourceDialog.showPhotoSourceDialog(fragment.getChildFragmentManager(), false);
                return;
            }
            Navigator.pickImageFromGallery(fragment);
        }
    }

    static void locateOnMap(PoiPhotoFragment fragment) {
        Picture picture = Picture.findByFileName(fragment.getDatabase(), fragment.photoNavigator.getCurrent());
        if (picture != null) {
            double longitude = picture.getLongitude();
            double latitude = picture.getLatitude();
            BoundingBox mapInfo = BoundingBox.loadSelectedArea(fragment.getDatabase());
            // When the picture lies inside the saved offline map area, its coordinates are stored
            // as the map position and the route dialog opens on it.
            if (mapInfo != null) {
                int inside = mapInfo.containsPoint(new org.mapsforge.geo.GeoCoordinate(latitude, longitude)) ? 1 : 0;
                if (inside != 0) {
                    AppPreferences.setMapLatitude(latitude, inside, fragment.getActivity().getApplicationContext());
                    AppPreferences.setMapLongitude(longitude, inside, fragment.getActivity().getApplicationContext());
                    Navigator.showMapRouteDialog(fragment.getActivity(), picture.poiMtripId, picture.localId, RouteType.LOCATE_POI_PICTURE_EXPLORATION, inside != 0,
                            fragment.photoNavigator.getPosition());
                    return;
                }
            }
            // The picture lies outside the offline map: offer an external maps application
            if (MapUtils.isValidCoordinate(latitude, longitude)) {
                Navigator.showConfirmDialog(fragment.getChildFragmentManager(), fragment.getString(R.string.Cancel), fragment.getString(R.string.OK),
                        fragment.getString(R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map) + "\n"
                        + fragment.getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
                        R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map,
                        latitude + ";" + longitude);
                return;
            }
            // Invalid coordinates fall back to the centre of the selected area, and to the
            // picture's own values if there is no centre. The zoom is one level above the area's
            // maxZoom.
            org.mapsforge.geo.GeoCoordinate center = BoundingBox.selectedCenter(fragment.getDatabase());
            Navigator.locateOnMap(LocationSource.LOCATION_ON_PICTURE, center != null ? center.getLatitude() : latitude,
                    center != null ? center.getLongitude() : longitude, BoundingBox.loadSelectedArea(fragment.getDatabase()).maxZoom + 1, fragment,
                    fragment.photoNavigator.getPosition());
        }
    }

    static void editCaption(PoiPhotoFragment fragment) {
        EditNoteDialog.showEditNote(fragment.getChildFragmentManager(), fragment.photoNavigator.getCurrent());
    }

    static void confirmDelete(PoiPhotoFragment fragment) {
        // The confirmation returns to handleDelayedEvent with this same string resource as its
        // request code.
        Navigator.showConfirmDialog(fragment.getChildFragmentManager(), fragment.getString(R.string.Delete),
                fragment.getString(R.string.Are_you_sure_to_delete_this_picture),
                R.string.Are_you_sure_to_delete_this_picture, fragment.getActivity().getApplicationContext());
    }

    static void sharePicture(PoiPhotoFragment fragment) {
        // The options dialog opens only when the picture file exists. Otherwise a No_Pictures
        // message is shown.
        if (PhotoDao.pictureExists(fragment.photoNavigator.getCurrent(), fragment.getActivity().getApplicationContext())) {
            PhotoOptionsDialog.show(fragment.getChildFragmentManager());
            return;
        }
        Navigator.showOkMessageDialog((BaseMtripActivity) fragment.getActivity(), fragment.getString(R.string.No_Pictures));
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true on the first touch lets the image keep receiving the move and up events
        // that onFling and onSingleTapUp need.
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * A CursorNavigator over the POI's pictures, with ZIMAGEFILENAME as the value column. It keeps
     * the shared image, counter, caption and buttons in step with the cursor row.
     */
    private final class PhotoNavigator extends CursorNavigator {

        public PhotoNavigator(Cursor cursor, View previousButton, View nextButton, int currentPosition, String columnIndex) {
            super(cursor, previousButton, nextButton, currentPosition,
                    columnIndex);
            // Applies the starting position once the superclass has stored it, so the first
            // picture, counter and caption are shown at construction.
            setPosition(this.position);
        }

        private void updateCountText() {
            int totalPictures = this.c.getCount();
            // The position is zero-based, so row 2 of 5 is shown as "3/5". An empty cursor clears
            // the text.
            int currentPosition = this.getPosition() + 1;
            if (totalPictures > 0 && currentPosition <= totalPictures) {
                PoiPhotoFragment.this.photoCountText.setText(String.format("%d/%d", currentPosition, totalPictures));
            } else {
                PoiPhotoFragment.this.photoCountText.setText("");
            }
        }

        private void updateCommentText() {
            Picture picture = Picture.findByFileName(getDatabase(), (String) this.getCurrent());
            boolean hideComments = barsHidden ? true : false;
            // The caption is hidden while the bars are hidden, when the picture has no database
            // record, and for pictures with a positive mtrip id.
            if (hideComments || picture == null || picture.mtripId > 0) {
                PoiPhotoFragment.this.commentText.setVisibility(View.GONE);
            } else {
                String pictureDescription = null;
                String pictureDate = null;
                if (picture != null) {
                    PoiPhotoFragment.this.commentText.setVisibility(hideComments ? View.GONE : View.VISIBLE);
                    boolean hasDescription = (picture.caption != null && picture.caption.length() > 0);
                    if (hasDescription) {
                        pictureDescription = picture.caption;
                    }
                    if (picture.getDate() != null) {
                        pictureDate = AndroidUtils.formatDateWithFormat("EEEE MMM. d H:mm", picture.getDate(), PoiPhotoFragment.this.dateFormat, getActivity().getApplicationContext());
                    }
                }
                // With both parts present, the caption and the date are separated by a blank line.
                // With neither, the text view is hidden.
                if (pictureDescription != null && pictureDate != null) {
                    PoiPhotoFragment.this.commentText.setText(String.format("%s\n\n%s", pictureDescription, pictureDate));
                } else if (pictureDescription != null) {
                    PoiPhotoFragment.this.commentText.setText(pictureDescription);
                } else if (pictureDate != null) {
                    PoiPhotoFragment.this.commentText.setText(pictureDate);
                } else {
                    PoiPhotoFragment.this.commentText.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public final void setCursor(Cursor cursor, int currentPosition) {
            // Null or empty cursors and negative positions are ignored, and the current cursor is
            // kept.
            if (cursor != null && cursor.getCount() != 0 && currentPosition >= 0 && currentPosition <= cursor.getCount()) {
                cursor.moveToPosition(currentPosition);
                // ZIDMTRIP decides which buttons loadPicture shows for this row.
                loadPicture(cursor.getString(cursor.getColumnIndex(this.columnValue)), cursor.getInt(cursor.getColumnIndex("ZIDMTRIP")));
                super.setCursor(cursor, currentPosition);
                this.updateCountText();
                this.updateCommentText();
            }
        }

        private void loadPicture(String photoPath, int mtripId) {
            ImageLoader.load(photoImageView, photoPath, mtripId);
            // The locate button is hidden on every picture load.
            if (locateButton != null) {
                locateButton.setVisibility(View.GONE);
            }
            try {
                infoButton.setVisibility(AppUtils.isBlank(Picture.getCopyrightInfo(getDatabase(), photoPath )) ? View.GONE : View.VISIBLE);
                // Only pictures taken by the user can be deleted or captioned
                if (mtripId <= 0) {
                    deleteButton.setVisibility(View.VISIBLE);
                    editCaptionButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                    editCaptionButton.setVisibility(View.GONE);
                }
            } catch (Exception e1) {
                if (infoButton != null) {
                    infoButton.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public final void setPosition(int index) {
            // On an empty cursor nothing changes. This path loads through ImageLoader.load
            // and leaves the button visibility untouched.
            if (this.c != null && this.c.getCount() != 0) {
                this.c.moveToPosition(index);
                String picturePath = this.c.getString(this.c.getColumnIndex(this.columnValue));
                ImageLoader.load(picturePath, photoImageView, false);
                this.updateCountText();
                this.updateCommentText();
                super.setPosition(index);
            }
        }

        @Override
        public final void onMovedPrevious() {
            this.loadCurrentPicture();
            this.updateCountText();
            this.updateCommentText();
        }

        private void loadCurrentPicture() {
            String picturePath = (String) this.getCurrent();
            // The mtrip id comes from the cursor row the move left the cursor on, and is -1 when
            // there is no cursor.
            int mtripId = this.c == null ? -1 : this.c.getInt(this.c.getColumnIndex("ZIDMTRIP"));
            loadPicture(picturePath, mtripId);
        }

        @Override
        public final void onMovedNext() {
            this.loadCurrentPicture();
            this.updateCountText();
            this.updateCommentText();
        }

        @Override
        public final void setNextEnabled(View parentView, boolean value) {
            // When the frame holds the arrow text, the text is tinted primary when enabled and
            // grey when disabled. The frame itself is always enabled or disabled to match.
            if (parentView instanceof ViewGroup) {
                TextView nextText = (TextView) parentView.findViewById(R.id.nextPictureIV);
                if (value) {
                    nextText.setTextColor(this.primaryTextColor);
                } else {
                    nextText.setTextColor(this.greyTextColor);
                }
            }
            parentView.setEnabled(value);
        }

        @Override
        public final void setPreviousEnabled(View parentView, boolean value) {
            // Mirrors setNextEnabled for the previous-picture frame.
            if (parentView instanceof ViewGroup) {
                TextView previousText = (TextView) parentView.findViewById(R.id.previousPictureIV);
                if (value) {
                    previousText.setTextColor(this.primaryTextColor);
                } else {
                    previousText.setTextColor(this.greyTextColor);
                }
            }
            parentView.setEnabled(value);
        }

    }


}
