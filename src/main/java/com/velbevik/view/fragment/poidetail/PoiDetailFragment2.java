/*
 * Shows the details of one point of interest and lets the user favourite it or add it to, or
 * remove it from, the main trip. initViews binds the layout's views. bindPage then loads the point
 * on a background task and sends each piece of data as a progress message whose first element is a
 * task code, and onProgressUpdate fills the matching view from it. Clicks on the trip toggle run
 * checkItineraryAvailability, which calls addToTripWithResult off the UI thread and then either
 * opens a dialog or changes the trip directly. Dialog answers come back through handleDelayedEvent
 * and onTripChosen, which share the poi, guideMode and view fields. onDestroy nulls those views,
 * so every late callback checks isDestroyed() and null first.
 */
package com.velbevik.view.fragment.poidetail;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.config.AppConfig;
import com.velbevik.constants.BrowserSection;
import com.velbevik.constants.DayPart;
import com.velbevik.dao.TripDao;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.ArticleDescription;
import com.velbevik.model.PeriodTypeQueries;
import com.velbevik.model.Picture;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.Trip;
import com.velbevik.model.TripVisit;
import com.velbevik.net.ImageUrls;
import com.velbevik.osm.views.overlay.CompassView;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.TripUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.ItemStore;
import com.velbevik.view.task.BaseAsyncTask;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.PoiButtonIconTextViewToggle;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.RoundedBkgLinearLayout;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.fragment.dialog.AddToTripDialog;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.ConfirmDialogFragment;
import com.velbevik.view.fragment.dialog.DateRangeDialog;
import com.velbevik.view.fragment.poi.ItineraryDateFragment;
import com.velbevik.view.poi.BrowseResultPoiGeofenceActivity;
import com.velbevik.view.web.WebViewHelper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Also receives the answers of the date range dialog, the trip-chooser dialog and the dialog
 * location callbacks, so dialogs opened here report back to this fragment.
 */
public final class PoiDetailFragment2 extends PoiDetailFragment implements
	DateRangeDialog.OnDateRangeSetListener, AddToTripDialog.OnTripChosenListener,
	BaseDialogFragment.LocationListener
{
	/**
	 * Task codes sent as the first element of each publishProgress call; onProgressUpdate switches
	 * on them, so they only need to be distinct from one another.
	 */
	private static final int ASYN_TASK_DURATION = 7;
	private static final int ASYN_TASK_VISIT = 110;
	private static final int ASYN_TASK_DESCRIPTION = 112;
	private static final int ASYN_TASK_PER_NIGHT_PRICE = 119;
	private static final int ASYN_TASK_SOURCE_URLS = 120;
	private static final int ASYN_TASK_DISTANCE = 1110;
	private static final int ASYN_TASK_RATING_VISIBILITY = 1112;
	private static final int ASYN_TASK_VISITABLE = 1115;
	private static final int ASYN_TASK_IMAGE_LOAD = 1118;
	private static final int ASYN_TASK_ARTICLE = 1120;
	
	/**
	 * Request codes compared in handleDelayedEvent; the add-to-trip code is also passed directly
	 * from onTripChosen after a successful add.
	 */
	private static final int CONFIRM_DIALOG_CODE_VISIBILITY_WARNING = 42;
	private static final int CONFIRM_DIALOG_ADD_TO_TRIP_RESPONSE = 4223;
	
	private RatingTextView ratingView;
	private TextView titleText;
	private TextView translationTitleText;
	private PoiButtonIconTextViewToggle inTripToggle;
	private PoiButtonIconTextViewToggle favoriteToggle;
	private TextView descriptionText;
	private View descriptionContainer;
	private TextView sourceText;
	private TextView openingHoursText;
	
	private PoiButtonIconTextViewToggle locateOnMapToggle;
	private PoiButtonIconTextViewToggle routeToggle;
	
	/**
	 * Copied from AppConfig in initViews and set to null in onDestroy. It decides whether the trip
	 * toggle is always shown and whether addToTripWithResult may change the trip without a dialog.
	 */
	private BrowserSection guideMode;
	
	private TextView priceText;
	private View perNightLayout;
	
	/**
	 * Both buttons carry the external article link as a tag under hack_tag_sticky, and onClick
	 * opens that link in a URL dialog.
	 */
	private View bookNowButton;
	private View bookNowButton2;
	
	/**
	 * The view mode is stored under "mode_poi_dialog"; addToTripWithResult reads it back, and the
	 * values 1000, 11000 and 61000 there keep a dated trip from opening the trip-chooser dialog.
	 */
	public static PoiDetailFragment2 newInstance(int num, int view_mode)
	{
    	PoiDetailFragment2 f = new PoiDetailFragment2();    	
		Bundle args = new Bundle();
		args.putInt("num", num);
		args.putInt("mode_poi_dialog", view_mode);
		f.setArguments(args);    	
		return f;
	}
	
	@Override
	protected int getLayoutId()
	{
		return R.layout.guide_html_poi_tour_activity;
	}
	
	@Override
	protected void initViews(View v)
	{
		// Read once each time the views are built, before bindPage uses it in its switch.
		guideMode = AppConfig.getInstance().browserSection;
		
		final ScrollViewParallaxAnim sv = (ScrollViewParallaxAnim) v.findViewById(R.id.scrollParaAnim);
		sv.setParallaxView(R.id.pictureAttractionDescription);
		
		// Scroll events are forwarded only when the host activity implements the listener;
		// otherwise the scroll view has none.
		if (getActivity() instanceof ScrollViewParallaxAnim.OnScrollChangedListener)
		{
			sv.setOnScrollChangedListener((ScrollViewParallaxAnim.OnScrollChangedListener) getActivity());
		}
		
		sourceText = (TextView) v.findViewById(R.id.sourceTV);
		placeholderView = v.findViewById(R.id.pictoImag);
		placeholderView.setBackgroundColor(AndroidUtils.getColorCompat(getActivity().getApplicationContext(), R.color.darkGreyColor_shadow));
		
		imageView = (ImageViewWithCallBack) v.findViewById(R.id.pictureAttractionDescription);
		imageView.setImageCallBack(imageCallback);
		imageView.setVisibility(View.VISIBLE);
		// The picture takes a third of the screen height; for example, a 1920-pixel screen gives a
		// 640-pixel image.
		imageView.getLayoutParams().height = helper.screenHeight / 3;
		imageView.setOnClickListener(this);
		
		ratingView = (RatingTextView) v.findViewById(R.id.ratingBarTV);
		
		favoriteToggle = (PoiButtonIconTextViewToggle) v.findViewById(R.id.isFavoriteTB2);
		
		compassView = (CompassView) v.findViewById(R.id.compassCV);
		compassView.setVisibility(View.VISIBLE);
		roundedLayout = (RoundedBkgLinearLayout) v.findViewById(R.id.compassRBLL);
		roundedLayout.setVisibility(View.GONE);
		
		addressView = (TextView) v.findViewById(R.id.distanceTextView);
		
		titleText = (TextView) v.findViewById(R.id.titlePoiTV);
		translationTitleText = (TextView) v.findViewById(R.id.translationTitleParagraphTV);
		
		openingHoursText = (TextView) v.findViewById(R.id.openingHoursTV);
		// INVISIBLE keeps the space until the duration message sets it to VISIBLE or GONE.
		openingHoursText.setVisibility(View.INVISIBLE);
		
		favoriteToggle.setTexts(
				getString(R.string.Favorites),
				" . ",
				" , ");
		favoriteToggle.setChecked(false);
		favoriteToggle.setOnClickListener(this);
		
		inTripToggle = (PoiButtonIconTextViewToggle) v.findViewById(R.id.isInTripTB2);
		inTripToggle.setTexts(
				getString(R.string.Itinerary),
				" ; ",
				" + ");
		inTripToggle.setChecked(false);
		inTripToggle.setOnClickListener(this);
		
		v.findViewById(R.id.isVisitedTB2).setVisibility(View.GONE);
		
		locateOnMapToggle = (PoiButtonIconTextViewToggle) v.findViewById(R.id.locateOnMapBtn);
		locateOnMapToggle.setTexts(getString(R.string.Map).toUpperCase(Locale.getDefault()),
				" M ", " M ");
		locateOnMapToggle.setChecked(false);
		locateOnMapToggle.setOnClickListener(this);
		
		routeToggle = (PoiButtonIconTextViewToggle) v.findViewById(R.id.routeBtn);
		routeToggle.setTexts(getString(R.string.Directions).toUpperCase(Locale.getDefault()), " e ", " e ");
		routeToggle.setChecked(false);
		routeToggle.setOnClickListener(this);
		
		locateOnMapToggle.setOnClickListener(this);
		routeToggle.setOnClickListener(this);
		
		descriptionText = (TextView) v.findViewById(R.id.descriptionTV);
		// Lifts any line limit so the full description is shown.
		descriptionText.setMaxLines(Integer.MAX_VALUE);
		descriptionContainer = (View) v.findViewById(R.id.descriptionInc);
		descriptionText.setOnClickListener(this);
		
		priceText = (TextView) v.findViewById(R.id.hotelPriceTV);
		perNightLayout = (View) v.findViewById(R.id.perNightLL);
		
		bookNowButton = v.findViewById(R.id.bookNowBarBtn);
		bookNowButton.setOnClickListener(this);
		
		bookNowButton2 = v.findViewById(R.id.bookNowBarBtn2);
		bookNowButton2.setOnClickListener(this);
	}

	@Override
	protected void onLoadComplete()
	{
		// Disables the trip toggle until bindPage's task finishes or the visibility changes.
		// Either of those enables it again.
		super.onLoadComplete();
		
		if (!isDestroyed())
		{
			if (inTripToggle != null)
			{
				inTripToggle.setEnabled(false);
			}
		}
	}

	@Override
	synchronized
	public void bindPage(final int position)
	{
		// Loads the point in doInBackground and sends UI work as progress messages, with the task
		// code first and its payload after it.
		new BaseAsyncTask()
		{
			@Override
			protected Object doInBackground()
			{
				return loadDetails();
			}
			
			private Boolean loadDetails()
			{
				try
				{
					getClass().getName();
					new Diagnostics();
					TripDao database = getDatabase();
					AppPreferences.getInstance(getActivity().getApplicationContext());
					// Assigns the shared poi field, which onProgressUpdate, onClick and the trip
					// methods read later.
					poi = PointOfInterest.loadPoi(position,-1, database);
					// With no record, or a subjectId of zero or less, nothing is published.
					// onFinished still runs and uses whatever locatable already holds.
					if (poi == null || poi.subjectId <= 0)
					{
						return false;
					}
					
		    		String picture = poi.picture;
		    		int cityId = poi.cityId;
					
		    		String url = null;
		    		
		    		// A URL is built only when there is a picture name and a positive city id;
		    		// otherwise a null URL goes to ImageLoader.
		    		if (!AppUtils.isBlank(picture) && cityId > 0)
		    		{
			    		url = ImageUrls.buildImageUrl(cityId, picture);
		    		}
		    		
		    		// Payload order is picture name, title, URL, which the IMAGE_LOAD case reads
		    		// as values[1], values[2] and values[3].
		    		publishProgress(ASYN_TASK_IMAGE_LOAD, picture, poi.title, url);
		    		
					// The body runs once when showRating is true and not at all otherwise. The
					// empty-string payload is there because onProgressUpdate drops any message
					// with fewer than two values.
					for (boolean hasRating = poi.showRating ? true : false;
							hasRating; hasRating = false)
					{
			    		publishProgress(ASYN_TASK_RATING_VISIBILITY, "");
					}
					
					// Read in onPostExecute to show or hide the route and map buttons.
					locatable = poi.isValid();
					
					showDescription = (poi.bookingId <= 0) ? false : true;
					
			    	publishProgress(ASYN_TASK_DISTANCE, poi);
			    	
			    	// In the three add-to-trip modes the trip toggle is always shown and checked
			    	// from usedInTrip. In any other mode it is shown, and its state sent, only
			    	// when the point has a valid period.
			    	switch (guideMode)
					{
					case GUIDE_BROWSER_ACCO:
					case GUIDE_BROWSER_ADD_TO_MY_TRIP:
					case GUIDE_BROWSER_ADD_TO_MY_TRIP_FROM_FAVORITE:
						publishProgress(ASYN_TASK_VISITABLE, true);
				    	publishProgress(ASYN_TASK_VISIT, poi.usedInTrip );
						break;
						
					default:
						boolean bool = poi.hasValidPeriod;
						publishProgress(ASYN_TASK_VISITABLE, bool);
						if (bool)
						{
							publishProgress(ASYN_TASK_VISIT, poi.usedInTrip );
						}
					}
			    	
					Object description = WebViewHelper.toSpanned(poi.description, getActivity().getApplicationContext());
					// A null description becomes an empty String. That is not a Spanned, so the
					// DESCRIPTION case hides the description block.
					publishProgress(ASYN_TASK_DESCRIPTION, description==null ? "" : description);
					
					String externalLinkUrl = ArticleDescription.getExternalLink(poi.mtripId, database);
					// A null or blank link is still sent; the ARTICLE case then disables both book
					// buttons.
					publishProgress(ASYN_TASK_ARTICLE, externalLinkUrl);
			    	
			    	//daca are durata, show durata altfel ascunz
			    	publishProgress(ASYN_TASK_DURATION, 
			    			AndroidUtils.formatMinutesToDuration(getActivity().getApplicationContext(), (long) poi.duration ));
					
			    	// The text from describe is shown as the per-night price.
			    	CharSequence describe = poi.describe(database);
					publishProgress(ASYN_TASK_PER_NIGHT_PRICE, describe);
			    	
					publishProgress(ASYN_TASK_SOURCE_URLS, getDatabase().getSourceLinks(poi.mtripId));
				}
				catch (Exception e)
				{
					// An exception is reported and not rethrown, and the messages after the
					// failing step are not sent. The method returns false on both paths.
					AndroidUtils.reportException(e, false);
				}
				return false;
			}


			@Override
			protected void onProgressUpdate(Object[] values)
			{
				// Every message needs a code and at least one payload value; anything shorter is
				// ignored.
				if (values == null || values.length < 2
						|| values[0] == null)
				{
					return;
				}
				
				try
				{
					// The code is parsed from its text form, so any boxed integer works.
					int taskCode = Integer.valueOf(values[0].toString());
					
		    		"current ".concat(String.valueOf(taskCode));
		    		AndroidUtils.noOp();
		    		
					switch (taskCode)
					{
					case ASYN_TASK_DISTANCE:
						
						// Refreshes the distance from the last known location before the compass
						// is pointed at the point.
						onLocationUpdated(5000, 3992, LocationProvider.getInstance().getLastLocation());
						
						if (poi != null)
						{
							updateCompass(poi.getLatitude(), poi.getLongitude(), 1f);
						}
						
				    	boolean isDestroyed = isDestroyed();
						if (!isDestroyed && values[1] != null && values[1] instanceof PointOfInterest)
						{
							PointOfInterest alfPoi = (PointOfInterest) values[1];

							if (!alfPoi.showRating)
							{
								ratingView.setVisibility(View.INVISIBLE);
							}
							// The title shows the code, and the name appears below it only when it
							// differs, ignoring case. For example, code "Museo" with name "museo"
							// hides it, while name "Museum" shows it.
							titleText.setText(alfPoi.code);
							
							// without a code the translated title is hidden
							boolean b1 = true;
							if (alfPoi.code != null)
							{
								b1 =alfPoi.code.equalsIgnoreCase(alfPoi.name);
							}
							
							if (!b1)
							{
								translationTitleText.setVisibility(b1 ? View.GONE : View.VISIBLE);
								translationTitleText.setText(alfPoi.name);
							}
							else
							{
								translationTitleText.setVisibility(View.GONE);
							}
							
							favoriteToggle.setChecked(alfPoi.favorite);
						}
						break;
						
					case ASYN_TASK_ARTICLE:
						
						try
						{
							if (isDestroyed())
							{
								break;
							}
							
							Object link = values[1];
							// A blank link disables the buttons but is still stored as their tag.
							boolean enabled = link != null && !AppUtils.isBlank(link.toString());
							
							bookNowButton.setEnabled(enabled);
							bookNowButton.setTag(R.string.hack_tag_sticky, link);
							bookNowButton2.setEnabled(enabled);
							bookNowButton2.setTag(R.string.hack_tag_sticky, link);
						}
						catch (Exception e)
						{
							// If updating the buttons fails, both are hidden.
							if (bookNowButton != null)
							{
								bookNowButton.setVisibility(View.GONE);
							}
							if (bookNowButton2 != null)
							{
								bookNowButton2.setVisibility(View.GONE);
							}
						}
						break;
						
					case ASYN_TASK_RATING_VISIBILITY:
						
				    	isDestroyed = isDestroyed();
						if (!isDestroyed && ratingView != null)
						{
							ratingView.setVisibility(View.VISIBLE);
							// The rating comes from the shared poi field, not from the payload.
							ratingView.setRating(poi.rating);
						}
						break;
					
					case ASYN_TASK_DESCRIPTION:
						try
						{
							Spanned html = null;
							// visibility starts as the destroyed flag, so it is false inside the
							// branch and turns true only for a non-blank Spanned. For example, the
							// empty String sent for a null description leaves the block GONE.
							boolean visibility = isDestroyed();
							if (!visibility
									&& descriptionContainer != null && descriptionText != null)
							{
								Object object = values[1];
								if (object != null && (object instanceof Spanned)
										&& object.toString().trim().length() > 0)
								{
									visibility = true;
									html = (Spanned) object;
								}

								descriptionContainer.setVisibility(visibility ? View.VISIBLE : View.GONE);
								descriptionText.setVisibility(visibility ? View.VISIBLE : View.GONE);
								if (visibility && html != null)
								{
									descriptionText.setText(html);
									descriptionText.invalidate();
									descriptionText.forceLayout();
								}
							}
						}
						catch (Exception e)
						{
							if (descriptionContainer != null)
							{
								descriptionContainer.setVisibility(View.GONE);
							}
						}
						break;
						
					case ASYN_TASK_SOURCE_URLS:							
						// Only a HashMap payload is turned into clickable source entries; other
						// types are ignored.
						if (sourceText != null && values[1] != null
								&& values[1] instanceof HashMap<?, ?>)
						{
							@SuppressWarnings("unchecked")
							HashMap<String, String> referralCache = (HashMap<String, String>) values[1];
							AndroidUtils.appendClickableEntries(sourceText, 
									referralCache,
									(BaseMtripActivity) getActivity());
						}
						break;
						
					case ASYN_TASK_VISIT:
						
				    	isDestroyed = isDestroyed();
						if (!isDestroyed && inTripToggle != null
								&& values[1] != null )
						{
							// A non-Boolean payload falls back to isDestroyed, which is false at
							// this point.
							setToggleState(inTripToggle,
									values[1] instanceof Boolean ? (Boolean) values[1] : isDestroyed);
						}
						break;
						
					case ASYN_TASK_VISITABLE:
					
				    	isDestroyed = isDestroyed();
						if (!isDestroyed)
						{
							if (inTripToggle != null && values[1] != null)
							{
								// The toggle is shown only for a Boolean true payload; any other
								// non-null payload hides it.
								inTripToggle.setVisibility((values[1] instanceof Boolean
										&& ((Boolean)values[1]).booleanValue()) ? View.VISIBLE : View.GONE);
							}
						}
						
						break;
						
					case ASYN_TASK_DURATION:

				    	isDestroyed = isDestroyed();
						if (!isDestroyed )
						{
							if (openingHoursText != null)
							{
								String time = values[1] == null ? "" : values[1].toString();
								// isDestroyed is reused here as a blank flag; a blank duration
								// hides the text.
								isDestroyed = (time == null || time.trim().length() <= 0);
								openingHoursText.setVisibility(isDestroyed ? View.GONE :View.VISIBLE);
								openingHoursText.setText(time);
							}
						}
						
			    		break;
						
					case ASYN_TASK_PER_NIGHT_PRICE:

				    	isDestroyed = isDestroyed();
						if (!isDestroyed )
						{
							if (priceText != null && perNightLayout != null
									&& values[1] != null)
							{
								String time = values[1].toString();

								// A blank description hides both the price and the per-night
								// block. In the other branch isDestroyed is false, so both are
								// shown.
								if (AppUtils.isBlank(time))
								{
									perNightLayout.setVisibility(View.GONE);
									priceText.setVisibility(View.GONE);
								}
								else
								{
									perNightLayout.setVisibility(isDestroyed ? View.GONE :View.VISIBLE);
									priceText.setVisibility(isDestroyed ? View.GONE :View.VISIBLE);
									priceText.setText(time);
								}
							}
						}
						
			    		break;
						
					case ASYN_TASK_IMAGE_LOAD:
						
				    	isDestroyed = isDestroyed();
				    	
				    	if (isDestroyed)
						{
				    		break;
						}

				    	Object objS = values[1];
				    	Object objL = values[2];
				    	Object objC = values[3];
				    	
						// With neither picture nor title the failure callback runs, and return
						// leaves onProgressUpdate at once.
						if (objS == null && objL == null)
						{
					    	imageCallback.onImageFailed();
					    	return;
						}
					
						String picture = null;
						
						if (objS != null)
						{
							picture = objS.toString();
						}
						
						String title = null;
						
						if (objL != null)
						{
							title = objL.toString();

						}
						if (AppUtils.isBlank(picture) && AppUtils.isBlank(title))
						{
					    	imageCallback.onImageFailed();
					    	return;
						}
						
						String imageUrl = null;
						if (objC != null)
						{
							imageUrl = objC.toString();
						}
						
						// imageUrl may be null when no URL was built in loadDetails.
						ImageLoader.load(picture, imageUrl, imageView, title);
						
						break;
						
					default:
						break;
					}
				}
				catch (Exception e)
				{
					AndroidUtils.reportException(e, false);
				}
			}


			@Override
			protected void onPreExecute()
			{
				// isHidden is true for as long as the load runs.
				isHidden = true;
			}


			@Override
			protected void onPostExecute(Object result)
			{
				isHidden = false;
			
				// After loading, the trip toggle is enabled, and the route and map buttons are
				// shown and enabled only when the point is locatable.
				boolean destroyed = isDestroyed();
				if (!destroyed)
				{
					if (inTripToggle != null)
					{
						inTripToggle.setEnabled( true );
					}
					
					if (routeToggle != null)
					{
						routeToggle.setEnabled( locatable);
						routeToggle.setVisibility( locatable ? View.VISIBLE : View.GONE);
					}
					
					if (locateOnMapToggle != null)
					{
						locateOnMapToggle.setEnabled( locatable);
						locateOnMapToggle.setVisibility( locatable ? View.VISIBLE : View.GONE);
					}
				}
			}
		}.execute(new Void[0]);
	}

	@Override
	public void handleEvent(int taskCode, String message, Object extra)
	{

	}

	@Override
	public void onMessage(Message message)
	{

	}

	@Override
	public void onEventIgnored(int position)
	{

	}

	@Override
	public void onImportFinished(Integer poiTotalCount, Integer cityId, String source)
	{

	}
	
	@Override
	protected void onVisibilityChanged(boolean visibility)
	{
		// The trip toggle is enabled and its checked state follows the new visibility.
		super.onVisibilityChanged(visibility);
		
		if (!isDestroyed())
		{
			if (inTripToggle != null)
			{
				inTripToggle.setEnabled(true);
				inTripToggle.setChecked(visibility);
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Nulls the view references; the task callbacks test null and isDestroyed() before using
		// them. The trip toggle is reset before it is released.
		super.onDestroy();
		
		new StringBuilder("onDestroy poi  ").append(pageNum);
		AndroidUtils.noOp();
		
		sourceText = null;

		bookNowButton2 = null;
		bookNowButton = null;
		
		locateOnMapToggle = null;
		routeToggle = null;
		
		translationTitleText = null;
		titleText = null;
		
		ratingView = null;
		favoriteToggle = null;
	
		priceText = null;
		descriptionText = null;
		descriptionContainer = null;
		openingHoursText = null;
		perNightLayout = null;
		guideMode = null;
		
		if (inTripToggle != null)
		{
			inTripToggle.reset();
			inTripToggle = null;
		}
		
		placeholderView = null;
	}

	@Override
	public void onClick(View v)
	{
		// Exceptions from any click branch are reported and not rethrown.
		if (v == null)
		{
			return;
		}
		
		try
		{
			switch (v.getId())
			{
				case R.id.isFavoriteTB2:
					
					// The favourite flag is flipped in the database. The local flag changes only
					// if that update succeeded, and the toggle shows the resulting state.
					boolean favorite = poi.favorite;
					boolean updated = PointOfInterest.updateFavorite(getDatabase(), !favorite, poi.poiId);
					if (updated)
					{
						poi.favorite = updated ? !favorite : false;
					}
					favoriteToggle.setChecked(poi.favorite);
					
					// An analytics event is sent only when the point became a favourite and has a
					// positive mtripId.
					if (poi.favorite && poi != null && poi.mtripId > 0)
					{
						BaseMtripActivity activity = (BaseMtripActivity)getActivity();
						activity.sendAnalyticsEvent("Favorites", 
						    	"add", 
						    	poi.name, false, poi.favorite);
					}
					
					break;
					
				case R.id.isInTripTB2:

					// The toggle state is set first, then the background check decides whether to
					// add, remove or ask.
					setToggleState(inTripToggle, isFavorite());
					
					// stops here when no browser section is set
					switch (guideMode)
					{
					default:
						break;
					}
					
					checkItineraryAvailability();
					break;

				case R.id.pictureAttractionDescription:
					
					// The album opens only when the picture file is recorded in the database.
					if (Picture.existsByFileName(poi.picture, getDatabase()))
					{
						Navigator.showJournalAlbum(this, poi.poiId);
					}
					
					break;

				case R.id.bookNowBarBtn:
				case R.id.bookNowBarBtn2:
					
					// The tag is set by the ARTICLE progress case; with no tag the click does
					// nothing.
					Object extra = v.getTag(R.string.hack_tag_sticky);
					
					if (extra != null)
					{
						Navigator.showUrlDialog(getChildFragmentManager(),
								"", extra.toString(), false);
					}
					break;
					
				default:
					// Any other id is handled by the parent fragment.
					super.onClick(v);
					break;
			}
		}
		catch (Exception e)
		{
			AndroidUtils.reportException(e, false);
		}
	}
	
	/**
	 * In the three add-to-trip modes the toggle is checked to b; in any other mode, or with no
	 * mode, it is unchecked.
	 */
	private void setToggleState(PoiButtonIconTextViewToggle toggle, boolean b)
	{
		if (guideMode != null)
		{
			switch (guideMode)
			{
			case GUIDE_BROWSER_ACCO:
			case GUIDE_BROWSER_ADD_TO_MY_TRIP:
			case GUIDE_BROWSER_ADD_TO_MY_TRIP_FROM_FAVORITE:
				
				if (b)
				{
					toggle.setChecked(b);
				}
				else
				{
					toggle.setChecked(b);
				}
				break;
				
			default:
				
				toggle.setChecked(false);
			}
		}
		else
		{
			toggle.setChecked(false);
		}
	}
	
	/**
	 * Loads the main trip and calls addToTripWithResult on a background task. It then maps the
	 * code: 10 opens the trip chooser, whose answer comes to onTripChosen; 11 asks for
	 * confirmation under CONFIRM_DIALOG_CODE_VISIBILITY_WARNING; 12 opens the itinerary date
	 * screen; -1 and any other code do nothing.
	 */
	private void checkItineraryAvailability()
	{
		new AsyncTask()
		{
			@Override
			protected Object doInBackground(Object[] params)
			{
				Trip itinerary = Trip.loadMainTrip(getDatabase());
				
				int result = addToTripWithResult(itinerary);
				
				return result;
			}
			
			@Override
			protected void onPostExecute(Object result)
			{
				Integer integer = (Integer) result;
				
				boolean destroyed = isDestroyed();
				if (!destroyed)
				{
					// The progress shown in onPreExecute is hidden only when the fragment is still
					// alive.
					hideProgress(95);
					
					switch (integer)
					{
					case 10:
						
						Navigator.showAddToTripDialog(poi.poiId,
			    				PoiDetailFragment2.this);
						
						break;
						
					case 11:
						
						ConfirmDialogFragment.showDialog(getChildFragmentManager(), getString(R.string.Cancel),
								getString(R.string.OK), getString(
								R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__),
								CONFIRM_DIALOG_CODE_VISIBILITY_WARNING,
								destroyed, null);
						
						break;
						
					case 12:
						
						ItineraryDateFragment.show(getChildFragmentManager());
						
						break;
						
					default:
						break;
					}
				}
			}
			
			@Override
			protected void onPreExecute()
			{
				showProgress(95);
			}
			
		}.execute();
	}
	
	/**
	 * Runs off the UI thread, so toggle updates go through runOnUiThread. It returns 12 for no
	 * main trip or a trip without dates. It returns 10 when the chooser is needed, 11 when the
	 * point is closed at the current day and period, and -1 after it removes or adds the visit.
	 */
	public int addToTripWithResult(Trip itinerary)
	{
		BaseMtripActivity base = ((BaseMtripActivity)getActivity());
		boolean hasDates = itinerary != null ? itinerary.hasDates() : false;
		
		if (itinerary == null)
		{
			return 12;
		}
		
		if (hasDates)
		{
			// A dated trip reaches the direct path only from the geofence activity or with mode
			// 1000, 11000 or 61000; any other case returns 10.
			if (!(base instanceof BrowseResultPoiGeofenceActivity))
			{
				if (!(getArguments() != null
						&& getArguments().getInt("mode_poi_dialog") == 1000))
				{
					if (!(getArguments() != null
							&& getArguments().getInt("mode_poi_dialog") == 11000))
					{
						if (!(getArguments() != null
								&& getArguments().getInt("mode_poi_dialog") == 61000))
						{
							return 10;
						}
					}
				}
			}
		}
		else
		{
			return 12;
		}
		
		// Outside the three add-to-trip modes the chooser dialog is used (code 10).
		switch (guideMode)
		{
		case GUIDE_BROWSER_ACCO:
		case GUIDE_BROWSER_ADD_TO_MY_TRIP:
		case GUIDE_BROWSER_ADD_TO_MY_TRIP_FROM_FAVORITE:
			break;
			
		default:
			return 10;
		}
		
		boolean remove = false;
	
		TripDao database = getDatabase();
		
		// If the point is already in the current day and period, it is removed instead. The toggle
		// is then unchecked, because isDestroyed is false inside that check.
		if (TripVisit.hasVisit(database, poi.poiId, itinerary.currentDay, 
				itinerary.currentPeriod, itinerary.dbId))
		{
			remove = TripVisit.removeVisit(poi.poiId, itinerary.currentDay, itinerary.currentPeriod,
					true, true, itinerary.dbId, true,
					base, database);
			
			if (remove)
			{
				((BaseMtripActivity)getActivity()).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (inTripToggle != null)
						{
							boolean isDestroyed = isDestroyed();
							if (!isDestroyed)
							{
								inTripToggle.setChecked( isDestroyed);
							}
						}
					}
				});
			}
		}
		else
		{
			// The date is the trip start, in GMT, plus currentDay - 1 days. For example, day 3
			// adds two days, and day 1 or lower uses the start date itself.
			Calendar calendar = Calendar.getInstance(
				TimeZone.getTimeZone("GMT"));
			
			Trip itinerary2 = Trip.loadMainTrip( getDatabase());
			
			calendar.setTimeInMillis(itinerary2.getStartDate());
			if (itinerary.currentDay >= 2)
			{
				calendar.add(Calendar.DAY_OF_MONTH, itinerary.currentDay - 1 );
			}
			
			// A closed point returns 11. If the user confirms, handleDelayedEvent adds it without
			// checking opening times again.
			if (!poi.isOpenAt(calendar.getTime(), database,
					DayPart.fromId(itinerary.currentPeriod)))
			{
				return 11;
			}
			
			remove = TripVisit.addVisitAfterLast(poi.poiId, itinerary.currentDay,
				itinerary.currentPeriod, itinerary.dbId, base, database);
		
			if (remove)
			{
				// The trip cache is cleared after a successful add, as in the other add paths, and
				// the toggle is checked on the UI thread.
				Trip.clearCache();
				
				((BaseMtripActivity)getActivity()).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (inTripToggle != null && !isDestroyed())
						{
							inTripToggle.setChecked(true);
						}
					}
				});
			}
		}
		return -1;
	}
	
	/**
	 * Handles dialog results by request code. The add response refreshes the toggle and 39 reruns
	 * the itinerary check. The visibility warning adds the point to the current day and period,
	 * and 45 shows the "added" notice before refreshing.
	 */
	@Override
	public void handleDelayedEvent(int requestCode, String tag, Object requestData)
	{
		if (requestCode == CONFIRM_DIALOG_ADD_TO_TRIP_RESPONSE)
		{
			refreshItinerary();
		}
		else if (requestCode == 39)
		{
            checkItineraryAvailability();
		}
		else if (requestCode == CONFIRM_DIALOG_CODE_VISIBILITY_WARNING)
		{
			// Runs on the calling thread, unlike the add in addToTripWithResult.
			Trip itineraryInfo = Trip.loadMainTrip( getDatabase());
			
			boolean remove = TripVisit.addVisitAfterLast(
					poi.poiId, itineraryInfo.currentDay, itineraryInfo.currentPeriod, itineraryInfo.dbId,
					(getActivity() instanceof ItemStore) ? (ItemStore) getActivity() : null,
					getDatabase());
			
			if (remove)
			{
				Trip.clearCache();
				refreshItinerary();
			}
		}
		else if (requestCode == 45)
		{
			TripUtils.showNoticeResource(getActivity(), R.string.Added_to_your_itinerary);
			
			boolean destroyed = isDestroyed();
			if (!destroyed)
			{
				if (inTripToggle != null)
				{
					new VisibilityTask().execute(new Void[0]);
				}
			}
		}
	}
	
	/**
	 * Starts a VisibilityTask only while the fragment is alive and the trip toggle still exists.
	 */
	private void refreshItinerary()
	{
		boolean destroyed = isDestroyed();
		{
			if (!destroyed)
			{
				if (inTripToggle != null)
				{
					new VisibilityTask().execute(new Void[0]);
				}
			}
		}
	}
	
	@Override
	public void onDateRangeSet(int startDay, int endDay, int fullYear)
	{
		// The chosen range is passed on to UiHelper.runSyncTask with the host activity.
		UiHelper.runSyncTask(((BaseMtripActivity)getActivity()), startDay, endDay, fullYear);
	}

	@Override
	public void onTripChosen(final int day, final int period)
	{
		// The main trip supplies the dbId for both the duplicate check and the add.
		final Trip itinerayInfo = Trip.loadMainTrip(getDatabase());
		
		// hasVisit is queried only for points already marked as used in a trip; a duplicate shows
		// a message and stops.
		if (poi.usedInTrip
			&& TripVisit.hasVisit(getDatabase(), poi.poiId, day, period, itinerayInfo.dbId))
		{
			Navigator.showOkMessageDialog(
					getActivity(),
					getString(R.string.This_point_of_interest_is_already_in_the_trip_for_this_day_and_this_period));
			
			return;
		}
		
		new AsyncTask()
		{
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
			}
			
			@Override
			protected Object doInBackground(Object[] params)
			{
				return addToTrip();
			}
			
			@Override
			protected void onPostExecute(Object result)
			{
				Boolean	success = (Boolean) result;
				if (!isDestroyed())
				{
					if (success != null && success.booleanValue())
					{
						TripUtils.showNoticeResource(getActivity(), R.string.Added_to_your_itinerary);
						
						// A successful add goes through handleDelayedEvent with the add-response
						// code, which refreshes the trip toggle.
						handleDelayedEvent(CONFIRM_DIALOG_ADD_TO_TRIP_RESPONSE, "", null);
					}
				}
			}

			private Boolean addToTrip()
			{
				try
				{
					boolean refreshPoiCacheAndDisplay = false;
					
					// When the point is the trip's current point, or the period is an
					// accommodation period, it runs checkAllVisitsWithView instead of adding a
					// visit. Either path sets usedInTrip on success.
					if ((poi.poiId == Trip.findCurrentPoiId(getDatabase()))
						|| PeriodTypeQueries.isAccommodationPeriodType(getDatabase(), period))
					{
						refreshPoiCacheAndDisplay = PointOfInterest.checkAllVisitsWithView(poi.poiId, null, getDatabase());
						if (refreshPoiCacheAndDisplay)
						{
							poi.usedInTrip = refreshPoiCacheAndDisplay;
							
							return Boolean.valueOf(refreshPoiCacheAndDisplay);
						}
					}
					else
					{
						//actually addign to trip
						int day2 = day;
						int period2 = period;
						
						refreshPoiCacheAndDisplay = TripVisit.addVisitAfterLast(poi.poiId, day2, period2, itinerayInfo.dbId,
								getActivity() instanceof ItemStore ? ((ItemStore)getActivity()) : null,
										getDatabase());
						if (refreshPoiCacheAndDisplay)
						{
							poi.usedInTrip = refreshPoiCacheAndDisplay;
						
							Trip.clearCache();
							
							return Boolean.valueOf(refreshPoiCacheAndDisplay);
						}
						
						AndroidUtils.noOp();
					}
				}
				catch (Exception e)
				{
					AndroidUtils.reportException(e, false);
				}
				
				// Reached when neither path succeeded or an exception was reported; onPostExecute
				// then shows nothing.
				return Boolean.FALSE;
			}
		}.execute();
	}
}
