/*
 * Shows a recycler list of places read from a PlaceListCursor for the current poiId. A private
 * adapter binds each row, and its view holder fills the title, image, rating, favorite, trip and
 * price views from cursor column indexes kept by the base class. The display and sort buttons open
 * tag and subject pickers as child fragments. The filter action looks up an external link in the
 * background when the device is online and otherwise falls back to a list dialog. Back navigation
 * goes through canProceed, and the back button gets a BackClickListener.
 */
package com.velbevik.view.fragment.browse;

import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.CursorQuery;
import com.velbevik.core.PlaceListCursor;
import com.velbevik.model.ArticleDescription;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.browse.GuideBrowserSkipLineListActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.sections.SectionedCursorAdapter;
import com.velbevik.view.fragment.browse.tag.BrowseSubjectFragment;
import com.velbevik.view.fragment.browse.tag.TagFilterFragment;
import com.velbevik.view.fragment.dialog.AddDialog;
import com.velbevik.view.fragment.poi.ActivityDialogFragment;

/**
 * Fragment shown to display a list of places based on passed in criteria
 *
 */
public class OfflineBrowserListFragment extends BaseBrowserListFragment implements AddDialog.DialogCallback {

	/**
	 * This is empty, so choosing to add a place from the add dialog changes nothing in this list.
	 */
	@Override
	public final void onAddPoi() {
	}

	/**
	 * Saves state, removes the stored selection key and sets restoreSelection. The result is
	 * isSearchOpen as read before closing, so true means the call only shut the search.
	 */
	@Override
	public final boolean canProceed() {
		this.saveState(false);
		this.helper.removeKey(getSelectionKey());
		this.restoreSelection = true;
		final boolean result = isSearchOpen;
		//an open search is only closed, otherwise the stored keys are cleared
		if (result) {
			closeSearch(result);
		}
		else {
			this.helper.removeKeys(new String[] {getSubtitle(), getCaption()});
		}
		return result;
	}
	
	@Override
	public void onClick(final View view) {
		// A null view is ignored so that the id checks below cannot throw.
		if (view == null) {
			return;
		}
		// An exception from the pickers or the base handler is reported and not rethrown, so a
		// failed click does not leave this method.
		try {
			if (view.getId() == R.id.displayBtnLL) {
				// The tag filter receives the subject, the selected tag and this fragment's poiId.
				TagFilterFragment.show(getChildFragmentManager(), subjectId, true, poiTagId, this.poiId);
			}
			else if (view.getId() == R.id.sortBtn) {
				// The sort button opens the subject picker for the fixed key "tour".
				BrowseSubjectFragment.showSubjectFor(getChildFragmentManager(), "tour");
			}
			else {
				super.onClick(view);
			}
		}
		catch (final Exception e) {
			AndroidUtils.reportException(e, false);
		}
	}

	/**
	 * Result code 45 opens the cruise itinerary with this fragment's DAO, and every other code is
	 * left to the base class.
	 */
	@Override
	public final void handleEvent(final int resultCode, final String result, final Object obj) {
		if (resultCode == 45) {
			Navigator.openCruiseItinerary(getActivity(), getDao());
		}
		else {
			super.handleEvent(resultCode, result, obj);
		}
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * overrides BaseBrowserListFragment
	 -----------------------------------------------------------------------------------------------------------------*/

	@Override
	public final String getClassName() {
		// The class name handed to the base class is the skip-line list activity's, not this
		// fragment's.
		return GuideBrowserSkipLineListActivity.class.getName();
	}

	/**
	 * A new PlaceListCursor is built on each call from the current poiId, so a changed poiId
	 * applies to the next query.
	 */
	@Override
	public final CursorQuery getDataSource() {
		return new PlaceListCursor(poiId);
	}

	/** override to set visibility invisible when necessary */
	@Override
	final void bindHeaderView(final View view) {
		// INVISIBLE hides the header but keeps its space in the layout.
		view.setVisibility(View.INVISIBLE);
	}

	/** override to set visibility gone when necessary */
	@Override
	final void bindFooterView(final View view) {
		// GONE hides the footer and also frees its space.
		view.setVisibility(View.GONE);
	}

	@Override
	final SectionedCursorAdapter createAdapter() {
		return new SkipLineAdapter();
	}

	/**
	 * When online, an AsyncTask fetches the external link for sectionCode off the UI thread, and
	 * onPostExecute chooses between a URL dialog and the list dialog. When offline, the list
	 * dialog opens at once.
	 */
	@Override
	final void showFilterDialog(final int requestCode, final int selectedIndex, final String link, final int sectionCode) {
		final boolean isConnected = AndroidUtils.isNetworkConnected(getContext());
		if (isConnected) {
			new AsyncTask<Integer, Void, String>() {

				@Override
				protected String doInBackground(final Integer... params) {
					String result = null;
					// A failed lookup is reported and leaves result null, which counts as blank
					// below and so leads to the list dialog.
					try {
						result = ArticleDescription.getExternalLink(params[0], getDao());
					}
					catch (final Exception e) {
						AndroidUtils.reportException(e, false);
					}
					return result;
				}
				@Override
				protected void onPostExecute(final String result) {
					super.onPostExecute(result);
					final boolean isBlank = AppUtils.isBlank(result);
					if (!isBlank) {
						// This branch runs only with a non-blank link, so the last argument is
						// always false here.
						Navigator.showUrlDialog(getChildFragmentManager(), "", result, isBlank);
					} else {
						showListDialog(requestCode, selectedIndex);
					}
				};
			}.execute(sectionCode);
		}
		else {
			showListDialog(requestCode, selectedIndex);
		}

		// The keyboard is hidden at once, before any background lookup finishes.
		if (isSearchOpen) {
			AndroidUtils.hideKeyboardForFocus(getActivity());
		}
	}

	/**
	 * Shows the activity list dialog in a child fragment for this poiId, passing the selected
	 * index and the current search text.
	 */
	private void showListDialog(final int requestCode, final int selectedIndex) {
		ActivityDialogFragment.show(getChildFragmentManager(), 1000, requestCode, this.poiId, selectedIndex, false, this.searchText);
	}

	@Override
	protected final void setupBackButton() {
		final View view = getView();
		// The back button is found inside the fragment view, so nothing is attached before that
		// view exists.
		if (view == null) {
			return;
		}
		
		final View backBtn = view.findViewById(R.id.backBtn);
		// The listener keeps this fragment to decide between dismissing a parent dialog and a back
		// press.
		backBtn.setOnClickListener(new BackClickListener(this));
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * inner class
	 -----------------------------------------------------------------------------------------------------------------*/

	private final class SkipLineAdapter extends BrowserListAdapter {

		public SkipLineAdapter() {
			super(1);
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final int layout = R.layout.guide_browser_list_activity_tour_item_row_new;
			// The row is inflated without a parent and is not attached; the holder sets the
			// heights of its image views itself.
			final View layoutView = getInflater().inflate(layout, null, false);
			return new SkipLineViewHolder(layoutView);
		}

		@Override
		public final void onBindViewHolder(final RecyclerView.ViewHolder view, Cursor cursor, int sectionCode) {
			getClass().getName();
			new Diagnostics();
			// Only this adapter's own holders are bound, and any other holder is left as it is.
			if (view instanceof SkipLineViewHolder) {
				((SkipLineViewHolder)view).bind(cursor);
			}
		}

		/*------------------------------------------------------------------------------------------------------------------
		* inner class ViewHolder
		-----------------------------------------------------------------------------------------------------------------*/
		final class SkipLineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			/**
			 * Set to the row's poi id in bind and passed to the item action on click.
			 */
			public int sectionId;
			public int cursorPosition;
			/**
			 * Value of the ZA_ZIDMTRIP column for the bound row, also passed on click.
			 */
			public int zidMtrip;
			public final View featuredView;
			public final TextView titleView;
			public RatingTextView ratingView;
			public TextView priceView;
			public final PositionImageView photoView;
			public final ViewGroup thumbLayout;
			public TextView favoriteView;
			public View useInTripView;


			public SkipLineViewHolder(View view) {
				super(view);
				// The holder is the click listener for the whole row.
				view.setOnClickListener(this);
				featuredView = view.findViewById(R.id.featuredIV);
				titleView = (TextView) view.findViewById(R.id.poiTitleTV);
				ratingView = (RatingTextView)view.findViewById(R.id.poiRatingBarRB);
				priceView = (TextView) view.findViewById(R.id.priceRangeIV);
				thumbLayout = (ViewGroup) view.findViewById(R.id.poiThumbRL);
				favoriteView = (TextView) view.findViewById(R.id.favoriteIV);
				useInTripView = view.findViewById(R.id.useInTripIV);

				final PositionImageView iView = (PositionImageView) view.findViewById(R.id.photoIV);
				this.photoView = iView;
				final AppPreferences settings = AppPreferences.getInstance(view.getContext());
				// The photo and its container get the same height, the stored screen height
				// divided by getMinorVersion(), so every row's image area matches.
				final int size = settings.screenHeight / AppPreferences.getMinorVersion();
				iView.getLayoutParams().height = size;
				thumbLayout.getLayoutParams().height = size;
			}

			/**
			 * Holders are recycled, so the featured badge is hidden first and most views get an
			 * explicit visibility on each path instead of keeping a value from an earlier row.
			 */
			public final void bind(final Cursor cursor) {
				this.cursorPosition = cursor.getPosition();
				this.featuredView.setVisibility(View.GONE);
				// A featured column index of 0 or less is skipped, and then neither the badge nor
				// the background changes.
				if (featuredColumn > 0) {
					if (cursor.getInt(featuredColumn) == 1) {
						featuredView.setVisibility(View.VISIBLE);
						itemView.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection_featured);
					}
					else {
						itemView.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection);
					}
				}

				final int poiId = cursor.getInt(poiIdColumn);
				// The title color shows selection only while the footer is enabled; otherwise the
				// title keeps whatever color it had.
				if (isFooterEnabled()) {
					if (isPoiSelected(poiId)) {
						this.titleView.setTextColor(mainColor);
					}
					else {
						this.titleView.setTextColor(lightGreyColor);
					}
				}
				this.sectionId = poiId;
				zidMtrip = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
				final String title = cursor.getString(titleColumn);
				// Images need a municipality that allows pictures; a null municipality hides the
				// thumbnail.
				final boolean showImage = municipality != null && municipality.showPicture;
				if (showImage) {
					this.thumbLayout.setVisibility(View.VISIBLE);
					this.photoView.defaultText = cursor.getString(defaultTextColumn);
					final String imgUrl = cursor.getString(imageColumn);
					final boolean isEmpty = AppUtils.isBlank(imgUrl);
					// A blank image URL hides both the thumbnail box and the photo, so the row has
					// no image area.
					if (isEmpty) {
						this.thumbLayout.setVisibility(View.GONE);
						this.photoView.setVisibility(View.GONE);
					} else {
						this.photoView.setVisibility(View.VISIBLE);
						ImageLoader.load(this.photoView, imgUrl, cursor.getInt(imageModeColumn));
					}
				} else {
					this.thumbLayout.setVisibility(View.GONE);
				}
				titleView.setText(title);

				// When hidden, the rating uses INVISIBLE, so the row keeps its space.
				if (municipality != null && municipality.showRating) {
					this.ratingView.setVisibility(View.VISIBLE);
					this.ratingView.setRating(cursor.getFloat(ratingColumn));
				}
				else {
					this.ratingView.setVisibility(View.INVISIBLE);
				}
				//favorite
				final float favorite = cursor.getFloat(favoriteColumn);
				// Favorite is read as a float and must equal exactly 1 to show the mark.
				if (favorite == 1F) {
					this.favoriteView.setVisibility(View.VISIBLE);
				}
				else {
					this.favoriteView.setVisibility(View.INVISIBLE);
				}

				final int isUsedInTrip = cursor.getInt(useInTripColumn);
				final int visibility = (isUsedInTrip == 1) ? View.VISIBLE : View.INVISIBLE;
				this.useInTripView.setVisibility(visibility);

				// Price is handled only when both the price and the conversion columns exist;
				// otherwise priceView is not touched.
				if (priceColumn != -1 && conversionColumn != -1) {
					this.priceView.setVisibility(View.VISIBLE);
					final String priceStr = cursor.getString(priceColumn);
					// -1 stands for no price. A null price string keeps it, and the check below
					// then clears the text.
					double priceValue = -1;
					if (priceStr != null) {
						final int isToConvert = cursor.getInt(conversionColumn);
						// Conversion needs both a row flag above 0 and convertPrices; the stored
						// price is then multiplied by toCurrency.rate.
						if (isToConvert > 0 && convertPrices) {
							priceValue = cursor.getDouble(priceColumn) * toCurrency.rate;
						}
						else {
							priceValue =  cursor.getDouble(priceColumn);
						}
					}
					if (priceValue > 0) {
						try {
							boolean sameCurrency = fromCurrency.equals(toCurrency);
							if (!sameCurrency) {
								// With different currencies the price is scaled by
								// fromCurrency.rate / toCurrency.rate and cast to int before
								// formatting. For example, 10 with rates 2 and 4 gives 5.
								final String priceToShow = priceFormat.format((int)((priceValue * fromCurrency.rate)/toCurrency.rate));
								priceView.setText(priceToShow);
							} else {
								String priceToSet = String.valueOf(priceValue);
								int len = priceToSet.length();
								// Drops a trailing ".0": 12.0 becomes "12.0" and then "12", while
								// 12.5 stays "12.5".
								if (priceToSet.charAt(len - 2) == '.' && priceToSet.charAt(len - 1) == '0') {
									priceToSet = priceToSet.substring(0, len - 2);
								}

								String curr = toCurrency.name;
								// The symbol replaces the currency name when
								// TripUtils.hasMinorUnit is true for toCurrency.
								if (TripUtils.hasMinorUnit(toCurrency)) {
									curr = toCurrency.symbol;
								}

								priceToSet += " " + curr;
								priceView.setText(priceToSet);
							}
						} catch (Exception e) {
							// Any failure while formatting leaves the price text empty.
							priceView.setText("");
						}
					}
					else {
						priceView.setText("");
					}
				}
			}

			@Override
			public final void onClick(final View view) {
				// The position comes from getLayoutPosition converted by toCursorPosition, not
				// from the stored cursorPosition.
				onItemAction(sectionId, toCursorPosition(getLayoutPosition()), zidMtrip);

			}
		}// end of ViewHolder

	} //end of inner
}
