/*
 * Runs the trip-loading home screen. initServices inflates the layout, hides the welcome,
 * countdown, booking, approval, import, home and menu views, sizes the header logo, and starts two
 * background loads. loadVoyageInfo reads the user name, optionally the group logo, and the days
 * until the next trip, then reveals the welcome and countdown lines. loadBookingPages fetches two
 * ancillary entries and reveals the booking button, the menu button and, for managers, the
 * approval button. Settings changes and loaded trip lists rerun these loads, and each callback
 * checks isFinishing and the view fields because onDestroy clears those fields while tasks may
 * still be running.
 */
package com.velbevik.view.travel;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.core.AppPaths;
import com.velbevik.core.MapActions;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.entity.AncillaryModel;
import com.velbevik.model.AncillaryInfo;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontCache;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.setting.GeneralSettingsFragment;
import com.velbevik.view.fragment.setting.SettingsDialogFragment;
import com.velbevik.view.fragment.travel.TravelTripsFragment;
import com.velbevik.view.fragment.travel.create.CreateTravelDialog;
import com.velbevik.view.fragment.travel.create.CreateTravelFragment;
import com.velbevik.view.web.LoginDialogFragment;
import com.velbevik.view.web.BaseWebViewDialog;
import com.nightonke.boommenu.BoomMenuButton;

import java.io.File;

public class GuideLoadVoyageActivity extends BaseMtripActivity implements GeneralSettingsFragment.OnSettingsChangedListener,
		CreateTravelFragment.TravelCreateListener, TravelTripsFragment.TripsLoadListener, LoginDialogFragment.LoginDismissListener
{

	private ImageView	headerLogoView;

	private TextView	timeLeftTextView;
	private TextView	welcomeTextView;
	TextView			bookFlightButton;
	private TextView	bookFlightFixedButton;
	private TextView	importTravelButton;
	private View		homeButton;
	BoomMenuButton		boomMenuButton;

	/**
	 * Shown only after a booking load finds that the stored user's category is manager, and hidden
	 * again at the start of each such load.
	 */
	View				approvalRequestButton;

	@Override
	public final void handleBackPressed ()
	{
		this.finish();
	}

	/**
	 * View references are cleared after teardown so that the null checks in the background
	 * callbacks skip views that belong to a destroyed activity.
	 */
	@Override
	protected void onDestroy ()
	{
		super.onDestroy();
		this.headerLogoView = null;
		this.timeLeftTextView = null;
		this.welcomeTextView = null;
		this.bookFlightButton = null;
		this.bookFlightFixedButton = null;
		this.importTravelButton = null;
		this.homeButton = null;
		this.boomMenuButton = null;
		this.approvalRequestButton = null;
	}

	@Override
	public final void onVoyageAdded (final int photoId)
	{
		// The id of the added voyage is passed straight to MapActions.removeVoyage along with this
		// activity.
		MapActions.removeVoyage(photoId, this);
	}

	@Override
	public final void onFinished ()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Drops the stored LAST_TIM_POPUP preference each time the activity is created, after the
		// base class has run its own onCreate.
		this.preferences.removeKey("LAST_TIM_POPUP");
	}

	@Override
	public final void onVoyageUpdated (final int photoId)
	{
	}

	@Override
	public final void onSettingsChanged ()
	{
		// Refreshes everything that depends on settings: the booking buttons, the import label
		// text, and the welcome and countdown lines, without reloading the logo.
		this.loadBookingPages();

		if (this.importTravelButton != null)
		{
			this.importTravelButton.setText(R.string.Import_a_trip);
		}

		this.loadVoyageInfo(false);

		// The fragment currently in the root container is cast to the settings listener and given
		// the same notification; if there is no fragment there, nothing is forwarded.
		final GeneralSettingsFragment.OnSettingsChangedListener fragment = (GeneralSettingsFragment.OnSettingsChangedListener) this.getSupportFragmentManager()
				.findFragmentById(R.id.guideLoadVoyageRoot);
		if (fragment != null)
		{
			fragment.onSettingsChanged();
		}
	}

	@Override
	public final void onItemsLoaded ()
	{
		// A reloaded trip list can change the days until the next trip, so the welcome and
		// countdown lines are recomputed while the logo is left as it is.
		this.loadVoyageInfo(false);
	}

	@Override
	public final void onItemsReset ()
	{
		// Skipped once the activity is finishing or after onDestroy has cleared the field.
		if (!this.isFinishing() && this.timeLeftTextView != null)
		{
			this.timeLeftTextView.setVisibility(View.GONE);
		}
	}

	@Override
	protected final void initServices (final Bundle savedInstanceState)
	{
		// The layout must be set before any findViewById. The views are hidden before the two
		// loads start, so only what the loads find becomes visible.
		super.initServices(savedInstanceState);
		this.setContentView(R.layout.guide_load_voyage_activity);

		AnalyticsLogger.logActivityView("Load travel");

		this.homeButton = this.findViewById(R.id.homeBtn);
		this.homeButton.setVisibility(View.GONE);

		this.boomMenuButton = (BoomMenuButton) this.findViewById(R.id.bmb);

		if (this.boomMenuButton != null)
		{
			this.boomMenuButton.setVisibility(View.GONE);
			if (!AndroidUtils.isKitKatOrNewer())
			{
				// Before KitKat the menu button is given an explicit frame count of 40.
				this.boomMenuButton.setFrames(40);
			}

			this.boomMenuButton.setPiecePlaceEnum(com.nightonke.boommenu.c.d.DOT_1);
			this.boomMenuButton.setButtonPlaceEnum(com.nightonke.boommenu.b.e.SC_1);
			com.nightonke.boommenu.b.l.a_2 builder;

			final Context applicationContext = this.getApplicationContext();
			final Typeface font = FontCache.getRobotoCondensedBold(applicationContext);
			final int colorNormal = AndroidUtils.getColorCompat(applicationContext, R.color.mainColor);
			final int colorPressed = AndroidUtils.getColorCompat(applicationContext, R.color.mainColor_pressed);

			this.boomMenuButton.setOnClickListener(new LoadVoyageClickListener(this));

			// The font and both colours resolved just above are used only in this builder chain.
			builder = new com.nightonke.boommenu.b.l.a_2().a(":").a(font).c(colorNormal).d(colorPressed).e(R.string.Add).b(R.string.Add);
			this.boomMenuButton.a(builder.b());
		}

		final View settingsButton = this.findViewById(R.id.settingTv);
		settingsButton.setOnClickListener(new LoadVoyageOptionClickListener(this));
		this.headerLogoView = (ImageView) this.findViewById(R.id.hearderLogoIV);
		this.bookFlightButton = (TextView) this.findViewById(R.id.bookAFlightBTN);
		this.approvalRequestButton = this.findViewById(R.id.approvalRequestBtn);

		this.approvalRequestButton.setVisibility(View.GONE);
		this.approvalRequestButton.setOnClickListener(new LoadVoyageActionClickListener(this));

		this.bookFlightFixedButton = (TextView) this.findViewById(R.id.bookAFlightFixedBTN);
		this.importTravelButton = (TextView) this.findViewById(R.id.importTravelBtn);
		this.bookFlightButton.setVisibility(View.GONE);
		this.bookFlightFixedButton.setVisibility(View.GONE);
		this.welcomeTextView = (TextView) this.findViewById(R.id.welcome_user_tv);
		this.timeLeftTextView = (TextView) this.findViewById(R.id.time_left_before_dep_tv);
		this.welcomeTextView.setVisibility(View.GONE);
		this.timeLeftTextView.setVisibility(View.GONE);
		final Context applicationContext = this.getApplicationContext();
		// The height is the larger of a quarter of the stored screen height and 150 converted by
		// toPixels. For example, screenHeight 1600 gives 400; if toPixels returns 450, the height
		// is 450. The width is half the screen width.
		this.headerLogoView.getLayoutParams().height = Math.max((int) (AppPreferences.getInstance(applicationContext).screenHeight * 0.25),
				AndroidUtils.toPixels(150, this.getResources().getDisplayMetrics()));
		this.headerLogoView.getLayoutParams().width = AppPreferences.getInstance(applicationContext).screenWidth / 2;

		// Only this first load asks for the logo; every later reload passes false.
		this.loadVoyageInfo(true);
		this.loadBookingPages();

		// Hidden after the loads start. Nothing in this class makes it visible, so it stays
		// hidden; onSettingsChanged only changes its text.
		this.importTravelButton.setVisibility(View.GONE);
	}

	/**
	 * Gathers the user name, the optional logo and the countdown text off the main thread, then
	 * applies them in onPostExecute on the main thread.
	 */
	private void loadVoyageInfo (final boolean loadPhoto)
	{
		new AsyncTask()
		{

			@Override
			protected final Object doInBackground (final Object[] params)
			{
				return this.loadVoyageData();
			}

			@Override
			protected final void onPostExecute (final Object result)
			{
				final LoadVoyageModels.VoyageInfo voyageInfo = (LoadVoyageModels.VoyageInfo) result;

				super.onPostExecute(voyageInfo);

				final boolean activityFinished = GuideLoadVoyageActivity.this.isFinishing();
				if (!activityFinished && voyageInfo != null)
				{
					// With loadPhoto true, loadPhoto ^ isBlank(name) reduces to !isBlank(name): a
					// name gives true ^ false = true and the logo loads, while a blank name gives
					// true ^ true = false. With loadPhoto false the logo view is never touched.
					if (loadPhoto && (loadPhoto ^ AppUtils.isBlank(voyageInfo.logoFileName)))
					{
						if (GuideLoadVoyageActivity.this.headerLogoView != null)
						{
							GuideLoadVoyageActivity.this.headerLogoView.setVisibility(View.VISIBLE);
							ImageLoader.load(voyageInfo.logoFileName, voyageInfo.logoUrl, GuideLoadVoyageActivity.this.headerLogoView,
									AppPaths.getInstance(GuideLoadVoyageActivity.this.getApplicationContext()).getGraphicsDir());
						}
					}

					// Checked again because onDestroy may have cleared these fields while the load
					// was running.
					if (!GuideLoadVoyageActivity.this.isFinishing() && GuideLoadVoyageActivity.this.welcomeTextView != null && GuideLoadVoyageActivity.this.timeLeftTextView != null)
					{
						// A blank name hides the welcome line rather than showing a greeting with
						// an empty name.
						if (!AppUtils.isBlank(voyageInfo.userName))
						{
							GuideLoadVoyageActivity.this.welcomeTextView.setVisibility(View.VISIBLE);
							GuideLoadVoyageActivity.this.welcomeTextView.setText(GuideLoadVoyageActivity.this.getString(R.string.Welcome_STRING__, voyageInfo.userName));
						}
						else
						{
							GuideLoadVoyageActivity.this.welcomeTextView.setVisibility(View.GONE);
						}

						// daysLeftText is set only for a positive day count, so zero, a negative
						// count or a failed load all hide the countdown.
						if (!AppUtils.isBlank(voyageInfo.daysLeftText))
						{

							GuideLoadVoyageActivity.this.timeLeftTextView.setText(voyageInfo.daysLeftText);
							GuideLoadVoyageActivity.this.timeLeftTextView.setVisibility(View.VISIBLE);
						}
						else
						{
							GuideLoadVoyageActivity.this.timeLeftTextView.setVisibility(View.GONE);
						}
					}
				}
			}

			// Fills the VoyageInfo step by step. If any step throws, the exception is reported and
			// the partly filled object is still returned, so fields set before the failure are
			// shown.
			private LoadVoyageModels.VoyageInfo loadVoyageData ()
			{
				final LoadVoyageModels.VoyageInfo voyageInfo = new LoadVoyageModels.VoyageInfo();
				try
				{
					final TripDao dao = TripDao.getInstance(GuideLoadVoyageActivity.this.getApplicationContext());

					// 1. get the user name
					voyageInfo.userName = GuideLoadVoyageActivity.this.getPreferences().loadUser(dao.context).symbol;

					// 2. get the pictures
					if (loadPhoto)
					{
						final GroupInfo group = GroupInfo.load(dao);
						// Without a group record, logoFileName and logoUrl stay unset.
						if (group != null)
						{
							final File logo = new File(AppPaths.getInstance(dao.context).getGraphicsDir() + "/" + group.logoFileName());
							// A logo is offered when its file is already in the graphics directory
							// or when a big-picture URL exists; in the first case the URL may be
							// blank.
							if (logo.exists() || !AppUtils.isBlank(group.pictureBig))
							{
								final String url = group.pictureBig;
								voyageInfo.logoFileName = group.logoFileName();
								voyageInfo.logoUrl = url;
							}
						}
					}

					// 3. calculate when the trip starts
					final int days = VoyageQueries.daysUntilNextVoyage(dao);
					// For example, 3 is formatted as "3" into the next-trip string resource, while
					// 0 or less leaves daysLeftText null.
					if (days > 0)
					{
						voyageInfo.daysLeftText = GuideLoadVoyageActivity.this.getString(R.string.Your_next_trip_starts_in_STRING_days, String.valueOf(days));
					}
				}
				catch (final Exception e)
				{
					AndroidUtils.reportException(e, false);
				}
				return voyageInfo;
			}
		}.execute();
	}

	/**
	 * Fetches the booking_page and create_new_voyage ancillaries off the main thread. The first
	 * drives the booking button; the second only decides whether the menu button appears.
	 */
	private void loadBookingPages ()
	{
		new AsyncTask<Void, Void, AncillaryModel[]>()
		{

			@Override
			protected final AncillaryModel[] doInBackground (final Void[] params)
			{
				return this.loadAncillaries();
			}

			@Override
			protected final void onPostExecute (final AncillaryModel[] ancillaries)
			{
				super.onPostExecute(ancillaries);
				final boolean activityFinished = GuideLoadVoyageActivity.this.isFinishing();
				// A null array means the load threw. Otherwise the array always has exactly two
				// slots, either of which may be null, so both indexed reads stay in bounds.
				if (!activityFinished && ancillaries != null)
				{
					final AncillaryModel firstAncillary = ancillaries[0];

					if (firstAncillary != null)
					{
						// The listener captures this ancillary, so the button keeps opening its
						// URL in an in-app web dialog until a later load replaces the listener.
						final View.OnClickListener firstClickListener = new View.OnClickListener()
						{
							@Override
							public void onClick (final View view)
							{
								BaseWebViewDialog.openUrlDialog(GuideLoadVoyageActivity.this.getSupportFragmentManager(), -1, firstAncillary.url, false, true);
							}
						};

						GuideLoadVoyageActivity.this.bookFlightButton.setText(firstAncillary.name);
						GuideLoadVoyageActivity.this.bookFlightButton.setVisibility(View.VISIBLE);

						GuideLoadVoyageActivity.this.bookFlightButton.setOnClickListener(firstClickListener);

					}

					final AncillaryModel secondAncillary = ancillaries[1];
					if (secondAncillary != null)
					{
						GuideLoadVoyageActivity.this.boomMenuButton.setVisibility(View.VISIBLE);
					}

					if (GuideLoadVoyageActivity.this.approvalRequestButton != null)
					{
						// Hidden first and shown only when the category equals manager, ignoring
						// case, so a reload after the category changes hides it again.
						GuideLoadVoyageActivity.this.approvalRequestButton.setVisibility(View.GONE);

						final AppPreferences trackedPreferences = AppPreferences.getInstance(GuideLoadVoyageActivity.this.getApplicationContext());
						if ("manager".equalsIgnoreCase(trackedPreferences.loadUser(GuideLoadVoyageActivity.this.getApplicationContext()).getCategory(
								GuideLoadVoyageActivity.this.getApplicationContext())))
						{
							GuideLoadVoyageActivity.this.approvalRequestButton.setVisibility(View.VISIBLE);
						}
					}
				}
			}

			// Builds a two-element array. An exception from either lookup is reported and turns
			// the whole result into null.
			private AncillaryModel[] loadAncillaries ()
			{
				try
				{
					return new AncillaryModel[]
					{
							AncillaryInfo.getAncillaryByType("booking_page", false, TripDao.getInstance(GuideLoadVoyageActivity.this.getApplicationContext())),
							AncillaryInfo.getAncillaryByType("create_new_voyage", true,
									TripDao.getInstance(GuideLoadVoyageActivity.this.getApplicationContext()))
					};
				}
				catch (final Exception e)
				{
					AndroidUtils.reportException(e, false);
					return null;
				}
			}
		}.execute();
	}

	/**
	 * Opens the create-travel dialog on the given activity's support fragment manager, passing
	 * true.
	 */
	static void showCreateTravel (final GuideLoadVoyageActivity activity)
	{
		CreateTravelDialog.show(activity.getSupportFragmentManager(), true);
	}

	/** Opens the page of a booking picture. */
	final void onPhotoClick (final AncillaryModel photo)
	{
		BaseWebViewDialog.openUrlDialog(this.getSupportFragmentManager(), -1, photo.url, false, true);
	}

	static void showSettings (final GuideLoadVoyageActivity activity)
	{
		// Opens the settings dialog on the given activity's support fragment manager.
		SettingsDialogFragment.showSettingsDialog(activity.getSupportFragmentManager());
	}

	static void requestApproval (final GuideLoadVoyageActivity activity)
	{
		// Hands the given activity to MapActions to show the approval request.
		MapActions.showApprovalRequest(activity);
	}

	@Override
	public final void onLoginDismissed ()
	{
	}
}
