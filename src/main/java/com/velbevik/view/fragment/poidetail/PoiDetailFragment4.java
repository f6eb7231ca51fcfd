/*
 * Binds one POI's detail page in stages. initViews finds the views and starts the description
 * collapsed with its ellipsis button hidden. bindPage and onVisibilityChanged post runnables to
 * the page's view. loadPoiData loads the POI off the main thread, stores it in poi and shows it
 * with refreshPoi, then starts ClosedStatusTask for the same page. That task feeds tagged arrays
 * to updateClosedStatus. Every static helper first checks that the fragment is not destroyed,
 * because posted runnables and tasks can finish after onDestroy has nulled the views.
 */
package com.velbevik.view.fragment.poidetail;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.model.PointOfInterest;
import com.velbevik.net.ImageUrls;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.osm.views.overlay.CompassView;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.RoundedBkgLinearLayout;
import com.velbevik.view.fragment.poi.ActivityDialogFragment;
import com.velbevik.view.web.WebViewHelper;

import java.util.ArrayList;

/**
 * Detail page of one POI (not a tour): picture, compass, title, category, a description cut to a
 * few lines until tapped, and today's or tomorrow's closing, the POI's tours and its coupons,
 * loaded by ClosedStatusTask.
 */
public final class PoiDetailFragment4 extends PoiDetailFragment {

	/**
	 * handleDetailsClick compares getMaxLines with this value to tell collapsed from expanded, so
	 * any other max line count counts as expanded.
	 */
	private static final int SHORT_LINES = 4;

	/**
	 * Package-visible so the static helpers and listeners in this package can reach them;
	 * onDestroy nulls them.
	 */
	TextView descriptionText;
	View ellipsisButton;
	boolean loading;
	private TextView closedView;
	private TextView tourView;
	private TextView couponView;

	public static PoiDetailFragment4 newInstance(final int num, final int mode, final boolean fromSuggestions) {
		final PoiDetailFragment4 fragment = new PoiDetailFragment4();
		final Bundle args = new Bundle();
		args.putInt("num", num);
		args.putInt("mode_poi_dialog", mode);
		args.putBoolean("IS_FROM_SUGGES", fromSuggestions);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.guide_html_poi_activity_type;
	}

	@Override
	protected void initViews(final View v) {
		imageView = (ImageViewWithCallBack) v.findViewById(R.id.pictureAttractionDescription);
		imageView.setImageCallBack(imageCallback);
		titleView = (TextView) v.findViewById(R.id.titlePoiTV);
		subtitleView = (TextView) v.findViewById(R.id.categoryTV);
		compassView = (CompassView) v.findViewById(R.id.compassCV);
		roundedLayout = (RoundedBkgLinearLayout) v.findViewById(R.id.compassRBLL);
		addressView = (TextView) v.findViewById(R.id.distanceTextView);
		descriptionText = (TextView) v.findViewById(R.id.descriptionTV);
		descriptionText.setMaxLines(SHORT_LINES);
		ellipsisButton = v.findViewById(R.id.ellipsisBtn);
		// Starts hidden, and handleDetailsClick also hides it when the text expands.
		ellipsisButton.setVisibility(View.GONE);
		// One listener serves both the text and the button, so a tap on either toggles the
		// description the same way.
		final DetailsClickListener detailsListener = new DetailsClickListener(this);
		descriptionText.setOnClickListener(detailsListener);
		ellipsisButton.setOnClickListener(detailsListener);
		closedView = (TextView) v.findViewById(R.id.closedStatusTV);
		tourView = (TextView) v.findViewById(R.id.tourPoisTV);
		couponView = (TextView) v.findViewById(R.id.relatedCouponTV);
		// Only the coupon line goes through this fragment's onClick; the other views keep the
		// parent's handling.
		couponView.setOnClickListener(this);
	}

	@Override
	protected void bindPage(final int num) {
		if (getView() != null) {
			// Posted to the view's queue, so it runs on the main thread after the current work;
			// with no view there is no page to bind.
			getView().post(new PoiDataRunnable(this));
		}
	}

	@Override
	public void onClick(final View v) {
		// An identity check against couponView; before a POI is loaded, the tap falls through to
		// the parent.
		if (v != null && v == couponView && poi != null) {
			// The POI's coupons: the coupon pager (mode 151000) over this POI.
			ActivityDialogFragment.show(getChildFragmentManager(), 151000, -1, poi.subjectId, 0, poi.mtripId, -1);
		} else {
			super.onClick(v);
		}
	}

	@Override
	protected void onVisibilityChanged(final boolean isVisible) {
		super.onVisibilityChanged(isVisible);
		if (isVisible && getView() != null) {
			// Re-posts an update each time the page becomes visible.
			getView().post(new PoiUpdateRunnable(this));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nulled so that late callbacks find null and stop; refreshPoi, handleDetailsClick and
		// updateClosedStatus all check these fields.
		descriptionText = null;
		ellipsisButton = null;
		closedView = tourView = couponView = null;
	}

	/** Loads the POI (page number = POI id) off the main thread, then binds it and starts the status task. */
	static void loadPoiData(final PoiDetailFragment4 fragment) {
		// Nothing starts when the fragment is destroyed or loading is set.
		if (fragment.isDestroyed() || fragment.loading) return;
		new AsyncTask<Void, Void, PointOfInterest>() {
			@Override
			protected PointOfInterest doInBackground(final Void... params) {
				try {
					// pageNum is used as the POI id; any exception is reported and gives null,
					// which leaves the page as it was.
					return PointOfInterest.loadPoi(fragment.pageNum, fragment.getDatabase());
				} catch (final Exception e) {
					AndroidUtils.reportException(e, false);
					return null;
				}
			}

			@Override
			protected void onPostExecute(final PointOfInterest loaded) {
				// A fragment destroyed while the load ran, or a failed load, is left untouched.
				if (fragment.isDestroyed() || loaded == null) return;
				fragment.poi = loaded;
				refreshPoi(fragment);
				// The status task starts only after poi is set and shown.
				new ClosedStatusTask(fragment, fragment.pageNum).execute();
			}
		}.execute();
	}

	/** Shows the loaded POI. */
	static void refreshPoi(final PoiDetailFragment4 fragment) {
		final PointOfInterest poi = fragment.poi;
		// A null descriptionText means onDestroy has already run, so no view is touched.
		if (fragment.isDestroyed() || poi == null || fragment.descriptionText == null) return;
		fragment.titleView.setText(poi.name);
		fragment.subtitleView.setText(poi.categoryName);
		final boolean hasDescription = !AppUtils.isBlank(poi.description);
		fragment.descriptionText.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		if (hasDescription) {
			fragment.descriptionText.setText(WebViewHelper.toSpanned(poi.description, fragment.getContext()));
			// The layout listener is attached after the text is set, so it sees the new text's
			// layout.
			fragment.descriptionText.getViewTreeObserver().addOnGlobalLayoutListener(new EllipsisLayoutListener(fragment));
		}
		// A picture needs both a non-blank name and a positive id; pictureId 0, for example, loads
		// nothing.
		if (!AppUtils.isBlank(poi.picture) && poi.pictureId > 0) {
			ImageLoader.load(fragment.imageView, ImageUrls.buildImageUrl(poi.pictureId, poi.picture), poi.pictureId);
		}
		updatePoi(fragment);
	}

	/** The distance and compass follow the last location. */
	static void updatePoi(final PoiDetailFragment4 fragment) {
		if (!fragment.isDestroyed() && fragment.poi != null) {
			fragment.onDataLoaded();
		}
	}

	/** The description opens to its full length, or closes back to a few lines. */
	static void handleDetailsClick(final PoiDetailFragment4 fragment) {
		final TextView text = fragment.descriptionText;
		if (fragment.isDestroyed() || text == null) return;
		// Max lines equal to SHORT_LINES means collapsed: expand to Integer.MAX_VALUE and hide the
		// button. Otherwise collapse, and attach a fresh layout listener for the shorter layout.
		if (text.getMaxLines() == SHORT_LINES) {
			text.setMaxLines(Integer.MAX_VALUE);
			fragment.ellipsisButton.setVisibility(View.GONE);
		} else {
			text.setMaxLines(SHORT_LINES);
			text.getViewTreeObserver().addOnGlobalLayoutListener(new EllipsisLayoutListener(fragment));
		}
	}

	/**
	 * ClosedStatusTask's steps: 1119 [closed, colour, text], 1117 [tour POIs], 121212 [coupons,
	 * the first coupon's subject].
	 */
	@SuppressWarnings("unchecked")
	static void updateClosedStatus(final PoiDetailFragment4 fragment, final Object[] updates, final int index) {
		// Every update needs a tag and at least one value; null or shorter arrays are dropped.
		if (fragment.isDestroyed() || fragment.closedView == null || updates == null || updates.length < 2) return;
		switch ((Integer) updates[0]) {
			case 1119:
				// For example, {1119, true, colour, text} shows the text in that colour, while
				// {1119, false} hides the line.
				if ((Boolean) updates[1]) {
					fragment.closedView.setTextColor((Integer) updates[2]);
					fragment.closedView.setText((String) updates[3]);
					fragment.closedView.setVisibility(View.VISIBLE);
				} else {
					fragment.closedView.setVisibility(View.GONE);
				}
				break;
			case 1117:
				final ArrayList<PointOfInterest> tours = (ArrayList<PointOfInterest>) updates[1];
				// A null or empty list hides the line; otherwise the names are joined with
				// newlines, so tours A and B read "A\nB".
				fragment.tourView.setVisibility(tours == null || tours.isEmpty() ? View.GONE : View.VISIBLE);
				if (tours != null && !tours.isEmpty()) {
					final StringBuilder names = new StringBuilder();
					for (final PointOfInterest tour : tours) {
						names.append(names.length() > 0 ? "\n" : "").append(tour.name);
					}
					fragment.tourView.setText(names);
				}
				break;
			case 121212:
				// updates[2] becomes the coupon line's text; updates[1] is not read here.
				fragment.couponView.setVisibility(View.VISIBLE);
				fragment.couponView.setText((String) updates[2]);
				break;
			// Unknown tags are ignored.
			default:
				break;
		}
	}
}
