/*
 * Shows one picture at a time from a cursor supplied by a subclass, in full screen, with a
 * counter, a caption and toolbar actions. onActivityCreated builds the PictureBrowser over that
 * cursor and gives it the previous and next views, which it enables through setNextEnabled and
 * setPreviousEnabled. Swipes reach it through PictureTouchListener and the GestureDetector, and
 * every move reloads the photo, counter and caption. The small listener classes read the current
 * file name from the pager and open dialogs, whose answers come back here through onDialogAction,
 * handleDelayedEvent, saveComment or onActivityResult. Subclasses own the storage and the cursor
 * through the abstract hooks, and the pager exists only between onActivityCreated and onDestroy.
 */
package com.velbevik.view.fragment.journal2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.constants.BrowserSection;
import com.velbevik.dao.BitmapLoader;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.PhotoDao;
import com.velbevik.model.Picture;
import com.velbevik.task.MapImportTask;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ZoomableImageView;
import com.velbevik.view.component.navigation.CursorNavigator;
import com.velbevik.view.fragment.FacebookShareFragment;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.journal.JournalEntryListFragment;
import com.velbevik.view.fragment.journal.JournalImages;
import com.velbevik.view.journal.GuideTripJournalAlbumActivity;
import com.velbevik.view.journal.GuideTripJournalEditNoteAlbumActivity;

import java.io.File;

public abstract class FullScreenPictureFragment extends FacebookShareFragment
        implements GestureDetector.OnGestureListener, MapImportTask.MapImportCallback, EditNoteDialog.NoteSaveListener, BaseDialogFragment.LocationListener, AlertDialogFragment.AlertDialogListener {

    /**
     * True while a single tap has hidden the top and bottom bars; updateCommentView also keeps the
     * caption hidden while it is set.
     */
    private boolean barsHidden;
    /**
     * Start index into the picture cursor, taken from the "current_selection" argument, with
     * negative values clamped to 0.
     */
    protected int position;

    private ZoomableImageView photoView;

    private TextView commentView;
    private TextView countView;
    /**
     * Created in onActivityCreated, then closed and nulled in onDestroy, so the listeners that
     * read it only work between those two calls.
     */
    PictureBrowser pager;

    /**
     * Turns touches on the photo, forwarded by PictureTouchListener, into onSingleTapUp and
     * onFling calls.
     */
    GestureDetector gestureDetector;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 9090 is handled here; other codes go to the superclass. A grant starts
        // sharing the current picture, and anything else, including an empty result array, asks
        // the user to enable storage in settings.
        if (requestCode == 9090)
        {
            if (grantResults != null &&  grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                if(pager!=null)
                {
                    String fileName = pager.getCurrent();

                    new ShareTask().execute(fileName);

                }
            }else
            {
                BaseMtripActivity activity = (BaseMtripActivity) getActivity();



                activity.sendSettingsMessageDialogDelay(getString(R.string.Cancel),
                                        getString(R.string.Settings),
                                        getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)),
                                        1447);
            }
        }
        else{
            super.onRequestPermissionsResult(  requestCode, permissions, grantResults);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return  inflater.inflate(R.layout.more_album_picture_full_sreen_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        final Context appContext = getActivity().getApplicationContext();

        commentView = (TextView) view.findViewById(R.id.commentTV);
        commentView.setTypeface(FontCache.getOpenSansRegular(appContext));

        photoView = (ZoomableImageView) view.findViewById(R.id.photoImageView);

        //bars are visible at start
        barsHidden = false;
        gestureDetector = new GestureDetector(getActivity().getApplicationContext(), this);

        View takePictureLL = view.findViewById(R.id.takePictureBtn);

        com.velbevik.tools.AndroidUtils.hasCamera(appContext);
        takePictureLL.setVisibility(View.INVISIBLE);
        takePictureLL.setOnClickListener(new TakePictureListener(this));

        countView = (TextView) view.findViewById(R.id.titleNumberOfPhotos);

        //handle touch events so we can swipe between pictures
        photoView.setOnTouchListener(new PictureTouchListener(this));


        // Each toolbar button hands off to a small listener class that holds this fragment. They
        // read pager.getCurrent(), so they depend on onActivityCreated having built the pager.
        final View locateOnMap = view.findViewById(R.id.locateOnMapIV);
        locateOnMap.setVisibility(View.VISIBLE);
        locateOnMap.setOnClickListener(new LocateOnMapListener(this));

        view.findViewById(R.id.editCaptionIV).setOnClickListener(new EditCaptionListener(this));

        view.findViewById(R.id.deleteIV).setOnClickListener(new DeletePictureListener(this));

        view.findViewById(R.id.shareIV).setOnClickListener(new SharePictureListener(this));

    }

    /**
     * Chooses between journal and guide behaviour: it selects the postcard screen in
     * onDialogAction, and it decides whether ShareTask shares the journal thumbnail or the full
     * guide bitmap.
     */
    private boolean isJournalMode() {
        return this instanceof JournalEntryListFragment ||
                (getActivity() instanceof GuideTripJournalAlbumActivity) || (getActivity() instanceof GuideTripJournalEditNoteAlbumActivity) ;
    }

    @Override
    public final void onDialogAction(int idRequest, int idOption) {

        // Only request 1046 is handled. Its three options open a postcard, share to Facebook with
        // task 304, or share through ShareTask, each for the file at the pager's current position.
        switch (idRequest) {
            case 1046:
                switch (idOption) {
                    case 12111111:

                        if (isJournalMode()) {
                            com.velbevik.Navigator.openPostCardJournal(getArguments().getInt("id_poi_key_of_br"), getActivity(), pager.getCurrent(), BrowserSection.MORE_PICTURE);
                        }else
                        {
                            com.velbevik.Navigator.openPostCard(getArguments().getInt("id_poi_key_of_br"), getActivity(),  pager.getCurrent(), BrowserSection.MORE_PICTURE, ((BaseMtripActivity) getActivity()).getIntent());
                        }

                        break;
                    case 12111113:
                        shareToFacebook(304);
                        break;
                    case 12111112:

                        if (pager != null) {

                            String fileName = pager.getCurrent();

                            new ShareTask().execute(fileName);

                        }
                        break;
                }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK results with the three codes below are consumed here; every other result
        // goes to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            // The file path saved in preferences under "C_IMAGE_FILE_NAME_" becomes a content URI
            // that is handed to the subclass as the result.
            if (requestCode == 0x54) {
                Intent result = new Intent();

                File imageFile = new File(((BaseMtripActivity)getActivity()).getPreferences().getString("C_IMAGE_FILE_NAME_"));

                Uri fileProviderUri = com.velbevik.tools.AndroidUtils.getFileProviderUri(getActivity().getApplicationContext(), imageFile);

                result.setData(fileProviderUri);
                this.setResultIntent(result);
                return;
            }

            if (requestCode == 91) {
               shareToFacebook(304);
                return;
            }

            // A location picker result carries a bundle with the chosen centre, which is applied
            // to the picture currently shown. This branch returns even when no data came back, so
            // the superclass never sees this code.
            if (requestCode == 0x39B) {

                if (data != null) {

                    Bundle loc = data.getBundleExtra("LOCATION_BUNDLE_KEY");

                    if (loc != null) {

                        double lat = loc.getDouble("center_latitude_key");
                        double lon = loc.getDouble("center_longitude_key");


                        String fileName = pager.getCurrent();

                        onLocationPicked(lat, lon,fileName);
                    }


                }
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The pager is closed before the references are dropped. Callbacks that check pager for
        // null then do nothing.
        if (pager != null) {
            pager.close();
        }

        countView = null;

        commentView = null;

        photoView = null;
        pager = null;

        gestureDetector = null;
        gestureDetector = null;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Example: a selection of -1 opens the first picture at position 0. The pager reads the
        // "ZIMAGEFILENAME" column, so getCurrent() yields the file name that the rest of the class
        // uses as the key.
        int idAt = getArguments().getInt("current_selection");
        position = idAt;
        if (idAt < 0) {
            position = 0;
        }

        pager = new PictureBrowser(getCursor(), getView().findViewById(R.id.previousPictureRL), getView().findViewById(R.id.nextPictureRL),
                                    position, "ZIMAGEFILENAME");

    }

    /**
     * Builds and launches a send intent for one picture file name off the UI thread. onPreExecute
     * shows page 93, and onPostExecute starts the intent and calls showDialog(93).
     */
    public final class ShareTask extends AsyncTask {


        @Override
        protected final Object doInBackground(Object[] params) {
            return createShareIntent(params);
        }

        @Override
        protected final void onPostExecute(Object intent1) {

            Intent result = (Intent) intent1;

            // If the activity is finishing, nothing is started and no analytics event is sent.
            if (!isActivityFinishing()) {

                BaseMtripActivity activity = (BaseMtripActivity) getActivity();

                activity.sendAnalyticsEvent("Picture", "Share", "Email");
                if (result != null) {
                    // A null intent, from an exception or an empty argument list, is not started,
                    // yet showDialog(93) still runs.
                    startActivity(result);

                }

                showDialog(93);

                super.onPostExecute(result);
            }
        }

        /**
         * The bitmap is written to the MediaStore with the file name as title and the picture's
         * caption as description, and the returned URI becomes EXTRA_STREAM. If no bitmap loads,
         * the intent is still returned, without a stream; any exception is reported and yields
         * null.
         */
        private Intent createShareIntent(Object... object) {

            try {

                if (object != null && object.length > 0) {

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("image/*");

                    final Context context = getActivity().getApplicationContext();
                    final String key = (String) object[0];

                    // Journal pictures are shared from their thumbnail through getJournalDao.
                    // Guide pictures are shared only if PhotoDao finds the file, and then at full
                    // size from getDataManager.
                    if (isJournalMode()) {
                        Bitmap bitmap = getJournalDao().loadThumbnail(key, context);

                        if (bitmap != null) {
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),
                                    bitmap, key, Picture.getCaption(getDatabase(), key))));
                        }
                    } else {

                        if (PhotoDao.pictureExists(key, context)) {

                            final Bitmap loaded = getDataManager().loadBitmap(key, context);

                            if (loaded != null) {
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),
                                        loaded, key,
                                        Picture.getCaption(getDatabase(), key)

                                )));
                            }
                        }
                    }

                    return intent;
                }

            } catch (Exception e) {
                AndroidUtils.reportException(e, false);
            }

            return null;
        }

        @Override
        protected final void onPreExecute() {

            // When the activity is finishing or showNoConnectionError returns false, page 93 is
            // not shown, but the background work still runs.
            if (isActivityFinishing()) {
                return;
            }

            if (!showNoConnectionError()) {
                return;
            }

            showPage(93);
            super.onPreExecute();
        }
    }

    /**
     * Supplies thumbnails for Facebook sharing. PictureBrowser also checks whether it is a
     * JournalDao to tell ImageLoader how to load the photo.
     */
    protected abstract BitmapLoader getDataSource();

    @Override
    protected final void shareFacebookLink(int task) {
        // Task 304 posts the current picture's thumbnail. The superclass is called for every task,
        // including 304.
        if (task == 304) {
            String fileName = pager.getCurrent();

            final Bitmap bitmap = getDataSource().loadThumbnail(fileName, getActivity().getApplicationContext());

            sharePhoto(bitmap, task);
        }

        super.shareFacebookLink(task);
    }

    @Override
    protected final void queueShare(int request) {
        // Request 305 stores a pending post under "postcard_" plus the file name, for example
        // "postcard_a.jpg". The Wi-Fi notice shows for every request.
        if (request == 305) {
            Bundle guideBundle = new Bundle();
            String fileName = pager.getCurrent();
            guideBundle.putString("picture_local", fileName);
            getDatabase().savePost("postcard_" + fileName, guideBundle);
        }

        TripUtils.showNoticeResource(getActivity(), R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true here lets GestureDetector go on to report the tap or fling that ends the
        // same gesture.
        return true;
    }

    //here we hide the top controls (or shows them again)
    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        // Each tap flips the bars. The window switches between FLAG_FULLSCREEN and
        // FLAG_FORCE_NOT_FULLSCREEN, the three banner views are hidden or shown, and the caption
        // follows through updateCommentView.
        barsHidden = !barsHidden;

        final int visibility = barsHidden ? View.GONE : View.VISIBLE;

        View screenSize = getView().findViewById(R.id.bannerDownGuidePhotoLL);
        View titleBar = getView().findViewById(R.id.bannerTopGuidePhotoLL);
        View backgroundBanner = getView().findViewById(R.id.backgroundBannerTopIV);

        final Window window = getActivity().getWindow();

        if (barsHidden) {
            // re-layout content
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            titleBar.setVisibility(View.GONE);
            screenSize.setVisibility(View.GONE);
            backgroundBanner.setVisibility(View.GONE);
        } else {
            // re-layout content
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            titleBar.setVisibility(visibility);
            screenSize.setVisibility(visibility);
            backgroundBanner.setVisibility(visibility);
        }

        if (pager != null) {
            pager.updateCommentView();
        }

        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A horizontal fling longer than 120 px at more than 200 px/s changes the picture, and a
        // vertical drift above 250 px rejects the fling. Example: x going from 500 to 300 at
        // velocityX -800 moves to the next picture, while 300 to 500 moves back. Vertical swipes
        // are detected but do nothing, and every path returns false.
        final float absDiffX = e1.getX() - e2.getX();
        if (Math.abs(e1.getY() - e2.getY()) > 250.0F) {
            return false;
        }

        if (absDiffX > 120.0F && Math.abs(velocityX) > 200.0F) {
            if (pager != null) {
                pager.moveNext();
            }

        } else if ((e2.getX() - e1.getX()) > 120.0F && Math.abs(velocityX) > 200.0F) {

            if (pager != null) {
                pager.movePrevious();
            }
        } else {

            boolean up = e1.getY() - e2.getY() > 120.0F;
            boolean down = (e2.getY() - e1.getY()) > 120.0F;

            if (up) {
                if (Math.abs(velocityX) > 200.0F) {
                    //it was an up swipe
                }
            } else if (down) {

                if (Math.abs(velocityX) > 200.0F) {
                    // it was a down  swipe
                }
            }
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public final void saveComment(String selected, String comment, long selectedTime) {
        // Called with the edited file name, caption and time. The picture is re-read by findPoi,
        // updated and saved by the subclass, then the counter and caption view are refreshed.
        // Nothing happens once the pager is gone.
        if (pager != null) {
            Picture med = findPoi(selected);
            med.setTimeMillis(selectedTime);
            med.caption = comment;
            savePoi(med);

            pager.updateCounter();
            pager.updateCommentView();
        }
    }


    /**
     * Subclass hooks that own the picture storage and the cursor the pager walks, keyed by the
     * file name from pager.getCurrent().
     */
    protected abstract void setResultIntent(Intent result);
    protected abstract void savePoi(Picture med);
    protected abstract void bindComment(String current, TextView commentView);
    protected abstract Cursor getCursor();
    protected abstract Picture getPoi(String fileName);
    protected abstract boolean hasPictures(String current);
    protected abstract Picture findPoi(String selected);
    protected abstract boolean deletePicture(String selected);
    protected abstract org.mapsforge.geo.GeoCoordinate getCurrentLocation();
    protected abstract void onLocationPicked(double lat, double lon, String fileName);
    protected abstract void refreshPoiAt(int position, Picture med);

    @Override
    public final void handleDelayedEvent(int eventCode, String tag, Object data) {

        // Confirmation from DeletePictureListener, whose dialog uses this string id as its event
        // code.
        if (eventCode == R.string.Are_you_sure_to_delete_this_picture) {

            int current = pager.getPosition();

            int len = pager.getCount();

            // The position to show after deletion is worked out before deleting. Example: with 5
            // pictures, deleting index 4 moves to 3, while deleting index 2 stays at 2, where the
            // next picture now sits; a single picture gives 0.
            int nextPos = current;

            if (nextPos == len - 1 && len > 1) {
                nextPos = nextPos - 1;
            } else if (nextPos >= len - 1) {
                nextPos = len - 1;
            }

            // A failed delete shows a message, but the host reload or cursor refresh below still
            // runs.
            boolean result = deletePicture(pager.getCurrent());

            if (!result) {
                ((BaseMtripActivity) getActivity()).showOkDialogSimple(R.string.The_picture_can_t_be_deleted__Please_try_later);
            }

            //let the journal host reload its pictures
            if (getActivity() instanceof JournalImages.JournalPhotoHost) {
                ((JournalImages.JournalPhotoHost) getActivity()).onJournalChanged();
            } else {
                //last picture
                if (len == 1) {

                    // When the deleted picture was the only one, the viewer closes: a hosting
                    // dialog fragment is dismissed, otherwise the activity goes back.
                    if (getParentFragment() instanceof DialogFragment) {
                        ((DialogFragment) getParentFragment()).dismiss();
                    } else {
                        ((BaseMtripActivity) getActivity()).handleBackPressed();
                    }

                } else {
                    //reload another position
                    pager.setCursor(getCursor(), nextPos);

                }

            }

        }

        // Confirmation from LocateOnMapListener for a location outside the map area. Its tag holds
        // "lat;lon" and is opened as a maps query; for example, tag "12.5;-70.0" gives the query
        // 12.5,-70.0.
        if (eventCode == R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map) {

            // Without a connection nothing is opened.
            final boolean connected = showNoConnectionError();

            if (!connected) {
                return;
            }

            try {
                if (tag != null) {

                    String[] split = tag.split(";");

                    if (split != null && split.length == 2) {

                        // Commas are turned into dots so that a decimal written with a comma still
                        // forms a valid query.
                        String latitude = split[0].replace(',', '.');
                        String longitude = split[1].replace(',', '.');

                        String timezone = String.format("https://maps.google.com/maps?q=%s,%s", latitude, longitude);

                        Navigator.openViewIntent(timezone, getActivity());
                        return;
                    }
                }

                //otherwise open the maps with the current location
                org.mapsforge.geo.GeoCoordinate current = getCurrentLocation();

                // A tag that is missing or does not split into exactly two parts falls back to the
                // subclass's current location; a null location opens nothing.
                if (current != null) {

                    String latitude = String.valueOf(current.getLatitude()).replace(',', '.');
                    String longitude = String.valueOf(current.getLongitude()).replace(',', '.');

                    String timezone = String.format("https://maps.google.com/maps?q=%s,%s", latitude, longitude);

                    Navigator.openViewIntent(timezone, getActivity());
                }

            } catch (Exception e) {
                AndroidUtils.reportException(e, false);
            }

        }
    }

    @Override
    public final boolean isActive() {
        return isActivityFinishing();
    }

    @Override
    public final void onImportFinished(Integer integer, Integer reason, String outputFile) {
        // Any reason other than -110 reloads the cursor and jumps to the imported file. If the
        // index found is negative, setCursor leaves the pager as it was.
        if (reason != -110) {

            final Cursor cursor = getCursor();

            int idx = Picture.indexOfFileName(outputFile, cursor);

            pager.setCursor(cursor, idx);
        }
    }

    @Override
    public final void onImportStarted(int fileID) {
        showPage(93);
    }

    @Override
    public final void handleEvent(int eventCode, String requestTag, Object data) {
    }

    @Override
    public final void onEventIgnored(int eventCode) {
    }

    @Override
    public final Context getContext2() {
        return getActivity().getApplicationContext();
    }

    /**
     * Keeps the photo, the "n/total" counter and the caption in step with the cursor position.
     * Every move path (setCursor, setPosition, onMovedNext, onMovedPrevious) loads the picture and
     * then refreshes both texts.
     */
    final class PictureBrowser extends CursorNavigator {

        public PictureBrowser(Cursor cursor, View prevBtn, View nextBtn, int position, String columnName) {
            super(cursor, prevBtn, nextBtn, position, columnName);
            // Moving to the start position at once shows the first picture, counter and caption
            // without waiting for a swipe.
            setPosition(this.position);
        }

        private void showPicture(String fileName) {
            // Photos load from the journal photo path for the file name; the last flag tells
            // ImageLoader whether the data source is a JournalDao.
            ImageLoader.load(JournalImages.getPhotoPath(getActivity(), fileName), photoView, getDataSource() instanceof JournalDao);
        }


        private void updateCounter() {
            // Shows the one-based position over the total, for example "3/10" at index 2 of 10. An
            // empty cursor or a position past the end clears the text.
            int total = c.getCount();

            int current = getPosition() + 1;

            if (total > 0 && current <= total) {
                countView.setText(String.format("%d/%d", current, total));
            } else {
                countView.setText("");
            }
        }

        private void updateCommentView() {
            // While the bars are hidden the caption stays gone; otherwise the subclass binds and
            // shows the caption for the current file.
            if (barsHidden) {
                commentView.setVisibility(View.GONE);
            } else {
                bindComment((String) getCurrent(), commentView);
            }
        }


        @Override
        public final void setCursor(Cursor cursor, int position) {
            // A null or empty cursor or a negative position leaves the pager unchanged.
            if (cursor == null || cursor.getCount() == 0 || position < 0 || position > cursor.getCount()) {
                return;
            }

            cursor.moveToPosition(position);
            String file = cursor.getString(cursor.getColumnIndex(columnValue));
            showPicture(file);
            // The counter and caption are refreshed after the base class has taken the new cursor
            // and position.
            super.setCursor(cursor, position);
            updateCounter();
            updateCommentView();
        }

        @Override
        public final void setPosition(int position) {

            // With no cursor or no rows the call is ignored, so an empty album shows nothing.
            if (c == null || c.getCount() == 0) {
                return;
            }

            c.moveToPosition(position);
            String file = c.getString(c.getColumnIndex(columnValue));
            showPicture(file);

            updateCounter();
            updateCommentView();

            super.setPosition(position);
        }

        @Override
        public final void onMovedPrevious() {
            showCurrentPicture();

            updateCounter();
            updateCommentView();
        }

        private void showCurrentPicture() {
            showPicture((String) getCurrent());
        }

        @Override
        public final void onMovedNext() {

            showCurrentPicture();

            updateCounter();
            updateCommentView();
        }

        @Override
        public final void setNextEnabled(View nextBtn, boolean enable) {
            // A grouped button also greys out its label text; every button's enabled state follows
            // the flag.
            if (nextBtn instanceof ViewGroup) {
                TextView viewById = (TextView) nextBtn.findViewById(R.id.nextPictureIV);
                viewById.setTextColor(enable ? primaryTextColor : greyTextColor);
            }

            nextBtn.setEnabled(enable);
        }

        @Override
        public final void setPreviousEnabled(View prevBtn, boolean enable) {
            if (prevBtn instanceof ViewGroup) {
                TextView viewById = (TextView) prevBtn.findViewById(R.id.previousPictureIV);
                viewById.setTextColor(enable ? primaryTextColor : greyTextColor);
            }

            prevBtn.setEnabled(enable);
        }

    }
}
