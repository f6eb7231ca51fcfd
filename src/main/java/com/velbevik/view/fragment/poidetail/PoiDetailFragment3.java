/*
 * Shows the details of one point of interest inside a detail fragment. initViews looks up and
 * configures the views once. bindPage then loads the record on a background task and sends each
 * piece (image, title and contact buttons, description, booking flag, nearby flag, contact text,
 * related-items cursor) through publishProgress, tagged with an integer key. onProgressUpdate
 * switches on that key and updates the matching views on the UI thread, skipping work while the
 * activity is finishing. The poi and locatable fields are written in the background and later read
 * on the UI thread, and onDestroy nulls the view fields, which is why several handlers null-check
 * them.
 */
package com.velbevik.view.fragment.poidetail;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.Picture;
import com.velbevik.model.PointOfInterest;
import com.velbevik.net.ImageUrls;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.poi.PoiDao;
import com.velbevik.osm.views.overlay.CompassView;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontCache;
import com.velbevik.view.task.BaseAsyncTask;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.PoiButtonIconTextViewToggle;
import com.velbevik.view.component.RoundedBkgLinearLayout;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.component.list.LinearListView;
import com.velbevik.view.fragment.poireview.ContactButtonsHandler;
import com.velbevik.view.web.WebViewHelper;

import java.util.Locale;

/**
 * Fragment variant that uses a parallax picture header, a compass and an inline list of related
 * items.
 */
public final class PoiDetailFragment3 extends PoiDetailFragment {

  private View contactInfoContainer, nearByContainer, nearBySeparator, descriptionContainer, bookingInfo;
  private PoiButtonIconTextViewToggle locateOnMapButton, routeButton;
  private LinearListView linkedPoiList;
  private TextView descriptionView, titleView, contactInfoView, categoryView, bookInfoButton;
  /**
   * Owns the call, website and email buttons; it is cleared in onDestroy before being dropped.
   */
  private ContactButtonsHandler infoPanel;
  /**
   * Period passed to PointOfInterest.loadPoi; it comes from the "period" argument.
   */
  private int period;
  /**
   * While false, the booking flag is always published and the website button may show; while true,
   * both depend on the record's data.
   */
  private boolean hideFooter;

  public PoiDetailFragment3() {
  }

  /**
   * Drops references to views that belong to the destroyed layout. Handlers that can still run
   * afterwards null-check several of these fields.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    new StringBuilder("onDestroy poi ").append(pageNum);
    AndroidUtils.noOp();
    contactInfoContainer = null;
    locateOnMapButton = null;
    routeButton = null;
    titleView = categoryView = null;
    nearByContainer = nearBySeparator = null;
    descriptionView = null;
    descriptionContainer = null;
    linkedPoiList = null;
    contactInfoView = null;

    // clearViews runs first so the handler releases its own view references.
    if (infoPanel != null) {
      infoPanel.clearViews();
      infoPanel = null;
    }

    bookingInfo = null;
    bookInfoButton = null;
  }

  /**
   * compassView is only set in initViews, so a null value means the views are not built yet and
   * updates must wait.
   */
  @Override
  public boolean shouldSkipUpdate() {
    return compassView == null || super.shouldSkipUpdate();
  }

  @Override
  public void onImportFinished(Integer result, Integer progress, String messageKey) {
    // do nothing here
  }

  /**
   * A picture tap first shows page 95. It then checks on a worker thread whether the picture file
   * is already stored. If so, it opens the journal album for this poi and then calls
   * showDialog(95). Any other view goes to the parent's click handling.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    if (v.getId() == R.id.pictureAttractionDescription) {
      new AsyncTask<Void, Void, Boolean>() {

        @Override
        protected Boolean doInBackground(Void... arg0) {
          return checkPicture();
        }

        @Override
        protected void onPostExecute(Boolean picture) {
          super.onPostExecute(picture);
          // Navigation and dialogs need a live activity, so both are skipped when it is finishing.
          if (isActivityFinishing() == false) {
            if (picture.booleanValue()) {
              Navigator.showJournalAlbum(PoiDetailFragment3.this, poi.poiId);
            }
            showDialog(95);
          }
        }

        private Boolean checkPicture() {
          try {
            // Any failure is reported and counts as "no picture", so the tap then only shows the
            // dialog.
            return Picture.existsByFileName(poi.picture, getDatabase());
          } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return Boolean.FALSE;
          }
        }

        @Override
        protected void onPreExecute() {
          super.onPreExecute();
          showPage(95);
        }
      }.execute();
    } else {
      super.onClick(v);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Bundle bundle = getArguments();
    // Defaults apply only without a bundle. With a bundle, Bundle.getInt returns 0 for a missing
    // key, so pageNum, period and poiDialogMode become 0 rather than 1, 1 and 1000.
    pageNum = bundle != null ? bundle.getInt("num") : 1;

    period = bundle != null ? bundle.getInt("period") : 1;

    poiDialogMode = bundle != null ? bundle.getInt("mode_poi_dialog") : 1000;

    // The application context is used so the colour lookups keep no reference to the activity.
    Context applicationContext = getActivity().getApplicationContext();
    compassCircleColor = AndroidUtils.getColorCompat(applicationContext, R.color.compass_circle_color);
    compassCircleColorNoPicture = AndroidUtils.getColorCompat(applicationContext, R.color.compass_circle_color_no_picture);
  }

  @Override
  protected void initViews(View v) {
    ScrollViewParallaxAnim scroller2 = (ScrollViewParallaxAnim) v.findViewById(R.id.scrollParaAnim);
    scroller2.setParallaxView(R.id.pictureAttractionDescription);
    placeholderView = v.findViewById(R.id.pictoImag);
    placeholderView.setBackgroundColor(AndroidUtils.getColorCompat(v.getContext(), R.color.darkGreyColor_shadow));

    imageView = (ImageViewWithCallBack) v.findViewById(R.id.pictureAttractionDescription);
    imageView.setImageCallBack(imageCallback);
    imageView.setVisibility(View.VISIBLE);
    // Sets the header to a third of the screen height, for example 1920 px gives 640 px, before
    // the first layout.
    imageView.getLayoutParams().height = screenInfo.height / 3;
    imageView.setOnClickListener(PoiDetailFragment3.this);

    titleView = (TextView) v.findViewById(R.id.titlePoiTV);
    compassView = (CompassView) v.findViewById(R.id.compassCV);
    compassView.setVisibility(View.VISIBLE);
    roundedLayout = (RoundedBkgLinearLayout) v.findViewById(R.id.compassRBLL);
    roundedLayout.setVisibility(View.GONE);
    addressView = (TextView) v.findViewById(R.id.distanceTextView);
    bookingInfo = v.findViewById(R.id.bookingInfo);
    bookingInfo.setVisibility(View.GONE);
    bookInfoButton = (TextView) bookingInfo.findViewById(R.id.bookInfoBtn);
    bookInfoButton.setOnClickListener(this);

    titleView = (TextView) v.findViewById(R.id.titlePoiTV);
    categoryView = (TextView) v.findViewById(R.id.categoryTV);

    nearByContainer = v.findViewById(R.id.nearByInc);
    nearBySeparator = v.findViewById(R.id.separator_nearByInc);

    locateOnMapButton = (PoiButtonIconTextViewToggle) v.findViewById(R.id.locateOnMapBtn);
    // Each toggle gets an upper-cased label in the device locale plus two short glyph strings.
    locateOnMapButton.setTexts(getString(R.string.Map).toUpperCase(Locale.getDefault()), " M ", " M ");
    locateOnMapButton.setChecked(false);
    locateOnMapButton.setOnClickListener(this);
    routeButton = (PoiButtonIconTextViewToggle) v.findViewById(R.id.routeBtn);
    routeButton.setTexts(getString(R.string.Directions).toUpperCase(Locale.getDefault()), " e ", " e ");
    routeButton.setChecked(false);
    routeButton.setOnClickListener(this);
    locateOnMapButton.setOnClickListener(this);
    routeButton.setOnClickListener(this);

    contactInfoView = (TextView) v.findViewById(R.id.contactInfo);
    contactInfoContainer = v.findViewById(R.id.contactInfoInc);
    // init buttons
    infoPanel = new ContactButtonsHandler(v, this);
    descriptionView = (TextView) v.findViewById(R.id.descriptionTV);
    // Removes any line limit so the full description is shown inside the scroll view.
    descriptionView.setMaxLines(Integer.MAX_VALUE);
    descriptionContainer = v.findViewById(R.id.descriptionInc);
    descriptionContainer.setOnClickListener(this);

    // In mode 141000 the nearby section is hidden and gets no listener. bindPage also skips the
    // nearby lookup in this mode, so the section stays hidden.
    if (poiDialogMode == 141000) {
      nearByContainer.setVisibility(android.view.View.GONE);
      nearBySeparator.setVisibility(android.view.View.GONE);
    } else {
      nearByContainer.setOnClickListener(this);
    }

    linkedPoiList = (LinearListView) v.findViewById(R.id.linkedPoiLV);
  }

  /**
   * pos is used as the poi id, not as a list position. The lock covers only creating and starting
   * the task; loading runs later on a worker thread.
   */
  @Override
  public synchronized void bindPage(final int pos) {
    new BaseAsyncTask() {

      @Override
      protected Object doInBackground() {
        return loadDetails();
      }

      private Boolean loadDetails() {
        try {
          final TripDao database = getDatabase();
          final Context context = database.context;

          AppPreferences.usesMetricUnits(context);

          // loadPoi assigns the shared poi field, which the UI-thread callbacks read later.
          final int poiId = pos;
          poi = PointOfInterest.loadPoi(poiId, period, database);
          // if no subject, don't do anything
          if (poi == null || poi.subjectId <= 0) {
            return Boolean.FALSE;
          }

          final String picture = poi.picture;
          final int pictureId = poi.pictureId;
          // A URL is built only for a non-blank picture name with a positive id. Otherwise null
          // goes to ImageLoader along with the name and title.
          final String imageUrl = !AppUtils.isBlank(picture) && pictureId > 0
              ? ImageUrls.buildImageUrl(pictureId, picture)
              : null;
          // Key 1118 carries the picture name, title and URL in values[1] to values[3].
          publishProgress(Integer.valueOf(1118),
                  picture,
                  poi.title,
                  imageUrl);

          // fetch route
          locatable = poi.isValid();
          publishProgress(Integer.valueOf(1110), poi);

          // descr
          Object spannedDescription = WebViewHelper.toSpanned(poi.description, context);
          // A null description becomes "", which is not Spanned, so the description section is
          // hidden.
          publishProgress(Integer.valueOf(112), spannedDescription == null ? "" : spannedDescription);

          // booking
          if (hideFooter == false || !AppUtils.isBlank(poi.bookingUrl)) {
            publishProgress(Integer.valueOf(1114), poi.checkedIn || !AppUtils.isBlank(poi.bookingUrl));
          }

          if (poiDialogMode != 141000) {
            publishProgress(Integer.valueOf(114), Boolean.valueOf(PointOfInterest.hasPoiNearLocation(database, poi)));
          }

          // contact infos
          final String contactInfo = poi.getSubtitle();
          Object tmpSpanned = null;
          // Non-blank subtitles are converted from HTML to Spanned. A null or blank subtitle is
          // passed unchanged, and the handler for key 115 then shows an empty, hidden contact
          // section.
          if (AppUtils.isBlank(contactInfo) == false && contactInfo.trim().length() > 0) {
            tmpSpanned = AndroidUtils.htmlToSpanned(contactInfo);
          } else {
            tmpSpanned = contactInfo;
          }
          publishProgress(Integer.valueOf(115), tmpSpanned);
          Cursor cursor = PoiDao.queryByShareId(getDatabase(), poi.shareId);
          // The cursor's position is reset before it is handed to the UI thread, where the list
          // adapter takes it over.
          publishProgress(Integer.valueOf(1212), AndroidUtils.resetCursorPosition(cursor));
        } catch (Exception e) {
          // Values already published stay applied, so a failure midway leaves the later sections
          // in their previous state.
          AndroidUtils.reportException(e, false);
        }

        return Boolean.FALSE;
      }

      // Each update needs a key plus at least one value. The key is parsed from its text, so any
      // Integer works. The outer catch reports errors so one bad update does not break the
      // following ones.
      @Override
      protected void onProgressUpdate(Object[] values) {
        try {
          if (values == null || values.length < 2 || values[0] == null) {
            return;
          }

          final int current = Integer.valueOf(values[0].toString()).intValue();

          "current ".concat(String.valueOf(current));
          AndroidUtils.noOp();
          if (current == 112) {// description
            try {
              boolean activityFinishing = isActivityFinishing();
              if (!activityFinishing && descriptionContainer != null && descriptionView != null) {
                Object valu = values[1];
                // Only a non-empty Spanned counts as a description. Plain strings, including "",
                // hide the section.
                boolean isDescriptionAvailable = valu != null && valu instanceof Spanned && valu.toString().trim().length() > 0;

                descriptionContainer.setVisibility(activityFinishing || isDescriptionAvailable == false ? View.GONE : View.VISIBLE);
                descriptionView.setVisibility(activityFinishing || isDescriptionAvailable == false ? View.GONE : View.VISIBLE);

                if (isDescriptionAvailable) {
                  descriptionView.setText((Spanned) valu);
                  descriptionView.invalidate();
                  descriptionView.forceLayout();
                }
              }
            } catch (Exception e) {
              if (descriptionContainer != null) {
                descriptionContainer.setVisibility(View.GONE);
              }
            }
          } else if (current == 1110) {// center compass!

            // Refreshes the position from the last known location before pointing the compass at
            // the poi's coordinates.
            onLocationUpdated(5000, 3992, LocationProvider.getInstance().getLastLocation());
            if (poi != null) {
              updateCompass(poi.getLatitude(), poi.getLongitude(), 1.0F);
            }

            if (!isActivityFinishing()) {
              if (values[1] != null && values[1] instanceof PointOfInterest) {
                PointOfInterest poiValue = (PointOfInterest) values[1];

                titleView.setText(poiValue.title);
                if (poiValue.categoryName != null) {
                  categoryView.setText(poiValue.categoryName);
                } else {
                  // INVISIBLE keeps the category's space in the layout, so the title does not move
                  // when there is no category.
                  categoryView.setVisibility(View.INVISIBLE);
                }
                boolean hasContactNumber = !AppUtils.isBlank(poiValue.phone);
                // Each contact button is shown only when its field has usable data.
                infoPanel.callButton.setVisibility(hasContactNumber ? View.VISIBLE : View.GONE);

                boolean isUrlValid = AndroidUtils.isUrlValid(poiValue.homepage);
                infoPanel.websiteButton.setVisibility(hideFooter == false && isUrlValid ? View.VISIBLE
                    : View.GONE);

                // An email needs more than three characters: a 3-character value is hidden and a
                // 4-character one is shown.
                infoPanel.emailButton.setVisibility(poiValue.email != null && poiValue.email.length() > 3 ? View.VISIBLE
                    : View.GONE);
              }
            }
          } else if (current == 1114) {
            if (!isActivityFinishing() && bookingInfo != null) {
              // Visible only for a Boolean TRUE; null or any other type hides the row.
              bookingInfo.setVisibility(values[1] == null || !(values[1] instanceof Boolean) || !((Boolean) values[1]).booleanValue()
                  ? View.GONE
                  : View.VISIBLE);
            }
          } else if (current == 1118) {
            if (isActivityFinishing()) {
              return;
            }

            final Object pictureObject = values[1];
            final Object titleObject = values[2];
            final Object imageUrlObject = values[3];
            // When both picture and title are null there is nothing to draw, so the image
            // callback's failure path shows the placeholder.
            final boolean pictureIsBlank = pictureObject == null && titleObject == null;
            if (pictureIsBlank) {
              imageCallback.onImageFailed();
              return;
            }
            final String imageName = pictureObject != null ? pictureObject.toString() : null;
            final String title = titleObject != null ? titleObject.toString() : null;

            // This second check also catches empty or blank strings, which passed the null test
            // above.
            if ((AppUtils.isBlank(imageName)) && AppUtils.isBlank(title)) {
              // we have neither image nor text, so display placeholder
              imageCallback.onImageFailed();
              return;
            }

            final String imageUrl = imageUrlObject != null ? imageUrlObject.toString() : null;
            ImageLoader.load(imageName, imageUrl, imageView, title);
          } else if (current == 1212) { // related attractions
            boolean activityFinishing = isActivityFinishing();
            if (activityFinishing) {
              return;
            }
            // The adapter is created on the first bind and then reused, so later binds only swap
            // in the new cursor.
            final TravelRowAdapter listAdapter = (TravelRowAdapter) linkedPoiList.getAdapter();
            // The list is hidden first and shown again only when a cursor arrives. Any other value
            // clears the adapter's data.
            linkedPoiList.setVisibility(View.GONE);
            if (values[1] != null && values[1] instanceof Cursor) {
              linkedPoiList.setVisibility(activityFinishing ? View.GONE : View.VISIBLE);
              Cursor relatedPoiCursor = (Cursor) values[1];

              if (listAdapter != null) {
                listAdapter.swapCursor(relatedPoiCursor);
              } else {
                final Context context = getActivity().getApplicationContext();
                linkedPoiList.setAdapter(new TravelRowAdapter(relatedPoiCursor, context));
              }
            } else {
              if (listAdapter != null) {
                listAdapter.swapCursor(null);
              }
            }
          } else if (current == 114) { // nearest Attraction
            boolean activityFinishing = isActivityFinishing();
            if (!activityFinishing && nearByContainer != null && nearBySeparator != null) {
              // The nearby section shows only for a Boolean TRUE from hasPoiNearLocation.
              boolean hasNearPoi = values[1] != null && (values[1] instanceof Boolean) && ((Boolean) values[1]).booleanValue();
              nearByContainer.setVisibility(activityFinishing || hasNearPoi == false ? View.GONE : View.VISIBLE);
              nearBySeparator.setVisibility(activityFinishing || hasNearPoi == false ? View.GONE : View.VISIBLE);
            }
          } else if (current == 115) {// subtitle (contact info)
            try {
              boolean activityFinishing = isActivityFinishing();
              if (!activityFinishing && contactInfoView != null && contactInfoContainer != null) {
                Object value = values[1];

                // Only Spanned values are shown as text. Anything else sets empty text.
                CharSequence cont = value != null && value instanceof Spanned ? (Spanned) value : "";
                contactInfoView.setText(cont);

                // Visibility depends on the value's trimmed text, so a whitespace-only Spanned
                // hides both views.
                boolean isSpannedValid = value != null && value.toString().trim().length() > 0;
                contactInfoContainer.setVisibility(activityFinishing || isSpannedValid == false ? View.GONE : View.VISIBLE);
                contactInfoView.setVisibility(activityFinishing || isSpannedValid == false ? View.GONE : View.VISIBLE);
              }
            } catch (Exception e) {
            }
          }
        } catch (Exception e) {
          AndroidUtils.reportException(e, false);
        }
      };

      @Override
      protected void onPreExecute() {
        // isHidden stays true from the start of loading until onPostExecute, which runs after all
        // progress updates.
        isHidden = true;
      };

      @Override
      protected void onPostExecute(Object result) {
        isHidden = false;

        final boolean activityFinishing = isActivityFinishing();
        // The map and route buttons are shown and enabled together, and only when the loaded poi
        // reported itself valid.
        if (!activityFinishing) {

          // hide routing button if none exists
          if (routeButton != null) {
            routeButton.setVisibility(!locatable ? View.GONE : View.VISIBLE);
            routeButton.setEnabled(locatable);
          }
          // hide locate button if no route is
          // available
          if (locateOnMapButton != null) {
            locateOnMapButton.setVisibility(!locatable ? View.GONE : View.VISIBLE);
            locateOnMapButton.setEnabled(locatable);
          }
        }
      }
    }.execute();
  }

  @Override
  protected int getLayoutId() {
    return R.layout.guide_html_poi_activity_type;
  }

  /**
   * Fills the related-items list from the cursor published under key 1212. It reads the id from
   * column 0, the subject from column 1 and the title from column 2.
   */
  public final class TravelRowAdapter extends ResourceCursorAdapter {

    private final int subjectColumnIndex, titleColumnIndex;

    public TravelRowAdapter(final Cursor cursor, final Context context) {
      super(context, R.layout.trip_activity_fragment_travel_row,
          cursor, 0);
      titleColumnIndex = 2;
      subjectColumnIndex = 1;
    }

    /**
     * Gives code holding the adapter access to the enclosing fragment.
     */
    final PoiDetailFragment3 fragment() {
      return PoiDetailFragment3.this;
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
      final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final View view = li.inflate(R.layout.trip_activity_fragment_travel_row, parent, false);

      final ViewHolder holder = new ViewHolder(view);
      view.setOnClickListener(new RowClickListener(this, holder));
      view.setTag(holder);
      return view;
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
      // The cursor is already on the row being bound. Its id and position are stored in the holder
      // for the row's click handling.
      final ViewHolder holder = (ViewHolder) view.getTag();
      holder.poiId = cursor.getInt(0);
      holder.position = cursor.getPosition();
      holder.titleView.setText(cursor.getString(titleColumnIndex));
      holder.subjectView.setText(cursor.getString(subjectColumnIndex));
    }
  }

  /**
   * Caches a row's text views, so binding does not repeat findViewById. The subject font is
   * applied once, when the holder is created.
   */
  public static final class ViewHolder {

    public final TextView subjectView;
    public final TextView titleView;
    public int position;
    public int extra;
    public int poiId;

    public ViewHolder(final View view) {
      subjectView = (TextView) view.findViewById(R.id.subjectTV);
      subjectView.setTypeface(FontCache.getMtripSubjectsFont(view.getContext().getApplicationContext()));
      titleView = (TextView) view.findViewById(R.id.titlePoiTv);
    }
  }
}
