/*
 * Base for the travel detail dialogs, whose header bar and button text colours fade as a parallax
 * scroll view scrolls. onCreate reads the theme colours once and splits three of them into red,
 * green and blue ints. onViewCreated then binds the buttons, banner and scroll view through
 * bindViews. After that, each scroll the scroll view reports reaches onScrolled, which recomputes
 * the banner alpha and one shared button ColorStateList. Subclasses that return true from
 * isParallaxDisabled keep the header static. requestLocation delivers a cached position directly
 * or else starts a request through LocationService.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.dao.services.LocationService;
import com.velbevik.location.LocationProvider;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public abstract class BaseTravelFragment extends BaseDialogFragment
                                         implements ScrollViewParallaxAnim.OnScrollChangedListener {

	/**
	 * Found by id in bindViews and cleared in onDestroy; updateHeaderColors recolours whichever of
	 * them are non-null.
	 */
	protected TextView backButton;
	protected TextView editButton;
	protected TextView shareButton;
	protected TextView deleteButton;

	private View   bannerView;
	/**
	 * Only assigned when parallax is enabled, so it stays null otherwise.
	 */
	private ScrollView scrollView;

	/**
	 * Top bar colour channels, recombined with a scroll-driven alpha so the banner fades from
	 * transparent to this colour.
	 */
	protected int backgroundRed;
	protected int backgroundGreen;
	protected int backgroundBlue;

	protected int shadowRed;
	protected int shadowGreen;
	protected int shadowBlue;

	/**
	 * Icon colour channels, used for the button text once the bar is at least half opaque.
	 */
	protected int iconRed;
	protected int iconGreen;
	protected int iconBlue;

	protected int pressedColor;

	/**
	 * Takes four %f values, in this order: pickup latitude, pickup longitude, destination
	 * latitude, destination longitude.
	 */
	protected final String rideUrlFormat = "https://lyft.com/ride?id=lyft&pickup[latitude]=%f&pickup[longitude]=%f&destination[latitude]=%f&destination[longitude]=%f";

	protected int lightGreyColor;
	protected int darkGreyColor;


	/**
	 * ColorStateList uses the first entry that matches, so the order here is pressed, then not
	 * enabled (the minus sign marks a state that must be absent), then the empty set that matches
	 * anything. Every colour array built below follows this order. The empty set must stay last,
	 * or it would shadow the other two.
	 */
	protected int[][] stateColors = new int[][] {
			new int[] { android.R.attr.state_pressed },
			new int[] { -android.R.attr.state_enabled },
			new int[] {}
		};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context context = getContext();

		int color = AndroidUtils.getColorCompat(context, R.color.TGTopBarBkgColor);
		// Splits an ARGB int into channels: for 0xFF336699 the shifts by 16, 8 and 0 with the mask
		// give red 0x33, green 0x66 and blue 0x99. The alpha byte is dropped and later replaced by
		// the scroll alpha.
		backgroundRed   = (color >> 16) & 0xFF;
		backgroundGreen = (color >>  8) & 0xFF;
		backgroundBlue  = (color >>  0) & 0xFF;

		color = AndroidUtils.getColorCompat(getContext(), R.color.darkGreyColor_shadow);
		shadowRed   = (color >> 16) & 0xFF;
		shadowGreen = (color >>  8) & 0xFF;
		shadowBlue  = (color >>  0) & 0xFF;

		color = AndroidUtils.getColorCompat(context, R.color.bottomBarTextIconColor);
		iconRed   = (color >> 16) & 0xFF;
		iconGreen = (color >>  8) & 0xFF;
		iconBlue  = (color >>  0) & 0xFF;

		// Kept whole because it is used unchanged as the pressed-state colour.
		pressedColor  = AndroidUtils.getColorCompat(context, R.color.bottomBarTextIconColor_pressed);

		lightGreyColor = AndroidUtils.getColorCompat(context, R.color.ultraLightGreyColor);
		darkGreyColor = AndroidUtils.getColorCompat(context, R.color.darkGreyColor);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bindViews(view);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After these are cleared, any later scroll returns early at the backButton null check in
		// updateHeaderColors.
		backButton = null;
		editButton = null;
		shareButton = null;
		deleteButton = null;
		bannerView = null;
		scrollView = null;
		stateColors = null;
	}

	@Override
	public final void onScrolled(int scrollY) {
		updateHeaderColors(scrollY);
	}

	/**
	 * Returning true makes bindViews skip the scroll view wiring and the initial button colours,
	 * and makes updateHeaderColors return at once.
	 */
	protected boolean isParallaxDisabled() {
		return false;
	}

	/** Subclasses shown in the full-screen dialog style return true. */
	public boolean isFullScreen() {
		return false;
	}

	/** Also true while the fragment is leaving or has no activity. */
	public final boolean isRemovingOrDetached() {
		return isRemoving() || isDetached() || getActivity() == null;
	}

	/**
	 * Asks for the device position for the button id: the permission first (request 51, asked again
	 * once granted), then the last known position, else a location request whose result the next
	 * ask finds.
	 */
	public final void requestLocation(int id, boolean ask) {
		// Stops unless the permission check for request code 51 returns 1147; the same code 51
		// goes with a cached position below.
		if (checkLocationPermission(51) != 1147) {
			return;
		}
		Location last = LocationProvider.getInstance().getLastLocation();
		if (last != null) {
			onLocationResult(51, id, last);
			return;
		}
		// The host activity must be a BaseMtripActivity, or this cast throws; ask and id are
		// passed on unchanged.
		LocationService.requestLocationForActivity((BaseMtripActivity) getActivity(), ask, id);
	}

	/** The position asked for with requestLocation. */
	public void onLocationResult(int requestCode, int id, Location location) {
	}

	protected void bindViews(View view) {
		View backView = view.findViewById(R.id.backBtn);
		// Attached to the backBtn view; backButton below holds the same view.
		View.OnClickListener closeListener = new DialogShowListener(this);
		backView.setOnClickListener(closeListener);

		if (!isParallaxDisabled()) {
			// The view with id parallaxId must be a ScrollViewParallaxAnim, or these casts throw,
			// and travelHeaderIV is registered as its parallax view.
			scrollView = (ScrollView) view.findViewById(R.id.parallaxId);
			((ScrollViewParallaxAnim) scrollView).setOnScrollChangedListener(this);
			((ScrollViewParallaxAnim) scrollView).setParallaxView(R.id.travelHeaderIV);
		}

		bannerView = view.findViewById(R.id.bannerPoiViewFL);
		View bannerVw = bannerView;
		View.OnTouchListener touchBlocker = TouchBlockListener.INSTANCE;
		bannerVw.setOnTouchListener(touchBlocker);
		// Starts fully transparent; updateHeaderColors raises the alpha as the user scrolls.
		bannerView.setBackgroundColor(0);

		backButton =  (TextView) view.findViewById(R.id.backBtn);
		shareButton = (TextView) view.findViewById(R.id.shareBtn);
		editButton =  (TextView) view.findViewById(R.id.editBtn);
		// Hidden here, but it is still recoloured on every scroll.
		editButton.setVisibility(View.GONE);
		deleteButton =  (TextView) view.findViewById(R.id.deleteBtn);

		boolean isParalaxDisabled = isParallaxDisabled();

		if (!isParalaxDisabled) {
			// Colours before any scroll: the pressed colour, light grey when disabled, and plain
			// white otherwise.
			ColorStateList buttonColorList = new ColorStateList(stateColors,
					new int[] {
							this.pressedColor,
							lightGreyColor,
							Color.WHITE
							});
			deleteButton.setTextColor(buttonColorList);
			shareButton.setTextColor(buttonColorList);
			editButton.setTextColor(buttonColorList);

			backButton.setTextColor(buttonColorList);
		}
	}

	protected void updateHeaderColors(int scrollY) {

		boolean isParalaxDisabled = isParallaxDisabled();

		if (isParalaxDisabled) {
			return;
		}

		boolean hidden = isActivityFinishing();
		if (hidden) {
			return;
		}
		TextView backBtn = this.backButton;
		if (backBtn == null) {
			return;
		}
		int backButtonHeight = backBtn.getHeight();
		// The fade spans four back-button heights, so a 40 px button gives thresholdTop 160.
		// Before layout the height is 0, so alphaTopValue stays 0 for non-negative scrolls. The
		// 0f/0f divisions below then give NaN, which casts to 0, leaving the buttons opaque white.
		int thresholdTop = backButtonHeight * 4;

		int finalOpacity = 255;

		// Top Bar : turn transparent to opaque
		int topScroll = Math.min(scrollY, thresholdTop);
		float sarValue = 0.0f;
		if (topScroll != 0){
			sarValue = (float)topScroll / (float)thresholdTop;
		}
		// With thresholdTop 160, scrollY 80 gives 80/160 = 0.5 and alpha 127, while scrollY 200 is
		// capped at 160 and gives 255.
		int alphaTopValue = (int) (finalOpacity * sarValue);

		alphaTopValue = Math.min(255, alphaTopValue );
		alphaTopValue = Math.max(0, alphaTopValue );

		// Back btn : turn grey to white
		int v = Math.max(scrollY, 60);
		sarValue = 0.0f;
		if (v != 0){
			int saarValue = (thresholdTop / 2);
			sarValue = (float)Math.min (v, saarValue) /(float) saarValue;
		}

		float tmpValue2 = sarValue * 255;

		int alphaBtnValue = finalOpacity - (int) tmpValue2;
		alphaBtnValue = Math.min(255, alphaBtnValue);
		alphaBtnValue = Math.max(0, alphaBtnValue);

		int[][] backgroundColorList = this.stateColors;
		ColorStateList buttonColorList;

		View bannerVw = bannerView;
		if (bannerVw != null) {
			int color = Color.argb(alphaTopValue, this.backgroundRed,
					this.backgroundGreen,
					this.backgroundBlue);
			bannerVw.setBackgroundColor(color);
		}

		// Below half opacity the buttons stay white, with an alpha floor of 35 (scrollY 0 above
		// gives 64). From half opacity on they take the icon colour.
		if (alphaTopValue < 127) {
			int alphaColor = Color.argb(Math.max(35, alphaBtnValue), 255, 255, 255);
			buttonColorList = new ColorStateList(
					backgroundColorList,
					new int[] {
							pressedColor,
							lightGreyColor,
							alphaColor
							});
		} else {
			// This branch uses the distance left to the threshold. With thresholdTop 160, scrollY
			// 80 gives v 80, ratio 1 and alpha 0, which is raised to the floor of 30. At scrollY
			// 160 or more, v is floored at 60, the ratio is 0.75 and the alpha is 255 - 191 = 64.
			v = Math.max(thresholdTop - scrollY, 60);
			sarValue = (float)Math.min (v, thresholdTop / 2) / (float)(thresholdTop / 2);

			tmpValue2 = sarValue * 255;

			alphaBtnValue = (int) tmpValue2;

			alphaBtnValue = Math.max(0, alphaBtnValue );
			alphaBtnValue = Math.min(255, alphaBtnValue);

			alphaBtnValue = finalOpacity - alphaBtnValue;

			int alphaColor = Color.argb(Math.max(30, alphaBtnValue), this.iconRed, this.iconGreen, this.iconBlue);

			buttonColorList = new ColorStateList(
					backgroundColorList,
					new int[] { pressedColor, lightGreyColor, alphaColor });
		}
		// Each call builds a new ColorStateList and sets it on all four buttons.
		TextView btn = this.editButton;
		if (btn != null) {
			btn.setTextColor(buttonColorList);
		}
		btn = this.shareButton;
		if (btn != null) {
			btn.setTextColor(buttonColorList);

		}
		btn = this.deleteButton;
		if (btn != null) {
			btn.setTextColor(buttonColorList);

		}
		btn = this.backButton;
		if (btn != null) {
			btn.setTextColor(buttonColorList);
		}

	}
}
