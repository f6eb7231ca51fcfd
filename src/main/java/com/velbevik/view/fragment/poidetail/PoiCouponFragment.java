/*
 * Shows a coupon point of interest as one page: a cover image, an HTML-stripped description,
 * opening hours and a list of linked coupons. initViews wires the views, then bindPage loads the
 * POI off the main thread. It hands each section to onProgressUpdate through tagged
 * publishProgress calls, which fill the views on the UI thread. The loaded poi and the view fields
 * are shared by the task, the click handler and the image callback, so UI steps check
 * isActivityFinishing first. onMessage and the image callback toggle the cover image, and
 * onDestroy drops the view references.
 */
package com.velbevik.view.fragment.poidetail;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.TravelCheckTask;
import com.velbevik.dao.TripDao;
import com.velbevik.model.PointOfInterest;
import com.velbevik.net.ImageUrls;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.list.LinearListView;
import com.velbevik.view.task.BaseAsyncTask;
import com.velbevik.view.web.PoiDescriptionFragment;
import com.velbevik.view.web.WebViewHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PoiCouponFragment extends BasePoiFragment {

	private View descriptionContainer;
	private View openingHoursSeparator;
	private LinearListView couponList;
	private TextView descriptionView;
	private TextView openingHoursView;

	/**
	 * The number travels in the argument bundle under "num", so the framework restores it when it
	 * recreates the fragment.
	 */
	public static PoiCouponFragment newInstance(int num) {
		PoiCouponFragment f = new PoiCouponFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	@Override
	public final void onDestroy() {
		// super.onDestroy runs first; then the view references are dropped so the destroyed
		// fragment no longer holds the view tree, and the shared poi is cleared only if one was
		// loaded.
		super.onDestroy();
		openingHoursSeparator = null;
		descriptionView = null;
		descriptionContainer = null;
		openingHoursView = null;
		if (poi != null) {
			poi.clear();
		}
	}

	@Override
	public final void onMessage(Message msg) {
		// Any exception is reported and not rethrown, so a bad message never propagates to the
		// caller.
		try {
			boolean iaf = isActivityFinishing();
			if (iaf) {
				return;
			}
			if (msg != null) {
				switch (msg.what) {
				// Message 3 shows the cover image and message 2 removes it with GONE; every other
				// code is ignored.
				case 3:
					if (imageView != null) {
						imageView.setVisibility(iaf ? View.GONE : View.VISIBLE);
					}
					break;
				case 2:
					if (imageView != null) {
						imageView.setVisibility(View.GONE);
					}
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
	}

	@Override
	protected final ImageCallback createImageCallback() {
		// On load the image is requested from cache, and on failure a download is requested and
		// true returned. While the activity is finishing neither request runs, and the failure
		// handler still returns true because iaf is true there.
		return new ImageCallback() {
			@Override
			public void onImageLoaded() {
				boolean iaf = isActivityFinishing();
				if (iaf) {
					return;
				}
				requestCachedImage();
			}

			@Override
			public boolean onImageFailed() {
				boolean iaf = isActivityFinishing();
				if (iaf) {
					return iaf;
				}
				requestDownload();
				return true;
			}
		};
	}

	@Override
	public final void onClick(View v) {
		if (v==null) {
			return;
		}
		try {
			switch (v.getId()) {
			case R.id.descriptionTV:
			case R.id.chevronTV:
				// Newlines become <br/> because the description is shown as HTML; a null
				// description is treated as empty.
				PoiDescriptionFragment.showDescription(getFragmentManager(), AppUtils.emptyIfNull(poi.description).replaceAll("\n","<br/>"), poi.name, poi.poiId);
				break;
			case R.id.pictureAttractionDescription:
			case R.id.suggestedBtn:
				// Coupon subjects, matched case-insensitively, open their homepage in a URL dialog
				// and do nothing if the URL fails validation; any other subject type runs the
				// check task on the POI picture.
				if ("coupon".equalsIgnoreCase(poi.subjectType)) {
					if (!AndroidUtils.isUrlValid(poi.homepage)) {
						return;
					}
					Navigator.showUrlDialog(getChildFragmentManager(), "", poi.homepage, false);
				} else {
					TravelCheckTask.runCheckTask(this, poi.picture, poi.poiId, getDatabase());
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
	}

	@Override
	public final String toString() {
		// The page number as text, e.g. "3" for pageNum 3.
		return "" + pageNum;
	}

	@Override
	protected final void initViews(View v) {
		// Attaches imageCallback to the shared imageView so image load results reach it, and makes
		// taps on the picture reach onClick.
		imageView = (ImageViewWithCallBack) v.findViewById(R.id.pictureAttractionDescription);
		imageView.setImageCallBack(imageCallback);
		imageView.setVisibility(View.VISIBLE);
		imageView.setOnClickListener(this);

		language = AppPreferences.getInstance(v.getContext()).locale.getLanguage();
		openingHoursView = (TextView) v.findViewById(R.id.openingHoursTV);
		// Opening hours start INVISIBLE and the separator GONE; update 7 from bindPage decides
		// their final visibility.
		openingHoursView.setVisibility(View.INVISIBLE);
		openingHoursSeparator = v.findViewById(R.id.separator_openningHoursInc);
		openingHoursSeparator.setVisibility(View.GONE);
		descriptionView = (TextView) v.findViewById(R.id.descriptionTV);
		descriptionContainer = v.findViewById(R.id.descriptionInc);
		descriptionView.setOnClickListener(this);
		couponList = (LinearListView) v.findViewById(R.id.linkedCouponLV);
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.guide_html_poi_coupon_activity;
	}

	@Override
	protected final void bindPage(final int position) {
		// All database work runs in doInBackground; each section is handed over with
		// publishProgress so views are touched only in onProgressUpdate on the UI thread.
		new BaseAsyncTask() {

			@Override
			protected Object doInBackground() {
				return loadData();
			}

			// Always returns FALSE, which onPostExecute ignores. A missing POI or a subjectId of
			// zero or less stops before any section is published, leaving the views as initViews
			// set them.
			private Boolean loadData() {
				try {
					String TS = getClass().getName();
					final Diagnostics d = new Diagnostics();
					TripDao db = getDatabase();
					AppPreferences.isDbDone(db.context);
					// Replaces the shared poi field, which the click handlers read later.
					poi = PointOfInterest.loadPoi(position, -1, db);
					if (poi==null || poi.subjectId <= 0) {
						return Boolean.FALSE;
					}
					String imgUrl = poi.picture;
					int cityId = poi.cityId;
					// A full image URL is built only when there is a picture name and a positive
					// city id; otherwise null is passed along and the loader gets only the picture
					// name.
					String url = !AppUtils.isBlank(imgUrl) && cityId > 0 ? ImageUrls.buildImageUrl(cityId, imgUrl) : null;
					// cover image: picture, title, image url
					publishProgress(1118, imgUrl, poi.title, url);

					// description
					int what = 112;
					if (AppUtils.isBlank(poi.description)) {
						publishProgress(what, "");
					} else {
						try {
							// The non-greedy match with DOTALL removes each tag even across lines,
							// e.g. "<b>Open\n</b> now" becomes "Open\n now".
							final Pattern HTML_TAG_PATTERN = Pattern.compile(
									"<.*?>",Pattern.DOTALL
									);
							Matcher htmlMatcher = HTML_TAG_PATTERN.matcher(poi.description);
							StringBuffer clean = new StringBuffer();
							while (htmlMatcher.find()) {
								htmlMatcher.appendReplacement(clean, "");
							}
							htmlMatcher.appendTail(clean);
							String desc = clean.toString();
							// Line breaks are turned into HTML, the markup repaired and trimmed,
							// then cut to at most 2000 characters before conversion to a Spanned;
							// a 5000-character text keeps its first 2000.
							desc = WebViewHelper.toHtmlLineBreaks(desc);
							desc = WebViewHelper.fixHtml(desc).trim();
							int maxDescChars = 2000;
							desc = desc.substring(0, Math.min(desc.length(), maxDescChars));
							Spanned valueWithoutHtml = AndroidUtils.htmlToSpanned(desc);
							publishProgress(what, valueWithoutHtml);
						} catch (Exception e) {
							// On any parsing failure an empty string is published, which
							// onProgressUpdate treats as no description.
							publishProgress(what, "");
							AndroidUtils.reportException(e, false);
						}
					}
					// opening hours
					publishProgress(7, buildDescription());

					// Linked coupons are queried by the POI's mtripId, not by its poiId.
					int targetPoiUuid = poi.mtripId;
					Cursor couponPois = PointOfInterest.queryCoupons(db, targetPoiUuid);
					couponPois = AndroidUtils.resetCursorPosition(couponPois);
					// linked coupons
					publishProgress(121212, couponPois);
				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
				}
				return Boolean.FALSE;
			}

			@Override
			protected void onProgressUpdate(Object... args) {
				// Each update needs a tag in args[0] and a payload in args[1]; the tag is parsed
				// from its text, so Integer and String tags both work.
				if (args == null || args.length < 2 || args[0]==null) {
					return;
				}
				try {
					int updateType = Integer.valueOf(args[0].toString());
					String current = "current "+updateType;
					AndroidUtils.noOp();
					switch (updateType) {
					case 1118:
						try {
							boolean iaf = isActivityFinishing();
							if (iaf) {
								return;
							}
							// The cover update carries four values: args[1] is the picture name
							// and args[3] the optional full URL. A null or blank name is reported
							// through imageCallback.onImageFailed instead of loading.
							Object imgUrl = args[1];
							Object url = args[3];
							if (imgUrl == null) {
								imageCallback.onImageFailed();
								return;
							}
							String u = imgUrl != null ? imgUrl.toString() : null;
							if (AppUtils.isBlank(u)) {
								imageCallback.onImageFailed();
								return;
							}
							ImageLoader.load(u, url!=null?url.toString():null, imageView, null);
						} catch (Exception e) {
							AndroidUtils.reportException(e, false);
						}
						break;
					case 112:
						try {
							boolean iaf = isActivityFinishing();
							if (iaf) {
								return;
							}
							if (descriptionContainer == null || descriptionView == null) {
								return;
							}
							Object descObj = args[1];
							// Only a Spanned with visible text counts, so the empty String
							// published for a blank or failed description hides the section.
							boolean hasDesc = descObj != null
									&& descObj instanceof Spanned
									&& descObj.toString().trim().length() > 0;
							descriptionContainer.setVisibility(hasDesc ? (iaf ? View.GONE : View.VISIBLE) : View.GONE);
							descriptionView.setVisibility(hasDesc ? View.VISIBLE : View.GONE);
							if (hasDesc) {
								Spanned htmlText = (Spanned) descObj; 
								descriptionView.setText(htmlText);
								descriptionView.invalidate();
								descriptionView.forceLayout();
							}
						} catch (Exception e) {
							// A failure while setting the text hides the whole description block
							// rather than leaving it half filled.
							if (descriptionContainer != null) {
								descriptionContainer.setVisibility(View.GONE);
							}
						}
						break;
					case 7:
						boolean iaf = isActivityFinishing();
						if (iaf) {
							return;
						}
						if (openingHoursView != null) {
							Object val = args[1];
							// Non-Spanned values fall back to empty text, which hides the hours
							// view and its separator together.
							CharSequence valTxt = val != null && val instanceof Spanned ? (Spanned)val : "";
							boolean hasOpeningHours = valTxt != null && valTxt.toString().trim().length() > 0;
							openingHoursView.setVisibility(hasOpeningHours ? (iaf ? View.GONE : View.VISIBLE) : View.GONE);
							openingHoursView.setText(valTxt);
							openingHoursSeparator.setVisibility(hasOpeningHours ? (iaf ? View.GONE : View.VISIBLE) : View.GONE);
						}
						break;
					case 121212:
						iaf = isActivityFinishing();
						if (iaf) {
							return;
						}
						// The list is hidden first and shown again only for a Cursor payload. An
						// existing adapter takes the new cursor through swapCursor, which also
						// refreshes its column indices, and on first use an adapter is built with
						// the application context. A non-Cursor payload empties an existing
						// adapter.
						RelatedCouponAdapter adapter = (RelatedCouponAdapter) couponList.getAdapter();
						couponList.setVisibility(View.GONE);
						if (args[1] != null && args[1] instanceof Cursor) {
							couponList.setVisibility(iaf ? View.GONE : View.VISIBLE);
							Cursor couponCursor = (Cursor) args[1];
							if (adapter != null) {
								adapter.swapCursor(couponCursor);
							} else {
								adapter = new RelatedCouponAdapter(couponCursor, getActivity().getApplicationContext());
								couponList.setAdapter(adapter);
							}
						} else if (adapter != null) {
							adapter.swapCursor(null);
						}
						break;
					default:
						break;
					}
				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
				}
			}

			@Override
			protected void onPreExecute() {
				// isHidden stays true while the task runs and is cleared when it finishes.
				isHidden = true;
			}

			@Override
			protected void onPostExecute(Object res) {
				isHidden = false;
				boolean iaf = isActivityFinishing();
				if (!iaf) {
					if (getActivity() instanceof CouponListener) {
						getActivity();
					} else if (getParentFragment() instanceof CouponListener) {
						getParentFragment();
					}
				}
			}
		}.execute(new Void[0]);
	}

	/**
	 * Binds linked-coupon rows: column 0 is the POI id, while the name and symbol columns are
	 * looked up by name whenever a cursor arrives, with 2 and 1 used until then.
	 */
	public final class RelatedCouponAdapter extends ResourceCursorAdapter {

		private int nameColumn = 2;
		private int symbolColumn = 1;

		public RelatedCouponAdapter(Cursor c, Context context) {
			super(context, R.layout.guide_html_poi_related_to_coupon, c, 0);
			updateColumnIndices(c);
		}

		/**
		 * Exposes the enclosing fragment to code that holds only the adapter.
		 */
		final PoiCouponFragment fragment() {
			return PoiCouponFragment.this;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Each row gets its holder as tag and a click listener built on this adapter, so
			// bindView only has to fill the holder's fields.
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.guide_html_poi_related_to_coupon, parent, false);
			PoiDetailFragment3.ViewHolder holder = new PoiDetailFragment3.ViewHolder(rowView);
			rowView.setOnClickListener(new RelatedCouponClickListener(this));
			rowView.setTag(holder);
			return rowView;
		}

		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			PoiDetailFragment3.ViewHolder holder = (PoiDetailFragment3.ViewHolder)v.getTag();
			// The POI id and cursor position are stored on the holder next to the two texts.
			int poiId = cursor.getInt(0);
			holder.poiId = poiId;
			int position = cursor.getPosition();
			holder.position = position;
			String name = cursor.getString(nameColumn);
			holder.titleView.setText(name);
			String symbol = cursor.getString(symbolColumn);
			holder.subjectView.setText(symbol);
		}

		@Override
		public Cursor swapCursor(Cursor cursor) {
			// Indices are refreshed before the swap, so bindView, which the swap can trigger,
			// reads the new cursor's columns.
			updateColumnIndices(cursor);
			return super.swapCursor(cursor);
		}

		private void updateColumnIndices(Cursor c) {
			// A null cursor keeps the previous indices.
			if (c == null) {
				return;
			}
			nameColumn = c.getColumnIndex("ZA_ZNAME");
			symbolColumn = c.getColumnIndex("ZSYMBOL");
		}
	}

	@Override
	public void onImportFinished(Integer tag, Integer result, String httpPath) {
	}

	/**
	 * Marker type with no methods; onPostExecute only tests the activity and the parent fragment
	 * against it.
	 */
	public static interface CouponListener {
	}
}
