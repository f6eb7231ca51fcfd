/*
 * Concrete AR screen: it loads points of interest for one chosen subject within the seek bar
 * distance of the current location, hands them to ArPoiManager for drawing, and fills an info
 * toolbar when one is tapped. Location changes, distance changes and subject taps all go through
 * scheduleLoad, which debounces a single load task posted on the main handler. Subject buttons are
 * built from the database on a background task and highlighted by selectSubject. The chosen
 * subject and distance are stored in preferences, so they are restored on the next launch. Marker
 * bitmaps are cached per subject id across loads.
 */
package com.velbevik.ar;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.ar.views.PoiMarker;
import com.velbevik.ar.views.PoiView;
import com.velbevik.dao.TripDao;
import com.velbevik.model.GuideSubject;
import com.velbevik.model.PointOfInterest;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonStrings;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.component.PriceIconTextView;
import com.velbevik.view.component.RatingTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AugmentedRealityActivity extends AugmentedActivity {

	/**
	 * Marker images are keyed by subject id, so all POIs of one subject share one bitmap. The
	 * cache is kept across loads until onDestroy clears it.
	 */
	SparseArray<Bitmap> bitmapCache = new SparseArray<Bitmap>();

	ViewGroup subjectContainer;

	private boolean    fullGuideUnlocked;

	private LinearLayout infoToolbar;
	ScrollView descriptionScroll;


	private DecimalFormat distanceFormat;
	private TextView      distanceText;
	private String        lastPoiName;
	TextView              selectedSubjectView = null;
	/**
	 * The subject whose POIs are loaded. It is -1 until restored from preferences or defaulted to
	 * the first listed subject.
	 */
	int                   subjectId;
	private boolean       metricUnits;
	private View          notCalibrateView;

	private View previousBar;

	private Handler  handler  = new Handler ();
	/**
	 * Runs on the main thread through handler. ArPoiManager is cleared before the location check,
	 * so with no known location the overlay ends up empty rather than showing old POIs.
	 */
	private Runnable loadTask = new Runnable() {
		@Override public void run () {
			try {
				final boolean finishing = isFinishing();
				if (finishing) {
					return;
				}

				List<PoiView> poiViews = new ArrayList<PoiView>();
				ArPoiManager.clear();
				if (currentLocation == null) {
					return;
				}

				Cursor poiCursor = null;
                try {
					final TripDao dao = TripDao.getInstance(getApplicationContext());
					// The query radius is the raw seek bar progress around the current location,
					// limited to the current subject.
					poiCursor = PointOfInterest.queryPoiDetailsInBounds(subjectId, new org.mapsforge.geo.GeoCoordinate(currentLocation.getLatitude(), currentLocation.getLongitude()), distanceBar.getProgress(), dao);
					final Context context = getApplicationContext();

                    // Iterate over all POI and create views.
                    while (poiCursor != null && poiCursor.moveToNext() && !isFinishing()) {
                        try {
							final PointOfInterest poi = PointOfInterest.fromCursor (poiCursor);

                            //
                            // Reuse or create the marker image for the subject.
                            //

                            Bitmap image   = null;
                            int    poiSID = poi.subjectId;

                            image = bitmapCache.get(poiSID);
                            if (image == null) {

                                Drawable marker = MarkerViewFactory.createMarkerDrawable(
                                        poi.color,
                                        poi.symbol,
                                        context,
                                        null);

                                image   = AugmentedRealityActivity.toBitmap(marker);
                                bitmapCache.put(poiSID, image);
                            }

                            //
                            // Create the view.
                            //

                            final PoiMarker poiView = new PoiMarker(
									poi.name,
									poi.getLatitude(),
									poi.getLongitude(),
									image,
									FontCache.getOpenSansRegular(getApplicationContext()),
									poi.poiId);

                            //
                            // Initialize poiView with data in POI.
                            //

                            poiView.pointOfInterest = poi;         // Keep a link to the POI.
                            // Sets the view's position relative to the user before the list is
                            // published.
                            poiView.updateLocation(currentLocation); // Trigger update with current location.
                            poiViews .add(poiView);
                        } catch (Exception e) {
                            AndroidUtils.reportException(e, finishing);
                        }
                    }

                    // Update ArPoiManager POI list.
                    if (!isFinishing()) {
                        // The new list replaces the old one only when the load ends while the
                        // activity is not finishing.
                        ArPoiManager.setPoiViews(poiViews);
                    }

                } catch (Exception e) {
                    AndroidUtils.reportException(e, finishing);
                } finally {
                    // The cursor is closed on every path, including when the query itself threw.
                    AndroidUtils.closeCursor(poiCursor);
                }

            } catch (Exception e) {
                AndroidUtils.reportException (e, false);
            }
        }
    };


	//
	// Helpers
	//

	public static final Bitmap toBitmap(Drawable drawable) {
		// A BitmapDrawable hands back its own bitmap. Any other drawable is rendered into a new
		// ARGB_8888 bitmap at its intrinsic size.
		final Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// Some drawables have no intrinsic width/height (e.g. solid colours).
			int width  = drawable.getIntrinsicWidth();
			int height = drawable.getIntrinsicHeight();
			// Sizes are clamped to at least 1 because Bitmap.createBitmap rejects zero or negative
			// sizes, so -1 by -1 becomes 1x1.
			if (width  <= 0) width = 1;
			if (height <= 0) height = 1;

			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	//
	// Events
	//

	@Override public final void     onSensorsReady (                                                     ) {
		Navigator.startGuideActivity((Context) this);
	}

	@Override public final void     onLocationChanged (int oldAccuracy, int newAccuracy, Location newLocation) {
		super.onLocationChanged(oldAccuracy, newAccuracy, newLocation);

		// Schedule data refresh.
		scheduleLoad();
	}

	/**
	 * The base seek bar listener calls this on each change. It persists the distance, hides the
	 * info toolbar and description, updates the distance label and queues a reload.
	 */
	@Override protected final void  refreshAugmentedView (                                               ) {
		super.refreshAugmentedView();

		if (distanceBar == null) {return;}

		// Update ui.
		preferences.putInt("com.velbevik.pref.key.ar.distance", distanceBar.getProgress());
		resetSelection();
		showDistance  (distanceBar.getProgress(), metricUnits);
		scheduleLoad();
	}

	@Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
		if (sensor == null) {
			return;
		}
		// Since && binds tighter than ||, calibrationNeeded alone shows the hint. Otherwise the
		// hint shows only when a magnetic or accelerometer sensor reports accuracy 0 or 1, the
		// platform's unreliable and low levels. Any other report hides it.
		if(calibrationNeeded || (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD || sensor.getType() == Sensor.TYPE_ACCELEROMETER) && (accuracy == 0 || accuracy == 1)) {
			if (notCalibrateView != null) {
				notCalibrateView.setVisibility(View.VISIBLE);
			}
		} else if (notCalibrateView != null) {
			notCalibrateView.setVisibility(View.GONE);
		}
	}


	//
	// Lifecycle
	//

	@Override protected final void initActivity(final Bundle savedInstanceState) {
		try {
			super.initActivity(savedInstanceState);
			AnalyticsLogger.logActivityView("AR");

			enableUpdates(true, false);
			TripDao.getInstance(getApplicationContext());
			final Context context = getApplicationContext();

			notCalibrateView = findViewById(R.id.notCalibrateLL);
			notCalibrateView.setVisibility(View.GONE);

			// Two-decimal distance formatter.
			distanceFormat = new DecimalFormat ();
			// Minimum and maximum fraction digits are both 2, so 3 formats as 3.00 and 1.234 as
			// 1.23.
			distanceFormat.setMaximumFractionDigits(2);
			distanceFormat.setMinimumFractionDigits(2);

			// Cache current units setting.
			metricUnits = AppPreferences.usesMetricUnits(context);

			// The flag is assigned false right before the check, so this path hides the previous
			// bar.
			this.fullGuideUnlocked = false;
			previousBar            = findViewById(R.id.previousBarLL_ref);
			if (previousBar != null) {
				if (fullGuideUnlocked) {
					previousBar.setVisibility(View.VISIBLE);

					final View  upgradeBtn    = findViewById(R.id.upgradeBtn);

					AppSettings.getInstance(context);
					final int   placeCount    = AppPreferences.getMapMode(AppSettings.getAppName(context), context);
					final TextView more_item  = (TextView) findViewById(R.id.moreItemTV);
					// Falls back to 1000 when the stored count is zero or negative.
					more_item.setText(getString(R.string.Get__STRING_places_in_the_full_guide_with_additional_features, (placeCount <= 0 ? 1000 : placeCount) + ""));

					// Set upgrade button.
					upgradeBtn.setOnClickListener(new UpgradeClickListener(this));
				} else {
					previousBar.setVisibility(View.GONE);
				}
			}


			// UI references
			subjectContainer = (ViewGroup)findViewById(R.id.arSubjectLL);
			distanceText     = (TextView )findViewById(R.id.distancePoiViewTV);
			showDistance(distanceBar.getProgress(), metricUnits);
			// Description view
			descriptionScroll = (ScrollView)findViewById(R.id.descriptionScrollView);
			descriptionScroll.setVisibility(View.GONE);
			// The description panel takes half the display height minus 20 pixels, so a 1920-pixel
			// display gives 940.
			descriptionScroll.getLayoutParams().height = this.getWindowManager().getDefaultDisplay().getHeight()/2 - 20;
			// POI info toolbar
			infoToolbar = (LinearLayout)findViewById(R.id.arInfoToobarLL);
			infoToolbar.setVisibility(View.INVISIBLE);

			// One layout params object is shared by every subject button that onPostExecute adds.
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(2, 1, 2, 1);
			params.gravity = Gravity.CENTER;

			// Init subject id.
			subjectId = preferences.getInt("com.velbevik.pref.key.ar.subject", -1);

			// Init subject views
			new AsyncTask () {
				@Override protected Object doInBackground(Object[] o) {
					return loadSubjectViews ();
				}

				// Runs on the UI thread. It adds the buttons in query order and highlights the one
				// loadSubjectViews matched to subjectId.
				@Override protected void onPostExecute(Object result) {
					final ArrayList<View> subjectViews = (ArrayList<View>)result;

					super.onPostExecute(subjectViews);

					// Skip when the activity is finishing or nothing was loaded.
					final boolean finished = isFinishing ();
					if (finished || subjectViews == null || subjectViews.isEmpty()) {return;}
					if (subjectContainer == null) {return;}

					try {
						for (final View subjectView : subjectViews) {
							subjectContainer.addView(subjectView, params);
						}
						subjectContainer.invalidate();

						// Select saved subject in UI.
						selectSubject(selectedSubjectView);

					} catch (Exception e) {
						AndroidUtils.reportException(e, finished);
					}
				}

				private ArrayList<View> loadSubjectViews () {

					Cursor subjectsCursor = null;
					try {
						ArrayList<View> views = new ArrayList<View>();
						subjectsCursor = GuideSubject.getSubjectScreenItems(TripDao.getInstance(getApplicationContext()), 1);
						if (subjectsCursor == null || subjectsCursor.getCount() <= 0) {
							// A null result, on no rows or on any failure, tells onPostExecute to
							// add nothing.
							return null;
						}

						// Inflater for subjects.
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

						while (subjectsCursor.moveToNext()) {
							try {
								final int subId = subjectsCursor.getInt(subjectsCursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
								final boolean subTP = "free_text".equalsIgnoreCase(subjectsCursor.getString (subjectsCursor.getColumnIndex("ZTYPE")));

								// The first listed subject becomes the default when none was saved.
								if (subTP) {continue;}
								if (subjectId == -1) {
									subjectId = subId;
								}

								final String bgColor = subjectsCursor.getString(subjectsCursor.getColumnIndex("ZA_MAINCOLOR"));
								String symbol    = subjectsCursor.getString(subjectsCursor.getColumnIndex("ZSYMBOL")   );
								// subTP is always false here because free_text rows were skipped.
								// The view is therefore not attached to the container;
								// onPostExecute adds it.
								TextView subjectView  = (TextView) inflater.inflate(R.layout.guide_browser_around_subject, subjectContainer, subTP);

								// Options
								if (AppUtils.isBlank(symbol)) symbol = CommonStrings.DEFAULT_SYMBOL;
								subjectView.setText           (           symbol                    );

								// Listeners.
								subjectView.setOnClickListener(new SubjectClickListener(subId));

								if (subId == subjectId) {
									selectedSubjectView = subjectView;
								}

								final int selectedColor = AndroidUtils.getColorCompat(context, R.color.TGUltraLightGreyColor);
								// Every button starts grey. Its own color, stored in the tag
								// below, is applied only when selectSubject picks it.
								subjectView.setBackgroundColor( selectedColor );

								// The button color is the subject's main color, or ultra light
								// grey when that color is blank.
								int sel =
										AppUtils.isBlank(bgColor) ?
												AndroidUtils.getColorCompat(context, R.color.TGUltraLightGreyColor) :
													AndroidUtils.parseColorSafe(bgColor);

												subjectView.setTextColor (Color.WHITE);
												// selectSubject reads this tag back and casts it to
												// Integer.
												subjectView.setTag       (R.string.hack_tag_sticky, sel);

												// Add to container.
												views.add(subjectView);

							} catch (Exception e) {
								AndroidUtils.reportException(e, false);
							}
						}

						return views;
					} catch (Exception e) {
						return null;
					} finally {
						AndroidUtils.closeCursor(subjectsCursor);
					}
				}
			}.execute();

			// Close button.
			findViewById(R.id.closeToolBarInfoIM).setOnClickListener(new CloseToolbarClickListener(this));
			findViewById(R.id.cancelARBtn).setOnClickListener(new CancelClickListener(this));

			// Store current distance.
			if (distanceBar != null) {
				// Writes the restored distance back, so the stored value matches the bar.
				preferences.putInt("com.velbevik.pref.key.ar.distance", distanceBar.getProgress());
			}

			// Initial step.
			resetSelection ();
			showDistance(distanceBar.getProgress(), metricUnits);
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();

		this.notCalibrateView = null;
		// With handler and loadTask null, scheduleLoad does nothing after destroy.
		this.handler          = null;
		this.loadTask         = null;
		this.distanceText     = null;
		this.infoToolbar      = null;
		this.descriptionScroll= null;
		this.lastPoiName      = null;
		this.selectedSubjectView = null;
		this.subjectContainer = null;
		this.distanceFormat   = null;
		this.previousBar      = null;

		if (bitmapCache != null) {
			bitmapCache.clear();
			bitmapCache = null;
		}
	}

	/**
	 * Clears the selected id so the layout stops drawing the overlay, and hides the toolbar and
	 * the description. It needs infoToolbar and descriptionScroll, which initActivity looks up.
	 */
	final void resetSelection () {
		ArPoiManager.setSelectedPoiId(-1);
		infoToolbar.setVisibility(View.INVISIBLE);
		descriptionScroll.setVisibility(View.GONE);
		updatePreviousBar();
	}

	@Override protected final void onPoiSelected(PoiView poi) {
		if (poi == null || poi.pointOfInterest == null) {return;}

		// Formats and stores the distance text on the POI before distanceText is read further
		// down.
		poi.pointOfInterest.setDistance(getApplicationContext(), poi.getDistance(), metricUnits);

		PointOfInterest p = poi.pointOfInterest;

		if (p != null) {
			// Refill the views only when another POI is selected.
			if ( lastPoiName == null || ! lastPoiName .equalsIgnoreCase(p.name) ) {
				// Set poi info
				((TextView)findViewById(R.id.poiNameTV     )).setText (p.name        );
				((TextView)findViewById(R.id.categoryNameTV)).setText (p.categoryName);

				RatingTextView rating = (RatingTextView)findViewById(R.id.arRatingBar);
				rating.setVisibility(View.VISIBLE);
				rating.setRating(p.rating);

				PriceIconTextView price = (PriceIconTextView) findViewById(R.id.arPriceIV);
				// A price range of zero or less hides the price icon and blanks its text.
				if (p.priceRange > 0) {
					price.setLevel(p.priceRange, false);
					price.setVisibility(View.VISIBLE);
				} else {
					price.setVisibility(View.INVISIBLE);
					price.setText("");
				}

				// Description

				View   descriptionIcon = findViewById(R.id.arIconDescriptionIV );
				descriptionScroll.setVisibility(View.GONE);
				boolean noDescription = AppUtils.isBlank(p.description);
				if (!noDescription) {
					descriptionIcon.setVisibility(noDescription ? View.GONE : View.VISIBLE);
					TextView text = (TextView)findViewById(R.id.descriptionTV);
					text.setText(AndroidUtils.htmlToPlainText(p.description));
					DescriptionClickListener listener = new DescriptionClickListener(this);
					text.setOnClickListener(listener);
					descriptionIcon.setOnClickListener(listener);
					findViewById(R.id.arDescripLL).setOnClickListener(listener);
				} else {
					descriptionIcon.setVisibility(View.GONE);
				}

				//
				// Set availability / distance line
				//

				TextView   pDistance   = null;
				StringBuilder textBuffer = new StringBuilder ();

				// Compute availability.
				pDistance   = ((TextView)findViewById(R.id.openAndDistanceTV));
				// Open or Close comes from checking the current instant against the POI's
				// availability data in the database.
				Date dateNow = Calendar.getInstance (TimeZone.getTimeZone("GMT")).getTime();
				if (p.isAvailableOn (dateNow, TripDao.getInstance(getApplicationContext ()))) {
					textBuffer.append (getString (R.string.Open)).append ("\n");
				} else {
					textBuffer.append (getString (R.string.Close)).append ("\n");
				}

				// Append distance.
				if (p.distanceText != null) {
					textBuffer.append(getString(R.string.STRING_away, p.distanceText));
				}

				// Fill data.
				pDistance.setText (textBuffer.toString ());

				// Remember the shown POI.
				lastPoiName = p.name;
			}

			infoToolbar.setVisibility (View.VISIBLE);
			if (fullGuideUnlocked) {
				if (previousBar != null) {
					previousBar.setVisibility (View.GONE);
				}
			}
		}
		// The id is set after the toolbar is filled, and the layout draws the overlay for it on
		// its next draw.
		ArPoiManager.setSelectedPoiId(poi.pointOfInterest.poiId);
	}

	@Override protected final void onTouchOutside() { resetSelection(); }


	/**
	 * Click handler for one subject button. It switches the loaded subject, persists it,
	 * highlights the button and queues a reload.
	 */
	final class SubjectClickListener implements View.OnClickListener {

		//
		// Values
		//

		private final int subjectId;


		//
		// Constructor
		//

		public SubjectClickListener(final int subjectId) {
			this.subjectId = subjectId;
		}


		//
		// Events
		//

		@Override public final void onClick(View view)        {
			if (!(view instanceof TextView)) {return;}

			// Reset info views.
			resetSelection ();
			// The selection is cleared even when the id is not positive; in that case nothing else
			// changes.
			if (subjectId <= 0) {return;}

			// Reload POI dataset.
			AugmentedRealityActivity.this.subjectId = subjectId;
			preferences.putInt("com.velbevik.pref.key.ar.subject", subjectId);

			// Update selection display.
			selectSubject ((TextView)view);
			scheduleLoad  ();
		}

	}


	//
	// Helpers
	//

	private void showDistance(double distanceKm, boolean metricSystem) {
		if (distanceText != null) {
			distanceText.setText(getString(R.string.Max_distance_tow_points__STRING, MapUtils.formatDistance(getApplicationContext(), distanceKm, metricSystem)));
		}
	}

	private void scheduleLoad () {
		// Debounce: each call cancels the pending load and posts it again 400 ms later, so a burst
		// of seek bar moves runs one load.
		if (handler != null && loadTask != null && !isFinishing()) {
			handler.removeCallbacks (loadTask);
			handler.postDelayed     (loadTask, 400);
		}
	}

	private void updatePreviousBar () {
		if (previousBar != null) {
			if (fullGuideUnlocked) {
				if (fullGuideUnlocked) {
					previousBar.setVisibility(View.VISIBLE);
				} else {
					previousBar.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Paints the chosen button with the color from its tag, and every other TextView child light
	 * grey.
	 */
	private void selectSubject(TextView subjectView) {
		if (null == subjectView) {return;}
		selectedSubjectView = subjectView;

		// Update sticky style.
		selectedSubjectView.setBackgroundColor((Integer)selectedSubjectView.getTag(R.string.hack_tag_sticky));

		int subjectViewsCount = subjectContainer.getChildCount();
		for (int i = 0; i < subjectViewsCount; ++i) {
			View subView = subjectContainer.getChildAt(i);
			if (!(subView instanceof TextView) || subView == subjectView) {continue;}

			// Update background on non sticky subjects
			subView.setBackgroundColor( AndroidUtils.getColorCompat(getApplicationContext(), R.color.TGLightGreyColor) );
		}
	}

	// Shows or hides the description text.
	final void toggleDescription () {
		// Toggles between VISIBLE and GONE. An INVISIBLE panel counts as hidden and becomes
		// visible.
		if (descriptionScroll.getVisibility() == View.VISIBLE) {
			descriptionScroll.setVisibility(View.GONE);
			return;
		}
		descriptionScroll.setVisibility(View.VISIBLE);
	}

	final void upgradeToFullGuide () {
		final Context context = getApplicationContext();
		AppSettings.getInstance(context);
		// Starts the purchase flow under this app's name.
		launchPurchase(AppSettings.getAppName(context), true);
	}

	final void returnToGuide () {
		Navigator.startGuideActivity((Context) this);
	}

}
