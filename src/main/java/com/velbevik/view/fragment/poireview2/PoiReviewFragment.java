/*
 * Fills the review screen for one point of interest from the local database and keeps it current.
 * Once the activity exists, a cursor loader fills the list of reviews. A ReviewLoaderTask then
 * reads the point of interest and the user's own review on a background thread and sends typed
 * progress updates that fill the header, the user's review block and the skip-line bar. A second
 * task builds the share content for the share button. The review task writes poiServerId and
 * poiTitle, which the share task and SkipLineClickListener read, and it runs again after a write
 * is done.
 */
package com.velbevik.view.fragment.poireview2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.widget.ShareButton;
import com.velbevik.dao.TripDao;
import com.velbevik.model.GuideQueries;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.Review;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.list.StickyCursorAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.FacebookShareFragment;
import com.velbevik.view.loader.AsyncCursorLoader;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;

public final class PoiReviewFragment extends FacebookShareFragment implements LoaderManager.LoaderCallbacks<Cursor>, ReviewListFragment.Listener {

	/**
	 * Argument key for the local point-of-interest id, shared with both dialogs in this package.
	 */
	final static String ID_POI_KEY = "ID_POI_KEY";
	/**
	 * When true, PoiReviewListDialog.onDone shows the review dialog again after a save.
	 */
	public final static String SHOW_LIST_ON_SAVE = "SHOW_LIST_ON_SAVE";

	/////////////////////[UI ATTRIBUTS]///////////////////

	private StickyListHeadersRecyclerGridView reviewList;
	/**
	 * Hidden in onViewCreated and shown only when a type 2 progress update carries true.
	 */
	private View skipLineView;
	ShareButton shareButton;

	/////////////////////[ATTRIBUTS]//////////////////////

	private DateFormat dateFormat;
	/**
	 * Copied from the loaded point of interest; stays 0 until ReviewLoaderTask has loaded it.
	 */
	int poiServerId;
	int poiId;

	/**
	 * The share object's title; loadReviewData replaces it with the text of the user's own review
	 * when a review exists.
	 */
	String poiTitle = "";

	/////////////////////[LIFECYCLE METHODS]///////////////////////////////////////////////////

	@Override
	public void onCreate(final Bundle pSavedInstanceState) {

		super.onCreate(pSavedInstanceState);
		//
		final Activity lActivity = getActivity();
		// Below, poiId falls back to -10 when the bundle lacks the key and to -1 when there are no
		// arguments.
		dateFormat = AndroidUtils.getMonthYearFormat(lActivity.getApplicationContext());
		//
		poiId = getArguments() != null ? getArguments().getInt(ID_POI_KEY, -10): -1;
	}


	@Override
	public View onCreateView(final LayoutInflater pInflater, final ViewGroup pContainer, final Bundle pSavedInstanceState) {

		final View lView = pInflater.inflate(R.layout.guide_users_review_activity, pContainer, false);
		return lView;
	}

	@Override
	public void onActivityCreated(final Bundle pSavedInstanceState) {

		// The loader fills the list, then loadReviews starts the task that sets poiServerId and
		// poiTitle, and only then is the share task queued; on current platform versions execute()
		// runs these tasks one at a time in the order they were started.
		super.onActivityCreated(pSavedInstanceState);
		//create loader
		getLoaderManager().initLoader(0, null, this);
		//data task
		loadReviews();
		//Share section
		new AsyncTask<Void, Void, ShareContent>(){

			@Override
			protected ShareContent doInBackground(Void... pArgs) {

				try {

					// The title comes from poiTitle as it stands when this runs, and the object is
					// then wrapped in a review action whose preview property is that object.
					final ShareOpenGraphObject.Builder poiObjBuilder = new ShareOpenGraphObject.Builder()
						.putString("og:type", ":point_of_interest")
						.putString("og:title", poiTitle);

					final String poiUrl = "https://share.example/redirect_to_poi/" + poiServerId + "/" + AppPreferences.getCurrentLocale(getActivity().getApplicationContext()).getLanguage() + "/" + GuideQueries.getSelectedSku(getDatabase());

					if (!AppUtils.isBlank(poiUrl)) {
						poiObjBuilder.putString("og:url", poiUrl);
					}

					// The image property is added only when the picture file name found by server
					// id is not blank.
					final String imageUrl = PointOfInterest.findPictureFileName(getDatabase(), poiServerId);

					if (!AppUtils.isBlank(imageUrl)) {
						poiObjBuilder.putString("og:image", imageUrl);
					}

					final ShareOpenGraphObject poi = poiObjBuilder.build();
					final ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
						.setActionType(":review")
						.putObject("point_of_interest", poi).build();
					final ShareContent content = new ShareOpenGraphContent.Builder()
						.setPreviewPropertyName("point_of_interest")
						.setAction(action).build();

					return content;

				} catch (Exception e) {
					// Any failure is reported without a crash and yields null, which onPostExecute
					// treats as nothing to set.
					AndroidUtils.reportException(e, false);
					return null;
				}
			}

			@Override
			protected void onPostExecute(ShareContent pContent) {
				super.onPostExecute(pContent);

				// shareButton is null after onDestroy, so a result that arrives after teardown is
				// dropped.
				if (shareButton != null && !isActivityFinishing() && pContent != null) shareButton.setShareContent(pContent);
			}
		}.execute();
	}

	@Override
	public void onViewCreated(final View pView, final Bundle pSavedInstanceState) {

		super.onViewCreated(pView, pSavedInstanceState);

		// The skip-line include is optional; when it is present, its bar stays hidden until the
		// review task sends a type 2 update.
		skipLineView = pView.findViewById(R.id.skipLineInc);

		if (skipLineView != null) {
			final View skipLineBtn = skipLineView.findViewById(R.id.skipLineBtn); //use the skipLine View
			skipLineBtn.setOnClickListener(new SkipLineClickListener(this));
			skipLineView.setVisibility(View.GONE);
		}

		//defining the facebook share button
		shareButton = (ShareButton) pView.findViewById(R.id.shareReviewBtn);
		shareButton.setFragment(this);

		reviewList = (StickyListHeadersRecyclerGridView) pView.findViewById(R.id.recyclerViewList);
		// define the review list
		UtilsRecyclerView.setupSpeedyList(reviewList, getActivity().getApplicationContext(), false, 1 );

		//write review button listener (same instance)
		final View.OnClickListener writeReviewClickListener = new WriteReviewClickListener(this);
		// One listener instance serves both buttons, so writing and editing open the same dialog.
		pView.findViewById(R.id.writeAReviewBtn).setOnClickListener(writeReviewClickListener);
		pView.findViewById(R.id.editReviewBtn).setOnClickListener(writeReviewClickListener);
	}

	/**
	 * Holds the fragment only through a weak reference, so a pending task does not keep a
	 * destroyed fragment alive. It talks to the UI through publishProgress, whose first value
	 * selects the update: 1 for the header, 2 for skip-line visibility, 3 for the user's review
	 * and 4 for no review yet.
	 */
	private final static class ReviewLoaderTask extends AsyncTask<Void, Object, Boolean> {

		private final WeakReference<PoiReviewFragment> fragmentRef;

		private ReviewLoaderTask(final PoiReviewFragment pFragment) {
			fragmentRef = new WeakReference<PoiReviewFragment>(pFragment);
		}

		@Override
		protected Boolean doInBackground(final Void... pParams) {

			return loadReviewData();
		}

		@Override
		protected void onPostExecute(final Boolean pResult) {

			super.onPostExecute(pResult);

			// nothing could be loaded: close the hosting dialog or screen
			if (pResult == null || !pResult) {
				// A false or null result means the fragment was gone, no point of interest was
				// found, or loading threw; if the fragment is still attached, its host is closed.
				final PoiReviewFragment fragment = fragmentRef.get();
				if (fragment != null && !fragment.isActivityFinishing()) {
					final Fragment parentFragment = fragment.getParentFragment();
					// Inside PoiReviewDialog the parent is a DialogFragment, so only that dialog
					// is dismissed; otherwise the activity finishes.
					if (parentFragment instanceof DialogFragment) {
						((DialogFragment) parentFragment).dismiss();
						return;
					}
					fragment.getActivity().finish();
				}
			}
		}

		@Override
		protected void onProgressUpdate(final Object... pValues) { //first param should be the type use in switch !

			super.onProgressUpdate(pValues);

			try {
				final PoiReviewFragment fragment = fragmentRef.get();
				// Updates that arrive without a type or after the fragment or its view is gone are
				// dropped, and any exception below is reported instead of crashing the main
				// thread.
				if (fragment == null || fragment.isActivityFinishing() 
						|| pValues == null || pValues.length <= 0 || pValues[0] == null) return;
				//
				final int taskType = Integer.valueOf(pValues[0].toString());
				//
				final View rootView = fragment.getView();
				if (rootView == null) return;
				//
				if (taskType == 1 && pValues[1] instanceof PointOfInterest) {
					final PointOfInterest poi = (PointOfInterest) pValues[1];
					//setting the title
					final TextView titleTV = (TextView) rootView.findViewById(R.id.titlePoiTV); //find views
					titleTV.setText(poi.name);
					//
					final TextView categoryTV = (TextView) rootView.findViewById(R.id.categoryTV); // .categoryName
					if (poi.categoryName != null) { //is there a cat for this poi?
						categoryTV.setText(poi.categoryName);
					} else {
						categoryTV.setVisibility(View.GONE);
					}
					//
					final TextView nbVoteTV = (TextView) rootView.findViewById(R.id.numbarRatingTV); //number of votes
					// For example, 12 votes gives "12 " followed by the rating string, while 0
					// votes leaves the text empty.
					final String nbRating = poi.numberOfVotes > 0? poi.numberOfVotes + " " + fragment.getString(R.string.rating_s_) : "";
					nbVoteTV.setText(nbRating);
					//
					final RatingTextView rating = (RatingTextView) rootView.findViewById(R.id.ratingBarTV); //rating
					if (poi.showRating) {
						rating.setRating(poi.rating);	
					} else {
						rating.setVisibility(View.INVISIBLE);
					}
				}
				else if (taskType == 2) {
					// skip line visibility
					if(fragment.skipLineView != null && !fragment.isActivityFinishing()) {
						// Shows the bar only when the second value is a Boolean true; any other
						// value, including null, hides it.
						fragment.skipLineView.setVisibility(pValues[1] != null && pValues[1] instanceof Boolean && (Boolean) pValues[1] ? 
								View.VISIBLE : View.GONE);
					}
				}
				else if (taskType == 3) {
					// Type 3 expects the rating, text, user name and date in values 1 to 4.
					rootView.findViewById(R.id.onUserAlreadyRateOrReviewLL).setVisibility(View.VISIBLE); //first value is using our own type (1,2,3...)
					//
					final TextView userReviewTV = (TextView) rootView.findViewById(R.id.userReviewTV);
					userReviewTV.setMovementMethod(new ScrollingMovementMethod());
					userReviewTV.setText(pValues[2].toString());
					//
					final RatingTextView userRatingTV = (RatingTextView) rootView.findViewById(R.id.userRatingBarTV);
					// The rating arrives as a boxed float and is parsed back from its string form.
					userRatingTV.setRating(Float.valueOf(pValues[1].toString()));
					//
					try {
						// A null name or a value 4 that is not a Date clears the date text but
						// keeps the rating and text already set.
						final TextView userNameTV = (TextView) rootView.findViewById(R.id.userNameTV);
						userNameTV.setText(pValues[3].toString());
						//
						final Date postedDate = (Date) pValues[4];
						if (postedDate != null) {
							final TextView postedDateTV = (TextView) rootView.findViewById(R.id.postedDateTV);
							postedDateTV.setText(String.format("(%s)", AndroidUtils.getMonthYearFormat(fragment.getActivity().getApplicationContext()).format(postedDate)));
						}
					} catch (Exception e) {
						((TextView)rootView.findViewById(R.id.postedDateTV)).setText("");
					}
					//
					// hide the NoRatingLL view
					rootView.findViewById(R.id.noRateOrReviewLL).setVisibility(View.GONE);
				}
				else if (taskType == 4) {

					// hide the UserRatingLL view
					rootView.findViewById(R.id.onUserAlreadyRateOrReviewLL).setVisibility(View.GONE);
					// The user has a review record but no rating and no text.
					rootView.findViewById(R.id.noRateOrReviewLL).setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				AndroidUtils.reportException(e, false);
			}
		}

		/**
		 * Publishes in a fixed order: the header first, then type 3 or 4 only when a review record
		 * exists, and last the skip-line flag, which is true when tripDao.getTopPoiPk returns more
		 * than 0. With no review record, neither block is touched, so both keep their visibility
		 * from the layout.
		 */
		private Boolean loadReviewData() {

			try {

				final PoiReviewFragment fragment = fragmentRef.get();
				if (fragment == null || fragment.isActivityFinishing()) return Boolean.FALSE;

				final Context context = fragment.getActivity().getApplicationContext();
				final TripDao tripDao = TripDao.getInstance(context);
				final PointOfInterest poi = PointOfInterest.loadPoi(fragment.poiId, tripDao);

				if (poi == null) return Boolean.FALSE;

				publishProgress(1,poi);

				// the reference of POI might be used for share
				fragment.poiServerId = poi.mtripId;

				final Review review = Review.findReview(fragment.poiId, tripDao); 

				if (review != null) {

					final float rating = review.rating;
					fragment.poiTitle = review.text;

					// A rating of 0 with blank text publishes type 4, while a rating of 3.5 or any
					// non-blank text publishes type 3.
					if (rating > 0 || !AppUtils.isBlank(review.text)) {
						publishProgress(
								3, //type
								rating, review.text, 
								AppPreferences.getInstance(context).loadUser(context).getName(context), 
								review.createdAt
								);
					} else {
						publishProgress(4); //type
					}
				}

				// skip line logic
				publishProgress(2, tripDao.getTopPoiPk(poi.mtripId) > 0); //type

			} catch (Exception e) {
				AndroidUtils.reportException(e, false);
				// Any failure, including a missing activity, closes the host in the same way as a
				// missing point of interest.
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		}
	}

	private void loadReviews() {

		// start the task which will return after the view is filled
		new ReviewLoaderTask(this).execute();
	}

	@Override
	public void onActivityResult(final int pRequestCode, final int pResultCode, final Intent pData) {

		super.onActivityResult(pRequestCode, pResultCode, pData);

		// When the result is OK, reload the rating/review.

		if (pRequestCode == 243 && pResultCode == Activity.RESULT_OK) {
			// Only request code 243 with an OK result reloads the header and the user's review.
			loadReviews();
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// Nulling these lets tasks that are still running find them null and skip their UI work;
		// loader 0 is destroyed last.
		if (reviewList != null) {
			reviewList.setAdapter(null);
			reviewList = null;
		}

		dateFormat = null;
		poiTitle = null;
		skipLineView = null;
		shareButton = null;
		getLoaderManager().destroyLoader(0);
	}

	@Override
	protected void queueShare(final int pNavigationRequest) {

		// Requests 300 and 312 call Review.enableFacebookPrompt for this point of interest instead
		// of queuing a share, and every other request goes to the base class.
		switch (pNavigationRequest) {

		case 300 :
		case 312 : 

			Review.enableFacebookPrompt(getDatabase(), poiId);

			break;

		default: {
			super.queueShare(pNavigationRequest);
		}
		}
	}

	@Override
	protected void shareFacebookLink(final int pNavigationRequest) { 
		// intentionally empty
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int pId, final Bundle pArgs) {

		// Reads the reviews for poiId from this fragment's database and rewinds the cursor; a
		// failure is reported and yields a null cursor.
		return new AsyncCursorLoader(getActivity()) {

			@Override
			public Object loadInBackground() {

				return loadCursor();
			}

			private Cursor loadCursor() {

				try {

					return AndroidUtils.resetCursorPosition(PointOfInterest.getPoiReviews(PoiReviewFragment.this.getDatabase(), poiId));

				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
				}

				return null;
			}
		};
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> pLoader, final Cursor pCursor) {

		// Each finished load replaces the adapter with a new one over the new cursor.
		final boolean lIsFinishing = isActivityFinishing();

		if (!lIsFinishing && reviewList != null) {
			reviewList.setAdapter(new ReviewAdapter(pCursor));
		}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> pLoader) {
		// we need to set the adapter to null to correctly back.

		if (!isActivityFinishing() && reviewList != null)
			reviewList.setAdapter(null);
	}

	/**
	 * Called when the review-list dialog reports that it is done; reloads the header and the
	 * user's review but not the list loader.
	 */
	@Override
	public void onDone() {

		loadReviews();
	}

	/**
	 * Column indexes are looked up once per cursor in the constructor and reused for every bind.
	 */
	private final class ReviewAdapter extends StickyCursorAdapter {

		/////////////////////[NESTED CLASSES]//////////////////

		final class ReviewViewHolder extends RecyclerView.ViewHolder {

			/////////////////////[UI ATTRIBUTS]////////////////

			TextView commentView;
			TextView postedDateView;
			TextView userNameView;
			View sourceTypeIcon;

			/////////////////////[LIFECYCLE METHODS]///////////

			public ReviewViewHolder(final View pItemView) {

				super(pItemView);
				//
				commentView = (TextView) pItemView.findViewById(R.id.commentTV);
				userNameView = (TextView) pItemView.findViewById(R.id.userNameTV);
				postedDateView = (TextView) pItemView.findViewById(R.id.postedDateTV);
				sourceTypeIcon = pItemView.findViewById(R.id.sourceTypeITV);
			}
		}

		/////////////////////[ATTRIBUTS]///////////////////////

		private int nameColumn;
		private int textColumn;
		private int dateColumn;
		private int sourceColumn;

		/////////////////////[CONSTRUCTOR]/////////////////////

		/**
		 * Construct a CursorAdapter.
		 *
		 * @param pCursor 
		 */
		private ReviewAdapter(final Cursor pCursor) {

			super(pCursor);
			//
			if (pCursor != null) {
				// getColumnIndex returns -1 for a missing column, and with a null cursor all four
				// indexes stay 0.
				nameColumn = pCursor.getColumnIndex("ZREVIEW_ZNAME"); 
				textColumn = pCursor.getColumnIndex("ZREVIEW_ZTEXT");
				dateColumn = pCursor.getColumnIndex("ZCREATEDAT");
				sourceColumn = pCursor.getColumnIndex("ZSOURCETYPE_ZIDMTRIP");
			}
		}

		/////////////////////[OVERRIDE SIMPLE ADAPTER]/////////

		/** {@inheritDoc} */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup pParent, final int pViewType) {

			final LayoutInflater lInflater = (LayoutInflater)getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			final View lView = lInflater.inflate(R.layout.guide_users_review_row, pParent, false);
			return new ReviewViewHolder(lView);
		}

		/** {@inheritDoc} */
		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder pHolder, final Cursor pCursor, final int pPosition) {

			// Every field is set on each bind because holders are reused across rows; the source
			// icon shows only when the source column equals 31.
			final ReviewViewHolder vh = ((ReviewViewHolder) pHolder);

			// text
			vh.commentView.setText(pCursor.getString(textColumn));
			// name
			vh.userNameView.setText(pCursor.getString(nameColumn));
			// date
			vh.postedDateView.setText("");
			// icon / source type
			vh.sourceTypeIcon.setVisibility(pCursor.getInt(sourceColumn) == 31 ? View.VISIBLE : View.GONE);
		}
	}
}
