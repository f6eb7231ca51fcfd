/*
 * Abstract base for one page of a point-of-interest pager; subclasses supply the layout, view
 * setup and data binding. The lifecycle runs in a fixed order: onCreate reads the page arguments,
 * colours and locale, onCreateView inflates getLayoutId, onViewCreated calls initViews, and
 * onActivityCreated calls bindPage with the page number. Picture display works through the
 * ImageCallback, which posts numbered messages to a WeakPoiHandler that holds this fragment, and
 * postProgress feeds download progress through the same handler. Activity results, dialog options
 * and share actions lead to import tasks, map routes and Facebook publishing. onDestroy clears
 * poi, handler and the image, so later callbacks must check isDestroyed or null before using them.
 */
package com.velbevik.view.fragment.poidetail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.facebook.FacebookException;
import com.velbevik.Navigator;
import com.velbevik.compass.facebook.FacebookCallback2;
import com.velbevik.config.AppConfig;
import com.velbevik.constants.BrowserSection;
import com.velbevik.types.RouteType;
import com.velbevik.core.AppPaths;
import com.velbevik.dao.TripDao;
import com.velbevik.model.City;
import com.velbevik.model.Currency2;
import com.velbevik.model.GuideQueries;
import com.velbevik.model.MapMarker;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.Review;
import com.velbevik.model.Trip;
import com.velbevik.task.MapImportTask;
import com.velbevik.task.ShareIntentTask;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.BaseFacebookActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.task.BaseAsyncTask;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.fragment.BaseFragment;
import com.velbevik.view.fragment.dialog.AddPoiDialog;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;
import com.velbevik.view.fragment.poi.photo.PoiPhotoFragment.PhotoListListener;
import com.velbevik.view.web.WebViewHelper;

import org.mapsforge.geo.GeoCoordinate;

import java.io.File;

/**
 * Implements the listener interfaces of the host activity, the POI and photo dialogs,
 * MapImportTask, the pager and the photo list, so each of them can call back into the page that is
 * currently shown.
 */
public abstract class BasePoiFragment extends BaseFragment implements View.OnClickListener,
        MapImportTask.MapImportCallback, AddPoiDialog.PoiDialogListener, PhotoSourceDialog.PhotoOptionListener,
        BaseDialogFragment.LocationListener, PoiPagerFragment.PoiPage, PhotoListListener {

    /**
     * Page number taken from the "num" argument, or 1 when there are no arguments at all; a bundle
     * without the key gives 0. It is passed to bindPage on activity creation and when the photo
     * list changes.
     */
    protected int pageNum;

    /**
     * Hook with no body; VisibilityTask calls it on the main thread before its background work
     * starts.
     */
    protected void onLoadComplete() {
    }

    /**Informa che la posizione e' stata trovata dall'activity e che quindi puo' essere aggiornata la View*/
    protected void onDataLoaded() {
    }

    /** Get the layout used */
    protected abstract int getLayoutId();

    /** Init UI elements */
    protected abstract void initViews(final View v);

    /** Bind data on UI */
    protected abstract void bindPage(final int num);

    /**
     * Events from the activity are ignored unless a subclass overrides this.
     */
    @Override
    public void handleEvent(final int event, final String eventType, final Object thisObject) {
    }

    protected int mapMode;
    
    /** The PointOfInterest displayed on screen */
    public PointOfInterest poi;

    /**
     * Language of the locale stored in preferences, read in onCreate and set to null in onDestroy.
     */
    protected String language;

    /**
     * When false, buildRoomsText skips the details HTML and so returns null even if a room count
     * exists.
     */
    protected boolean showDescription;

    @Override
    public void onEventIgnored(final int num) {
    }

    /**
     * Mirrors setUserVisibleHint; together with isHidden it decides whether location updates and
     * progress messages reach this page.
     */
    protected boolean isUserVisible = false;

	/**
	 * Starts true and nothing in this class clears it, so until a subclass sets it false,
	 * onLocationUpdated refreshes only page 5000 and postProgress drops every update.
	 */
	protected boolean isHidden = true;
	/**
	 * Taken from the "mode_poi_dialog" argument, or 1000 when there are no arguments; a bundle
	 * without the key gives 0.
	 */
	protected int poiDialogMode;

	/**
	 * Made visible after a local picture loads and the POI has more than one picture; hidden when
	 * loading fails.
	 */
	protected View placeholderView;

	/**
	 * The callback resizes its height, and onDestroy recycles its bitmap and detaches it.
	 */
	protected ImageViewWithCallBack imageView;

    /**
     * Set to -1 in onCreate; this class does not read it.
     */
    protected int initialState;

    /**
     * Colours are resolved once in onCreate from the application context, so they do not depend on
     * a view being present.
     */
    protected int darkGreyColor;
    protected int lightGreyColor;

    protected int compassCircleColor;
    protected int compassCircleColorNoPicture;

    /**
     * Runs while the object is being constructed, so an override of createImageCallback executes
     * before the subclass's own fields are initialized and must not depend on them.
     */
    protected ImageCallback imageCallback = createImageCallback();

    /**
     * Filled on first use by getCachedDetails and reset in onDestroy.
     */
    private Currency2 cachedDetails;

    /**
     * Large-screen flag from preferences, passed to poi.setDistance when the distance is
     * recomputed.
     */
    private boolean useLargeImages;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        // Without arguments the page defaults to 1; with arguments, getInt returns 0 for a missing
        // key.
        pageNum = arguments != null ? arguments.getInt("num") : 1;
        poiDialogMode = arguments != null ? arguments.getInt("mode_poi_dialog") : 1000;
        // getActivity must be non-null here, which holds in onCreate because the fragment is
        // already attached.
        final Context applicationContext = getActivity().getApplicationContext();
        initialState = -1;
        darkGreyColor = AndroidUtils.getColorCompat(applicationContext, R.color.darkGreyColor);
        lightGreyColor = AndroidUtils.getColorCompat(applicationContext, R.color.TGLightGreyColor);
        compassCircleColor = AndroidUtils.getColorCompat(applicationContext, R.color.compass_circle_color);
        compassCircleColorNoPicture = AndroidUtils.getColorCompat(applicationContext, R.color.compass_circle_color_no_picture);
        language = AppPreferences.getInstance(applicationContext).locale.getLanguage();
        useLargeImages = AppPreferences.getInstance(applicationContext).hasLargeScreenLayout();
    }

    @Override
    public String toString() {
        // Returns the page number as text, for example "3" for page 3.
        return "" + pageNum;
    }

    /** True when the fragment is destroyed or detached */
    @Override
    public final boolean isDestroyed() {
        // A detached fragment counts as destroyed too, so every isDestroyed guard in this class
        // also stops work after detachment.
        return super.isDestroyed() || isDetached();
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser){
    	super.setUserVisibleHint(isVisibleToUser);
    	this.isUserVisible = isVisibleToUser;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the pager, not this method, adds the view to its
        // container.
        return inflater.inflate(getLayoutId(), container, false);
    }
    
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
        getClass().getName();
        new Diagnostics();
        // Views are set up here, but data binding waits for onActivityCreated.
        initViews(view);
    }

    @Override
    public final void onPoiSaved(final int poiId, final boolean saved) {
        // Rebinds the page, passing the saved POI id to bindPage; the saved flag itself is not
        // used.
        bindPage(poiId);
    }

    /** The page's POI is gone: the page closes. */
    @Override
    public void onPoiDeleted() {
        onBackPressed();
    }

    /**
     * Requires the host to be a BaseMtripActivity; any other activity would cause a
     * ClassCastException.
     */
    public final void onBackPressed(){
        ((BaseMtripActivity) getActivity()).handleBackPressed();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binding happens after the activity's onCreate has finished, once the views from
        // initViews already exist.
        bindPage(pageNum);
    }

    @Override
    public final void onLocationUpdated(final int pageNum, final int cityId, final Location location) {
        // The pageNum parameter hides the field of the same name, so the 5000 check below tests
        // the page reported by the caller, not this fragment's own page.
        super.onLocationUpdated(pageNum, cityId, location);
        if ( location != null && poi != null) {
            // page 5000 is always updated, other pages only while visible
            if (  (isUserVisible && !isDestroyed() && !isHidden) || pageNum == 5000) {
                // Distance in metres from the device position to the POI, stored on the POI;
                // onDataLoaded then lets the subclass refresh its view.
                poi.setDistance(getActivity().getApplicationContext(), MapUtils.distanceMeters(location.getLatitude(),
                        location.getLongitude(), poi.getLatitude(), poi.getLongitude()), useLargeImages);
                onDataLoaded();
            }
        }
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
        language = null;
        // Once handler is null, the request helpers send nothing; postProgress stops as well
        // because poi is also set to null below and shouldSkipUpdate then returns true.
        handler = null;
        if (imageView != null) {
            Drawable imageViewDr = imageView.getDrawable();
            if (imageViewDr instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable)imageViewDr;
                Bitmap bitmap = bitmapDrawable.getBitmap();

                if (bitmap != null) {
                    // The bitmap is recycled first, and the image view is then cleared so it never
                    // draws a recycled bitmap.
                    bitmap.recycle();
                }
            }

            imageView.setImageBitmap(null);
            // Removing the callback stops a late image load from calling back into this page after
            // it is destroyed.
            imageView.setImageCallBack(null);
            imageView = null;
        }

        if (poi != null) {
            // The POI is cleared before the reference is dropped, so other code still holding it
            // sees it emptied.
            poi.clear();
            poi = null;
        }

        cachedDetails = null;
        imageCallback = null;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data){
        // Only successful results are handled; the two Facebook branches return early and skip
        // super.onActivityResult, while every other path reaches it.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 80: {
                    // With no Intent the target type is null, so neither share branch matches and
                    // nothing happens.
                    final String targetType = data == null ? null : data.getAction();
                    final boolean isShareFB = "send_by_fbk".equalsIgnoreCase(targetType);
                    if(isShareFB){
                        ((BaseFacebookActivity) getActivity()).requestFacebookShare(302);
                        return;
                    }
                    final boolean isShareMail = "send_by_mail".equalsIgnoreCase(targetType);
                    if(isShareMail){
                        final ShareIntentTask task = new ShareIntentTask((BaseMtripActivity)getActivity());
                        // A POI without a description is sent with a single space in its place.
                        task.execute(
                                poi.mtripId,
                                City.getPoiName(getTripDao(),poi.poiId)+" | "+poi.categoryName,
                                poi.description != null?poi.description:" ",
                                poi.name,
                                poi.picture
                        );
                    }
                    break;
                }
                case 81:
                case 83:
                case 248:
                    // Picked content is imported under its own request code; the returned Intent
                    // is expected to be non-null and to carry the content URI.
                    if(poi != null){
                        final MapImportTask task = new MapImportTask(requestCode,this);
                        task.execute(data.getData(),  poi.poiId);
                    }
                    break;
                case 84:
                    if(poi != null){
                        // The camera picture path was saved to preferences before the capture
                        // started and is read back here, then imported under code 81, so
                        // onImportStarted shows no progress for it.
                        final String mCurrentPhotoPath = ((BaseMtripActivity)getActivity()).getPreferences().getString("C_IMAGE_FILE_NAME_");
                        final MapImportTask task = new MapImportTask(81, this);
                        task.execute(AndroidUtils.getFileProviderUri(getActivity().getApplicationContext(), new File(mCurrentPhotoPath)), poi.poiId);
                    }
                    break;
                case 91:
                    ((BaseFacebookActivity) getActivity()).requestFacebookShare(302);
                    return;

				case 647:
					((BaseMtripActivity)getActivity()).setLocationTracking(647, true);
				break;

                case 923:
                    if (data != null) {
                        // Missing extras default to -500.0, outside any valid latitude or
                        // longitude.
                        final GeoCoordinate center = new GeoCoordinate(data.getDoubleExtra("start_lat",
                                -500.0), data.getDoubleExtra("start_lon", -500.0));
                        // The route goes from the returned start point to the end POI id stored in
                        // preferences.
                        final int endPoiId = AppPreferences.getEndPoiId(getActivity().getApplicationContext());
                        Navigator.openRouteTo(endPoiId, center, RouteType.ROUTAGE, getActivity());
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void handleDelayedEvent(final int requestCode, final String dialogId, final Object value) {
        switch (requestCode) {
            case  R.string.Do_you_want_to_show_this_location_in_the_Maps_application__:
                // Opens the coordinates in Google Maps in the browser only when the network is
                // available and the POI is still loaded; any comma in the coordinates is replaced
                // with a dot so the query contains decimal points.
                if(isNetworkAvailable() && poi != null){
                    Navigator.openUrlInBrowser(String.format("https://maps.google.com/maps?q=%s,%s",
                            String.valueOf(poi.getLatitude()).replace(',', '.'),
                            String.valueOf(poi.getLongitude()).replace(',', '.')), (BaseMtripActivity)getActivity());
                }
                break;
        }
    }

    @Override
    public PointOfInterest getPoi() {
        return poi;
    }

    @Override
    public final void onOptionSelected(final int itemId) {
        // Option 0 picks from the gallery and option 1 opens the other result screen; any other
        // value is ignored.
        switch (itemId) {
            case 0:
                Navigator.pickImageFromGallery(this);
                break;
            case 1:
                Navigator.openTripGeniusForResult(this);
                break;
        }
    }

    @Override
    public final void onImportStarted(final int requestCode) {
        // Only imports 83 and 248 show progress dialog 93, while onImportFinished always hides 93,
        // so imports under 81 finish without a visible dialog.
        switch (requestCode) {
            case 83:
            case 248:
                showProgress(93);
                break;
        }
    }

    @Override
    public void onImportFinished(final Integer result, final Integer triggerSync, final String messageOk) {
        hideProgress(93);
    }

    /** Lazily loaded currency details */
    public final Currency2 getCachedDetails(){
        // When the lookup returns null, nothing is cached and the query runs again on the next
        // call.
        if (cachedDetails == null) {
            cachedDetails = Currency2.findByCurrentId(getTripDao());
        }
        return cachedDetails;
    }

    @Override
    public final void onItemChanged(final int actionId) {
        // Every share path is wrapped, so an exception such as a null poi after destruction is
        // reported and not rethrown.
        try {
        switch (actionId) {
            case 300: {
                // feed post with the user's review as message
                getActivity().getApplicationContext();
                final Bundle bundle = new Bundle();
                getTripDao();
                bundle.putString("link", TripUtils.ensureHttps(""));
                bundle.putString("caption", TripUtils.removeScheme(""));
                bundle.putString("description", TripUtils.getEmptyString());

                final TripDao dbTrip = getTripDao();
                // The user's review text becomes the post message only when a review for this POI
                // exists; otherwise the post has no message.
                final Review myPoi = Review.findReview(poi.poiId, dbTrip);
                if(myPoi != null){
                    bundle.putString("message",myPoi.text);
                }
                bundle.putString("picture","https://www.travelguide.example/redirect_to_poi_picture/"+ poi.mtripId);
                bundle.putString("name", poi.name+" - "+GuideQueries.getSelectedName(true, getTripDao()));
                ((BaseFacebookActivity) getActivity()).publishFeed(bundle, actionId);
                break;
            }
            case 302: {
                final BaseFacebookActivity activity = (BaseFacebookActivity) getActivity();
                getActivity().getApplicationContext();
                final Bundle bundle = new Bundle();
                getTripDao();
                bundle.putString("link", TripUtils.ensureHttps(""));
                bundle.putString("caption", "");
                // The picture choice is ordered: the redirect URL when the POI has a guide id,
                // otherwise the shared picture URL when the POI is shared and has one, otherwise
                // no picture.
                if (poi.mtripId > 0) {
                    bundle.putString("picture", "https://www.travelguide.example/redirect_to_poi_picture/" + poi.mtripId);
                } else if (poi.shareId > 0 && !AndroidUtils.isEmptyText(poi.sharedPictureUrl)) {
                    bundle.putString("picture", poi.sharedPictureUrl);
                }
                // With a title, the name is the title plus the selected guide name; without one,
                // only the guide name is used.
                final boolean noTitle = AppUtils.isBlank(poi.title);
                if (!noTitle) {
                    bundle.putString("name", poi.title + " - " + GuideQueries.getSelectedName(true, getTripDao()));
                } else {
                    bundle.putString("name", GuideQueries.getSelectedName(noTitle, getTripDao()));
                }
                activity.publishFeed(bundle, actionId);
                break;
            }
            case 304: {
                final String pathPhoto = poi.picture;
                // The bitmap is loaded on the calling thread before it is handed to the activity
                // for publishing.
                final Bitmap photo = getImageLoader().loadBitmap(pathPhoto, getActivity().getApplicationContext());
                ((BaseFacebookActivity) getActivity()).publishPhoto(photo, actionId);
                break;
            }
            case 310: {
                getActivity().getApplicationContext();
                final String selectName = GuideQueries.getSelectedName(true, getTripDao());
                final Bundle bundle = new Bundle();
                getTripDao();
                bundle.putString("link", TripUtils.ensureHttps(""));
                bundle.putString("caption", TripUtils.removeScheme(""));
                // Unlike the review post, this feed post always uses a fixed message from string
                // resources.
                bundle.putString("message", getString(R.string.Check_out_the_place_I_have_visited_during_my_trip));
                bundle.putString("picture","https://www.travelguide.example/redirect_to_poi_picture/"+ poi.mtripId);
                bundle.putString("name", poi.name+" - "+selectName);
                ((BaseFacebookActivity) getActivity()).publishFeed(bundle, actionId);
                break;
            }
            case 312: {
                final TripDao dbTrip = getTripDao();
                final Review favoritePoi = Review.findReview(poi.poiId, dbTrip);
                // Nothing is published unless the user has written a review for this POI.
                if(favoritePoi != null){
                    final BaseFacebookActivity activity = (BaseFacebookActivity) getActivity();
                    String shareClip = favoritePoi.text;
                    // The link is built from the POI's guide id, the current locale's language and
                    // the selected guide's SKU.
                    String shareLink = "https://travelguide.example/redirect_to_poi/"+poi.mtripId+"/"+AppPreferences.getCurrentLocale(getActivity().getApplicationContext()).getLanguage()+"/"+GuideQueries.getSelectedSku(getTripDao());
                    String sharePicUrl = PointOfInterest.findPictureFileName(getTripDao(), poi.mtripId);
                    new FacebookCallback2() {
                        @Override
                        public final void onSuccess(final Object result) {
                            if(isDestroyed()) return;
                            Review.clearFacebookPrompt(getTripDao(), poi.poiId);
                        }

                        @Override
                        public final void onCancel() {
                            if(isDestroyed()) return;
                            Review.enableFacebookPrompt(getTripDao(), poi.poiId);
                        }

                        @Override
                        public final void onError(final FacebookException error) {
                            if(isDestroyed()) return;

                            Review.enableFacebookPrompt(getTripDao(), poi.poiId);

                            if (error != null) {
                                Navigator.showCancelMessageDialog(getActivity(), getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later) + "\n\n" + error.getMessage());
                            } else {
                                Navigator.showCancelMessageDialog(getActivity(), getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later));
                            }
                        }
                    };
                    activity.publishReview(shareClip,shareLink,sharePicUrl);
                }
                break;
            }
            case 314: {
                final Context context = getActivity().getApplicationContext();
                final MapMarker selectedFavPoi = getFavoriteManager().getEntryByPoi(poi.mtripId);
                final String selectedFavLanguage = AppPreferences.getCurrentLocale(context).getLanguage();
                ((BaseFacebookActivity) getActivity()).publishLink(
                        actionId,
                        selectedFavPoi.subtitle,
                        "https://travelguide.example/redirect_to_poi/" + selectedFavPoi.rank + "/"+selectedFavLanguage+"/"+GuideQueries.getSelectedSku(getTripDao()),
                        selectedFavPoi.subtitle,
                        PointOfInterest.findPictureFileName(getTripDao(), selectedFavPoi.rank),
                        new FacebookCallback2() {
                            @Override
                            public final void onSuccess(final Object result) {
                                // On success a notice is shown and the favourite is marked as
                                // shared, unless the page was destroyed meanwhile.
                                if(selectedFavPoi != null) {
                                    if (isDestroyed()) return;
                                    TripUtils.showNoticeResource(getActivity(), R.string.Published_on_Facebook);
                                    getFavoriteManager().markSharedOnFacebook(selectedFavPoi.rank);
                                }
                            }
                            @Override
                            public final void onCancel() {

                            }

                            @Override
                            public final void onError(final FacebookException error) {
                                if(isDestroyed()) return;
                                if (error != null) {
                                    Navigator.showCancelMessageDialog(getActivity(), getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later) + "\n\n" + error.getMessage());
                                } else {
                                    Navigator.showCancelMessageDialog(getActivity(), getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later));
                                }
                            }
                        }
                );
                break;
            }
            }
        } catch (final Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }

    /**
     * Created with this fragment and used by the request helpers and postProgress; onDestroy sets
     * it to null.
     */
    private PoiPagerFragment.WeakPoiHandler handler = new PoiPagerFragment.WeakPoiHandler(this);

    public final void postProgress(final float progress){
        // Progress is dropped unless the POI has a pending download and the page is shown, visible
        // and attached.
        if (shouldSkipUpdate()) {
            return;
        }
        final Message msg = handler.obtainMessage();
        // 4: download progress
        msg.what = 4;
        // The float is boxed into msg.obj, so the handler receives a Float for message 4.
        msg.obj = progress;
        handler.sendMessage(msg);
    }

    public boolean shouldSkipUpdate() {
        // Returns true when there is no POI, no pending download, or the page is hidden, not
        // visible to the user, or detached.
        if(poi == null || !poi.hasPendingDownload() || isHidden ||  !isUserVisible || isDetached()) return true;

        return false;
    }

    @Override
    public final boolean isActive(){
        return isDestroyed();
    }

    @Override
    public final void onPhotoListChanged() {
        // A change in the photo list rebinds the page with its own page number.
        bindPage(pageNum);
    }

    /**
     * Called by VisibilityTask with the computed result, but only when the fragment is not
     * destroyed.
     */
    protected void onVisibilityChanged(final boolean isVisible) {

    }

    /////////////// HELPER//////////////////

    protected final void requestImage(){
        // Each request helper sends an empty message to the handler (0 here, 1 placeholder, 5
        // empty, 3 cached, 2 download) and does nothing once the handler is gone or the fragment
        // is destroyed.
        final int msg = 0;
        if (handler != null && !isDestroyed()) {
            handler.sendEmptyMessage(msg);
        }
    }

    protected final void requestPlaceholder(){
        final int msg = 1;
        if (handler != null && !isDestroyed()) {
            handler.sendEmptyMessage(msg);
        }
    }

    protected final void requestEmpty(){
        final int msg = 5;
        if (handler != null && !isDestroyed()) {
            handler.sendEmptyMessage(msg);
        }
    }

    protected final void requestCachedImage(){
        final int msg = 3;
        if (handler != null && !isDestroyed()) {
            handler.sendEmptyMessage(msg);
        }
    }
    protected final void requestDownload(){
        final int msg = 2;
        if (handler != null && !isDestroyed()) {
            handler.sendEmptyMessage(msg);
        }
    }

    /**
     * Both callbacks return without doing anything if the fragment is destroyed or the image view
     * or POI is missing.
     */
    protected ImageCallback createImageCallback() {
        return new ImageCallback() {
            @Override
            public final void onImageLoaded() {
                boolean abort = isDestroyed();
                if ( !abort && imageView != null && poi != null) {
                    // picture already stored locally
                    if (!AppUtils.isBlank(poi.picture) && 
                            new File(AppPaths.getInstance(getActivity().getApplicationContext()).getPicturesDir()+
                            		"/"+poi.picture).exists()) {
                        if( placeholderView != null && poi != null && poi.hasMoreThanOnePic){
                            placeholderView.setVisibility(View.VISIBLE);
                        }
                        // Image height is a third of the screen height, for example 640 pixels on
                        // a 1920-pixel screen; after a failure it becomes a quarter, or 480.
                        imageView.getLayoutParams().height = screenInfo.height / 3;
                        requestPlaceholder();
                        requestCachedImage();
                    }else{
                        imageView.getLayoutParams().height = screenInfo.height / 3;
                        // A POI with a guide id asks for its image, any other gets the
                        // placeholder, and both then get the empty message.
                        if ( poi.mtripId > 0) {
                            requestImage();
                        }else{
                            requestPlaceholder();
                        }
                        requestEmpty();
                    }
                }
            }

            @Override
            public final boolean onImageFailed() {
                boolean abort = isDestroyed();
                if ( !abort && imageView != null && poi != null) {
                    if( placeholderView != null){
                        placeholderView.setVisibility(View.GONE);
                    }
                    imageView.getLayoutParams().height = screenInfo.height / 4;

                    if ( poi.mtripId > 0) {
                        requestImage();
                    }else{
                        requestPlaceholder();
                    }

                    // Without a picture name, the view falls back to the default background;
                    // otherwise a download is requested.
                    if( AppUtils.isBlank(poi.picture)){
                        imageView.setImageBitmap(null);
                        imageView.setBackgroundResource(R.drawable.default_destination_bkg);
                        requestEmpty();
                    }else{
                        requestDownload();
                    }
                }
                // Returns true on every path, including the aborted ones.
                return true;
            }
        };
    }

    /** Check if fav */
    protected final boolean isFavorite(){
        // A POI counts as a favourite when the trip has a visit for it.
        return Trip.hasVisitForPoi(poi, getTripDao());
    }

    /** Number of rooms followed by the details text; null when there are no details */
    protected final Spanned buildRoomsText() {
        try {
            boolean abort = isDestroyed();
            if(abort){
                return null;
            }
            String roomsHtml = "";

            final int nRooms = poi.numberOfRooms;

            // The room block is built only for a positive count: a coloured bold label, then the
            // bold number, then a line break.
            if(nRooms > 0){
                roomsHtml +="<br>"+ WebViewHelper.bold(WebViewHelper.colorText(getString(R.string.Number_of_rooms),getResources().getString(R.string.pref_type_text_suggested_main_color_USING_GET_STRING)));
                roomsHtml +="<br>"+ WebViewHelper.bold(String.valueOf(nRooms))+"<br>";
            }

            String descriptionHtml = "";

            if (showDescription) {
                descriptionHtml = poi.getDetailsHtml(getTripDao());
            }

            // Rooms alone never produce text: with 12 rooms and no details, for example, the
            // method returns null.
            if(descriptionHtml != null && descriptionHtml.length()>0){
                StringBuilder builder = new StringBuilder();
                builder.append(AppUtils.isBlank(roomsHtml) ? "" : roomsHtml).append(descriptionHtml);
                return AndroidUtils.htmlToSpanned(builder.toString());
            }

        } catch (final Exception e) {
            AndroidUtils.reportException(e, false);
        }
        return null;
    }

    protected final Spanned buildDescription() {
        try {
        	boolean abort = isDestroyed();
            if(abort){
                return null;
            }

            final StringBuilder builder = new StringBuilder();

            // Returns null when the opening text is null or empty.
            String openingHtml = poi.getOpeningText(getTripDao(), getContext());
            if(openingHtml  != null && openingHtml.length()>0){
                builder.append(openingHtml);
                String descriptionHtml = "";
                if (!AppUtils.isBlank(builder.toString())) {
                    descriptionHtml = builder.toString();
                }

                // drop the trailing line break
                if(builder.toString().endsWith("<br>")){
                    try {
                        descriptionHtml = descriptionHtml.substring(0, descriptionHtml.lastIndexOf("<br>"));
                    } catch (final Exception e) {AndroidUtils.reportException(e, false);}
                }
                return AndroidUtils.htmlToSpanned(descriptionHtml);
            }

        } catch (final Exception e) {
            AndroidUtils.reportException(e, false);
        }
        return null;
    }

    protected final Spanned buildNotes() {
        try {
        	boolean abort = isDestroyed();
            if(abort){
                return null;
            }
            
            final StringBuilder builder = new StringBuilder();
            
            String notes = "";
           
            // Price text is added only when currency details exist, the POI is loaded, its
            // subjectId is positive and the price text is not blank.
            if (getCachedDetails() != null) {
                if (poi != null) {              
                    if (poi.subjectId > 0) {                        
                        String priceText = poi.getPriceText(getTripDao(),  getActivity().getApplicationContext());                        
                        if(priceText != null && priceText.trim().length() > 0) {
                        	notes += priceText;
                        }
                    }
                }
            }            
            
            if(notes != null && notes.length()>0){
                builder.append(notes);
                String descriptionHtml = "";
                if (!AppUtils.isBlank(builder.toString())) {
                    descriptionHtml = builder.toString();
                }

                // drop the trailing line break
                if(builder.toString().endsWith("<br>")){
                    try {
                        descriptionHtml = descriptionHtml.substring(0, descriptionHtml.lastIndexOf("<br>"));
                    } catch (final Exception e) {AndroidUtils.reportException(e, false);}
                }
                return AndroidUtils.htmlToSpanned(descriptionHtml);
            }

        } catch (final Exception e) {
            AndroidUtils.reportException(e, false);
        }
        return null;
    }

    @Override
    public final Context getContext2() {
        // Returns the application context, so the host activity must still be attached.
        return getActivity().getApplicationContext();
    }

    /**
     * Returns a non-null Boolean on every path: false when the fragment is destroyed, when no
     * browser section is set, for any other section, or after an exception.
     */
    private Boolean loadVisibility() {
        try {
            if (isDestroyed()) {
                return false;
            }
            final BrowserSection section = AppConfig.getInstance().browserSection;
            if (section != null) {
                switch (section) {
                    case GUIDE_BROWSER_ACCO:
                    case GUIDE_BROWSER_ADD_TO_MY_TRIP:
                    case GUIDE_BROWSER_ADD_TO_MY_TRIP_FROM_FAVORITE:
                        // Only these three browser sections depend on whether the POI is a
                        // favourite.
                        return isFavorite();
                    default:
                        return false;
                }
            }
            return false;
        } catch (final Exception e) {
            AndroidUtils.reportException(e, false);
        }
        return false;
    }

    /**
     * Computes visibility off the main thread. onLoadComplete runs before it starts.
     */
    protected final class VisibilityTask extends BaseAsyncTask{

        @Override
        protected final void onPreExecute(){
            onLoadComplete();
        }

        @Override
        protected final Object doInBackground() {
            return loadVisibility();
        }

        @Override
        protected final void onPostExecute(final Object result) {
        	// The cast matches loadVisibility, which never returns null, and the result is dropped
        	// when the fragment was destroyed while the task was running.
        	final Boolean visible = (Boolean)result;
            if(!isDestroyed()){
                onVisibilityChanged(visible);
            }
        }
    };
}
