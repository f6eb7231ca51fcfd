/*
 * Shows a swipeable pager of point-of-interest detail pages for one subject, with share, Facebook,
 * postcard and back buttons over a banner whose colors change with scrolling. onCreate reads the
 * arguments. onViewCreated styles the buttons and starts a background query through the subclass's
 * getDataSource, then binds the resulting cursor to a PoiPagerAdapter on the main thread.
 * Preference keys built from the subject class, subjectId and app name supply the date range,
 * category and tag passed to that query. Button handlers and the page listener reach the visible
 * page through currentPoi and poiAt, which need the adapter set by that load and cleared in
 * onDestroy.
 */
package com.velbevik.view.fragment.poidetail;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.config.AppConfig;
import com.velbevik.core.CursorQuery;
import com.velbevik.dao.services.LocationService;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.City;
import com.velbevik.model.FilterCriteria;
import com.velbevik.model.GuideQueries;
import com.velbevik.model.GuideSubject;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.Trip;
import com.velbevik.task.ShareIntentTask;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.ArticleInfo;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.CursorPagerAdapter;
import com.velbevik.view.task.BaseAsyncTask;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.fragment.FacebookShareFragment;
import com.velbevik.view.fragment.accommodation.ParentCallbacks;
import com.velbevik.view.fragment.dialog.ShareChoiceDialog;
import com.velbevik.view.fragment.poi.ShareHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public abstract class PoiPagerFragment extends FacebookShareFragment
		implements
			View.OnClickListener,
			ScrollViewParallaxAnim.OnScrollChangedListener,
			ParentCallbacks,
			ShareChoiceDialog.ChoiceListener,
			ArticleInfo
{

	/**
	 * Builds one page fragment per cursor row and passes mode to every page; fromSuggestions
	 * reaches only the non-tour page.
	 */
	private static final class PoiPagerAdapter extends CursorPagerAdapter
	{
		private final boolean takeFirstDay;
		private final int mode;
		private final boolean fromSuggestions;

		public PoiPagerAdapter(FragmentManager fm, Cursor cursor, boolean takeFirstDay, int mode, boolean fromSuggestions)
		{
			super(fm, cursor);
			this.takeFirstDay = takeFirstDay;
			this.mode = mode;
			this.fromSuggestions = fromSuggestions;
		}

		@Override
		public final Fragment getFragment(Cursor poiCursor)
		{
			// Column 0 holds the POI id. ZTYPE is optional: getColumnIndex returns -1 when the
			// query has no such column, and ztype then stays null, so the row gets the default
			// page.
			final int id = poiCursor.getInt(0);
			final int ztypePos = poiCursor.getColumnIndex("ZTYPE");
			final String ztype = ztypePos != -1 ? poiCursor.getString(ztypePos) : null;
			// Only a case-insensitive "tour" type, such as "Tour", selects PoiDetailFragment2;
			// null or any other type falls through to PoiDetailFragment4.
			if (ztype != null && "tour".equalsIgnoreCase(ztype))
			{
				return PoiDetailFragment2.newInstance(id, mode);
			}
			else
			{
				poiCursor.getColumnIndex("ZVISIT_ZPERIODTYPE");
				return PoiDetailFragment4.newInstance(id, mode, fromSuggestions);
			}
		}

	}

	/**
	 * Forwards messages to a page held only weakly, so a queued message does not keep the page
	 * alive; once the page has been collected, messages are dropped.
	 */
	public static final class WeakPoiHandler extends Handler
	{
		private final WeakReference<PoiPage> poiRef;

		WeakPoiHandler(PoiPage poi)
		{
			poiRef = new WeakReference<PoiPage>(poi);
		}

		@Override
		public final void handleMessage(Message msg)
		{
			final PoiPage poiRef = this.poiRef.get();
			if (poiRef != null)
			{
				poiRef.onMessage(msg);
			}
		}
	}

	protected int mode;
	protected boolean mapMode;
	/**
	 * -1 means no subject argument was given; checkSubject then starts the guide activity.
	 */
	protected int subjectId = -1;
	protected int poiId;
	protected int sharePoiId;
	protected int menuPoiId;
	/**
	 * Page to open first; it is also copied into selectedPage and lastPage when the adapter is
	 * bound.
	 */
	protected int currentPosition = 0;
	protected Location location;
	protected double longitude;
	protected double latitude;

	PoiPagerAdapter pagerAdapter;
	ViewPager pager;

	private TextView shareButton;
	private TextView facebookButton;
	private TextView postcardButton;
	private TextView backButton;
	private View waitingView;
	private View bannerView;
	private String message;
	private int pressedColor;
	private boolean fromSuggestions;
	private String municipalityKey;

	/**
	 * True while the pager is mid-swipe; cleared after the first bind and then tracked by
	 * onPageScrollStateChanged.
	 */
	boolean pagerScrolling = true;

	/**
	 * Red, green and blue bytes of three theme colors, split once in onViewCreated so
	 * updateHeaderColors can rebuild them with a changing alpha through Color.argb.
	 */
	private int topBarRed;
	private int topBarGreen;
	private int topBarBlue;
	private int shadowRed;
	private int shadowGreen;
	private int shadowBlue;
	private int bottomBarRed;
	private int bottomBarGreen;
	private int bottomBarBlue;
	private int lightGreyColor;
	/**
	 * Order matters here. A ColorStateList takes the first state set that matches, so pressed wins
	 * over disabled, and the empty set at the end is the default. Every color array paired with it
	 * lists the pressed, disabled and normal colors in that same order.
	 */
	int[][] colorStates = new int[][] { { android.R.attr.state_pressed }, // pressed
			{ -android.R.attr.state_enabled }, // disabled
			new int[] {} // enabled
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Missing arguments leave the defaults: 0 for mode and position, -1 for subjectId, and
		// false or null for the rest.
		final Bundle b = getArguments();
		if (b != null)
		{
			takeFirstCurrentDay = b.getBoolean("takeFirstCurrentDayNumber");
			mode = b.getInt("mode_poi_dialog", 0);
			subjectId = b.getInt("SUBJECT_ID_MTRIP_1", -1);
			currentPosition = b.getInt("CURRENT_POSITION_POI", 0);
			mapMode = b.getBoolean("KY_MAP_MODE");
			poiId = b.getInt("ID_POI_KEY");
			sharePoiId = b.getInt("ID_SHARE_POI");
			menuPoiId = b.getInt("ID_M_POI_KEY");
			message = b.getString("mess");
			fromSuggestions = b.getBoolean("IS_FROM_SUGGES");
			latitude = b.getDouble("com.velbevik.osm.views.latitude");
			longitude = b.getDouble("com.velbevik.osm.views.longitude");
			municipalityKey = b.getString("current_municipality_key");

		}
	}

	public abstract CursorQuery getDataSource();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.guide_html_poi_pager_activity, container, false);
	}

	private boolean takeFirstCurrentDay;

	@Override
	public void onViewCreated(View theView, Bundle savedInstanceState)
	{
		super.onViewCreated(theView, savedInstanceState);
		bannerView = theView.findViewById(R.id.bannerPoiViewFL);
		// The banner swallows every touch, and it starts fully transparent; updateHeaderColors
		// later gives it the top-bar color as the page scrolls.
		bannerView.setOnTouchListener(TouchConsumer.INSTANCE);
		bannerView.setBackgroundColor(0);
		final Context appCntxt = getActivity().getApplicationContext();
		final int topBarColor = AndroidUtils.getColorCompat(appCntxt, R.color.TGTopBarBkgColor);
		// Shifting and masking drops the alpha byte. For 0xFF336699, red is 0x33, green is 0x66
		// and blue is 0x99.
		topBarRed = topBarColor >> 16 & 0xFF;
		topBarGreen = topBarColor >> 8 & 0xFF;
		topBarBlue = topBarColor >> 0 & 0xFF;
		final int shadowColor = AndroidUtils.getColorCompat(appCntxt, R.color.darkGreyColor_shadow);
		shadowRed = shadowColor >> 16 & 0xFF;
		shadowGreen = shadowColor >> 8 & 0xFF;
		shadowBlue = shadowColor >> 0 & 0xFF;
		final int bottomBarTextIconColor = AndroidUtils.getColorCompat(appCntxt, R.color.bottomBarTextIconColor);
		bottomBarRed = bottomBarTextIconColor >> 16 & 0xFF;
		bottomBarGreen = bottomBarTextIconColor >> 8 & 0xFF;
		bottomBarBlue = bottomBarTextIconColor >> 0 & 0xFF;
		pressedColor = AndroidUtils.getColorCompat(appCntxt, R.color.bottomBarTextIconColor_pressed);
		lightGreyColor = AndroidUtils.getColorCompat(appCntxt, R.color.ultraLightGreyColor);

		waitingView = theView.findViewById(R.id.waitingV);
		if (waitingView != null)
		{
			waitingView.setVisibility(View.VISIBLE);
		}

		pager = (ViewPager) theView.findViewById(R.id.pager);

		facebookButton = ((TextView) theView.findViewById(R.id.shareFacebookBtn));
		// The Facebook button is shown at first only when canShareLink allows it; onPageSelected
		// then shows or hides it for each page.
		facebookButton.setVisibility(canShareLink ? View.VISIBLE : View.GONE);
		facebookButton.setOnClickListener(this);

		shareButton = ((TextView) theView.findViewById(R.id.shareBtn2));
		shareButton.setOnClickListener(this);
		postcardButton = ((TextView) theView.findViewById(R.id.postcardBtn2));
		backButton = ((TextView) theView.findViewById(R.id.backBtn));
		backButton.setOnClickListener(new BackClickListener(this));
		// An alpha of 127 makes the shadow backing of all four buttons about half opaque until the
		// first scroll recolors them.
		final int alpha = Math.abs(127);
		facebookButton.setBackgroundColor(Color.argb(alpha, shadowRed, shadowGreen, shadowBlue));
		shareButton.setBackgroundColor(Color.argb(alpha, shadowRed, shadowGreen, shadowBlue));
		postcardButton.setBackgroundColor(Color.argb(alpha, shadowRed, shadowGreen, shadowBlue));
		backButton.setBackgroundColor(Color.argb(alpha, shadowRed, shadowGreen, shadowBlue));
		final ColorStateList colorStateList = new ColorStateList(colorStates, new int[] { pressedColor, lightGreyColor,
				Color.WHITE });
		facebookButton.setTextColor(colorStateList);
		shareButton.setTextColor(colorStateList);
		postcardButton.setTextColor(colorStateList);
		backButton.setTextColor(colorStateList);

		postcardButton.setOnClickListener(this);

		// Loads the POI cursor off the main thread. onPreExecute shows the spinner, and
		// onPostExecute binds the pager or hides the spinner.
		new BaseAsyncTask<Void, Void, Cursor>()
		{

			@Override
			protected final Cursor doInBackground()
			{
				new Diagnostics();
				new Diagnostics();
				try
				{
					// Caches the last known location and redirects when subjectId is -1; loading
					// still goes on after that.
					checkSubject();

					final Trip mainTrip = Trip.fetchMainTrip(getDatabase());
					// Each finishing check abandons the load, so onPostExecute never binds a cursor to
					// a dead activity.
					if (isActivityFinishing())
					{
						return null;
					}
					// A non-blank KEY_FILTER argument is used as the sort field as it is.
					// Otherwise the field comes from whether the main trip has dates and from the
					// subject's configured sort type.
					final String query = getArguments().getString("KEY_FILTER");
					final FilterCriteria criteria = GuideSubject.loadSubjectConfig(getDatabase(), subjectId);
					String sortField = query;
					if (AppUtils.isBlank(sortField))
					{
						sortField = TripUtils.getSortField(mainTrip.hasDates(), criteria.getSortType());
					}
					final Date start;
					final Date end;
					// Only date-based sorts need a range. The stored start and end millis, -1 when
					// never saved, are resolved against the main trip by TripUtils.getDateRange;
					// any other sort passes null dates.
					if ("trip_dates".equalsIgnoreCase(sortField) || "ac_date".equalsIgnoreCase(sortField))
					{
						final long startMillis = helper.getLong(startDateKey(), -1L);
						final long endMillis = helper.getLong(endDateKey(), -1L);
						criteria.getSortType();
						final Date[] dr = TripUtils.getDateRange(startMillis, endMillis, mainTrip);
						start = dr[0];
						end = dr[1];
					}
					else
					{
						start = null;
						end = null;
					}
					if (isActivityFinishing())
					{
						return null;
					}
					// The category preference is a string stored under the getSubtitle key and
					// empty when unset. It is parsed into a list of ints for the query, and the
					// tag from keyTagKey defaults to -1.
					final String currentCategoryKey = helper.getStringOr(getSubtitle(), "");

					final Cursor result = getDataSource().query(AppUtils.parseIntList(currentCategoryKey, (ArrayList) null),
							subjectId, sortField, start, end, getDatabase(), 0, message, mainTrip.currentDay,
							getExtraQueryArg(), helper.getInt(keyTagKey(), -1), municipalityKey, criteria, mainTrip.dbId,
							false);
					if (isActivityFinishing())
					{
						return null;
					}
					return AndroidUtils.resetCursorPosition(result);
				}
				catch (Exception e)
				{
					// Any failure is reported and yields null, which onPostExecute handles by
					// hiding the spinner and leaving the pager empty.
					AndroidUtils.reportException(e, false);
					return null;
				}
			}

			@Override
			protected final void onPostExecute(Cursor result)
			{
				new Diagnostics();
				final boolean activityFinishing = isActivityFinishing();
				if (activityFinishing)
				{
					return;
				}
				try
				{
					// Null covers both a failed load and a load abandoned because the activity was
					// finishing.
					if (result == null)
					{
						if (waitingView != null)
						{
							waitingView.setVisibility(View.GONE);
						}
						return;
					}
					pagerAdapter = new PoiPagerAdapter(getChildFragmentManager(), result, takeFirstCurrentDay, mode,
							fromSuggestions);
					pager.setAdapter(pagerAdapter);
					// activityFinishing is always false from here on, since the method returned
					// otherwise. So the pager jumps to currentPosition without smooth scrolling,
					// pagerScrolling is cleared, and false goes to the location request.
					pager.setCurrentItem(currentPosition, activityFinishing);
					// Both trackers start at the opening page, so onPageScrolled compares against
					// it.
					selectedPage = currentPosition;
					lastPage = currentPosition;
					if (waitingView != null)
						waitingView.setVisibility(View.GONE);
					pagerScrolling = activityFinishing;
					LocationService.requestLocationForActivity((BaseMtripActivity) getActivity(), activityFinishing, 3992);
					// Removing the listener before adding it keeps a single registration on the
					// pager.
					pager.removeOnPageChangeListener(pageChangeListener);
					pager.addOnPageChangeListener(pageChangeListener);
				}
				catch (Exception e)
				{
					AndroidUtils.reportException(e, false);
				}
			}

			@Override
			protected final void onPreExecute()
			{
				if (waitingView != null)
				{
					waitingView.setVisibility(View.VISIBLE);
				}
			}

		}.execute(new Void[0]);
	}

	/**
	 * Hook for subclasses: the value is passed as an extra argument to getDataSource().query, and
	 * the default is null.
	 */
	protected Object getExtraQueryArg()
	{
		return null;
	}

	/**
	 * Needs pagerAdapter, which is set only in onPostExecute and cleared in onDestroy.
	 */
	private synchronized PoiPage currentPoi()
	{
		final PoiPagerFragment.PoiPage ret = poiAt(pager.getCurrentItem());
		return ret;
	}

	/**
	 * The adapter's fragment is cast to PoiPage, so a page that does not implement it throws
	 * ClassCastException; a null pagerAdapter throws NullPointerException.
	 */
	public final synchronized PoiPage poiAt(int pos)
	{
		return (PoiPage) pagerAdapter.getFragment(pos);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		if (waitingView != null)
		{
			waitingView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy()
	{
		// Releases the adapter held in the field and any adapter still attached to the pager, then
		// drops every view reference. updateHeaderColors checks these for null, so a late scroll
		// callback does nothing.
		super.onDestroy();
		if (pagerAdapter != null)
		{
			pagerAdapter.release();
			pagerAdapter = null;
		}
		final PoiPagerAdapter pagerAdapter = pager != null ? (PoiPagerAdapter) pager.getAdapter() : null;
		if (pagerAdapter != null)
		{
			pagerAdapter.release();
		}
		pager = null;
		pageChangeListener = null;
		waitingView = null;
		shareButton = null;
		backButton = null;
		facebookButton = null;
		postcardButton = null;
		bannerView = null;
		colorStates = null;
	}

	protected abstract Class<?> getSubjectClass();

	/**
	 * selectedPage is the page chosen when the adapter was bound; lastPage is the page the current
	 * swipe is mostly over.
	 */
	private int selectedPage;
	private int lastPage;
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
	{

		@Override
		public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			if (position == selectedPage)
			{
				if (positionOffset > .05)
				{
					if (position + 1 != lastPage)
					{
						lastPage = position + 1;
					}
				}
				else if (position != lastPage)
				{
					lastPage = position;
				}
			}
			else
			{
				if (positionOffset > .05)
				{
					if (position + 1 != lastPage)
					{
						lastPage = position + 1;
					}
				}
				else if (position != lastPage)
				{
					lastPage = position;
				}
			}
		}

		@Override
		public final void onPageSelected(int pos)
		{
			final PoiPagerFragment.PoiPage poiPage = poiAt(pos);
			if (poiPage != null)
			{
				if (shareButton != null && facebookButton != null)
				{
					final PointOfInterest poi = poiPage.getPoi();
					if (poi != null)
					{
						AnalyticsLogger.logActivityView("POI-SWIPE");
						final int pid = poi.poiId;
						boolean canShare = poi.mtripId > 0;
						shareButton.setVisibility(canShare ? View.VISIBLE : View.GONE);
						facebookButton.setVisibility(canShare ? View.VISIBLE : View.GONE);
						if (poi.mtripId > 0)
						{
							new BaseAsyncTask<Void, Void, Void>()
							{

								@Override
								protected final Void doInBackground()
								{
									try
									{
										PointOfInterest.trackPoiView(getDatabase(), pid, (BaseMtripActivity) getActivity());
									}
									catch (Exception e)
									{
										AndroidUtils.reportException(e, false);
									}
									return null;
								}

							}.execute(new Void[0]);
						}
					}
				}
			}
			// Recolors the header whether or not a page was found, with the offset floored at 0.
			updateHeaderColors(Math.max(0, pager.getVerticalScrollbarPosition()));
		}

		@Override
		public final void onPageScrollStateChanged(int state)
		{
			// Any state other than idle, that is dragging or settling, counts as scrolling.
			pagerScrolling = state != ViewPager.SCROLL_STATE_IDLE;
		}
	};

	/**
	 * getAddress, getLocation and keyTagKey use only the subject class name and the app name, so
	 * all subjects of that class share those keys; the other key builders also include subjectId.
	 */
	@Override
	public final String getAddress()
	{
		final String name = getSubjectClass().getName();
		AppSettings.getInstance(getActivity().getApplicationContext());
		return "KY_CURRENT_SUBJECT_" + name + "_" + AppSettings.getAppNameLower();
	}

	/**
	 * For example, class com.x.Foo, subjectId 7 and app name guide give
	 * optComp_new_startdate_com.x.Foo_7_guide.
	 */
	public String startDateKey()
	{
		final String name = getSubjectClass().getName();
		final int subject = subjectId;
		AppSettings.getInstance(getActivity().getApplicationContext());
		return "optComp_new_startdate_" + name + "_" + subject + "_" + AppSettings.getAppNameLower();
	}

	public String endDateKey()
	{
		final String name = getSubjectClass().getName();
		final int subject = subjectId;
		AppSettings.getInstance(getActivity().getApplicationContext());
		return "optComp_new_enddate_" + name + "_" + subject + "_" + AppSettings.getAppNameLower();
	}

	@Override
	public String getSubtitle()
	{
		final String name = getSubjectClass().getName();
		final int subject = subjectId;
		AppSettings.getInstance(getActivity().getApplicationContext());
		return "current_category_key_" + name + "_" + subject + "_" + AppSettings.getAppNameLower();
	}

	@Override
	public String getLocation()
	{
		final String name = getSubjectClass().getName();
		AppSettings.getInstance(getActivity().getApplicationContext());
		return "CURRENT_POSITION_POI_" + name + "_" + AppSettings.getAppNameLower();
	}

	public String keyTagKey()
	{
		final String name = getSubjectClass().getName();
		AppSettings.getInstance(getActivity().getApplicationContext());
		return "KY_KEY_TAG_" + name + "_" + AppSettings.getAppNameLower();
	}

	@Override
	public final String getCaption()
	{
		final String name = getSubjectClass().getName();
		final int subject = subjectId;
		AppSettings.getInstance(getActivity().getApplicationContext());
		return "current_municipality_key_" + name + "_" + subject + "_" + AppSettings.getAppNameLower();
	}

	/**
	 * Contract that every pager page must meet, since poiAt casts to it. getPoi may return null;
	 * onPageSelected, onChoiceSelected and the postcard click check for that.
	 */
	public interface PoiPage
	{
		void onMessage(Message message);

		PointOfInterest getPoi();

		void onImportStarted(int tripId);

		void onImportFinished(Integer index, Integer size, String message);

		void onItemChanged(int poiId);

	}

	@Override
	protected final void shareFacebookLink(int linkIdToShare)
	{
		// 302 is the id that onClick passes to shareToFacebook for the current POI; every other id
		// is handled by the superclass.
		switch (linkIdToShare)
		{
			case 302:
				final PointOfInterest poi = currentPoi().getPoi();

				final Bundle params = new Bundle();
				getDatabase();
				params.putString("link", TripUtils.ensureHttps(""));
				params.putString("caption", "");
				// A positive mtripId uses the redirect URL ending in that id, so mtripId 15 gives
				// .../redirect_to_poi_picture/15. Otherwise a shared POI with a non-empty
				// sharedPictureUrl uses that URL, and failing both no picture is set.
				if (poi.mtripId > 0)
				{
					params.putString("picture", "https://www.guide-app.example/redirect_to_poi_picture/" + poi.mtripId);
				}
				else if (poi.shareId > 0 && !AndroidUtils.isEmptyText(poi.sharedPictureUrl))
				{
					params.putString("picture", poi.sharedPictureUrl);
				}
				// A non-blank code prefixes the name, so code A3 gives "A3 - " followed by the
				// selected name. Both branches pass true to getSelectedName.
				final boolean poiCodeBlank = AppUtils.isBlank(poi.code);
				if (!poiCodeBlank)
				{
					params.putString("name", poi.code + " - " + GuideQueries.getSelectedName(true, getDatabase()));
				}
				else
				{
					params.putString("name", GuideQueries.getSelectedName(poiCodeBlank, getDatabase()));
				}
				shareLink(params, linkIdToShare);
				break;
			default:
				super.shareFacebookLink(linkIdToShare);
				break;
		}
	}

	@Override
	public void onClick(View v)
	{
		try
		{
			// Clicks that arrive while the activity is finishing are ignored.
			final boolean isFinishing = isActivityFinishing();
			if (isFinishing)
			{
				return;
			}
			switch (v.getId())
			{
				case R.id.shareBtn2:
					// The email share title is the POI name from City.getPoiName, then " | ", then
					// the category. A null description is sent as a single space.
					final PointOfInterest poi = currentPoi().getPoi();
					((BaseMtripActivity) getActivity()).sendAnalyticsEvent("poi", "share - email", poi.name);
					new ShareIntentTask((BaseMtripActivity) getActivity())
							.execute(poi.mtripId, City.getPoiName(getDatabase(), poi.poiId) + " | "
									+ poi.categoryName, poi.description != null ? poi.description : " ", poi.name, poi.picture);

					break;
				case R.id.shareFacebookBtn:
					((BaseMtripActivity) getActivity()).sendAnalyticsEvent("poi", "share - facebook",
							currentPoi().getPoi().name);
					shareToFacebook(302);
					break;
				case R.id.postcardBtn2:
					final PoiPage poiPage = currentPoi();
					final PointOfInterest poiToTrack = poiPage.getPoi();
					// The postcard opens only when the page has a POI, and the activity's intent
					// is passed along.
					if (poiToTrack != null)
					{
						Navigator.openPostCard(poiToTrack.poiId, getActivity(), AppConfig.getInstance().browserSection,
								getActivity().getIntent());
					}
					break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
			// Any failure, such as a click before the adapter exists, is reported and sends the
			// user to the guide activity.
			AndroidUtils.reportException(e, false);
			Navigator.startGuideActivity(getActivity());
		}
	}

	@Override
	public final void onScrolled(int offset)
	{
		// Called by the parallax scroll view with its scroll offset.
		updateHeaderColors(offset);
	}

	public final void onLocationError(int requestCode)
	{
		// A location error for any request code opens the voyage screen.
		Navigator.openVoyage(getActivity());
	}

	@Override
	public final void onBackRequested()
	{
		// The parent is refreshed and the activity is told before this fragment dismisses itself.
		if (getParentFragment() instanceof Refreshable)
		{
			((Refreshable) getParentFragment()).refresh();
		}
		if (getActivity() instanceof ParentCallbacks)
		{
			((ParentCallbacks) getActivity()).onBackRequested();
		}
		dismissSelf();
	}

	@Override
	public final void onPoiListEmpty()
	{
	}

	@Override
	public final void onChoiceSelected(int shareId)
	{
		final PoiPage currentPoi = currentPoi();
		// Returns quietly when there is no page or the page has no POI.
		if (currentPoi == null)
		{
			return;
		}
		final PointOfInterest currentPoiTracking = currentPoi.getPoi();
		if (currentPoiTracking == null)
		{
			return;
		}
		ShareHelper.share((BaseMtripActivity) getActivity(), PoiPagerFragment.this, currentPoiTracking, shareId);
	}

	protected final void checkSubject()
	{
		try
		{
			// The last known location is fetched only while none is cached.
			if (location == null)
			{
				location = LocationProvider.getInstance().getLastLocation();
			}

			// Without a subject the guide activity is started, but the calling load still runs
			// with subjectId -1.
			if (subjectId == -1)
			{
				new StringBuilder().append(getClass().getName()).append(" >>>>>>>>>>>>>>>>>>>>>>> sujet nulllll");
				AndroidUtils.noOp();
				Navigator.startGuideActivity(getActivity());
			}
		}
		catch (Exception e)
		{
			AndroidUtils.reportException(e, false);
		}

	}

	private void updateHeaderColors(int offset)
	{
		final boolean isActivityFinishing = isActivityFinishing();
		if (!isActivityFinishing && shareButton != null && postcardButton != null && backButton != null && colorStates != null
				&& bannerView != null && facebookButton != null)
		{
			// Thresholds come from the postcard button's height: the top bar reaches full opacity
			// after 4 button heights of scroll, and the inversion fades over 2.
			final int buttonHeight = postcardButton.getHeight();
			final int threshold = buttonHeight * 4;
			int red = Math.min(offset, threshold);
			// With a 40 px button the threshold is 160. Offset 80 gives topBarAlpha 127
			// (80/160*255 = 127.5, truncated), and offset 0 gives 0.
			int topBarAlpha = (int) ((float) red / (float) threshold * 255.0f);
			topBarAlpha = Math.max(isActivityFinishing ? 1 : 0, Math.min(255, topBarAlpha));
			// Offsets below 60 count as 60, which caps the inversion. With innerThreshold 80,
			// offset 0 gives 255 - 191 = 64, and any offset of 80 or more gives 0.
			final int clampedOffset = Math.max(offset, 60);
			final int innerThreshold = threshold / 2;
			red = Math.min(clampedOffset, innerThreshold);
			final int inversionValue = 255 - (int) ((float) red / (float) innerThreshold * 255.0f);
			// isActivityFinishing is false inside this block, so the lower bound is 0. The backing
			// alpha is capped at 127 and the text alpha at 255.
			int inversionAlpha = Math.max(isActivityFinishing ? 1 : 0, Math.min(127, inversionValue));
			int inversionInnerAlpha = Math.max(isActivityFinishing ? 1 : 0, Math.min(255, inversionValue));
			if (bannerView != null)
			{
				bannerView.setBackgroundColor(Color.argb(topBarAlpha, topBarRed, topBarGreen, topBarBlue));
			}
			ColorStateList colorStateList2;
			// Below half bar opacity the text stays white with alpha at least 35. From 127 on it
			// takes the bottom-bar color, with alpha at least 30 that grows as threshold - offset
			// shrinks. For example, with threshold 160, offset 80 gives 30 and offset 100 or more
			// gives 255 - 191 = 64.
			if (topBarAlpha < 127)
			{
				colorStateList2 = new ColorStateList(colorStates, new int[] { pressedColor, lightGreyColor,
						Color.argb(Math.max(35, inversionInnerAlpha), 255, 255, 255) });
			}
			else
			{
				final int bottomBarAlpha = Math.max(isActivityFinishing ? 1 : 0, Math.min(255,
						(int) ((float) Math.min(Math.max(threshold - offset, 60), innerThreshold) / (float) innerThreshold
								* 255.0f)));
				inversionInnerAlpha = 255 - bottomBarAlpha;
				colorStateList2 = new ColorStateList(colorStates, new int[] { pressedColor, lightGreyColor,
						Color.argb(Math.max(30, inversionInnerAlpha), bottomBarRed, bottomBarGreen, bottomBarBlue) });
			}
			facebookButton.setTextColor(colorStateList2);
			shareButton.setTextColor(colorStateList2);
			postcardButton.setTextColor(colorStateList2);
			backButton.setTextColor(colorStateList2);
			final int inversionColor = Color.argb(inversionAlpha, shadowRed, shadowGreen, shadowBlue);
			facebookButton.setBackgroundColor(inversionColor);
			shareButton.setBackgroundColor(inversionColor);
			postcardButton.setBackgroundColor(inversionColor);
			backButton.setBackgroundColor(inversionColor);
		}
	}

}
