/*
 * Builds and opens a share chooser for a point of interest as an asynchronous task. onPreExecute
 * sends handler message 93 only when the activity is alive and ensureConnected returns true.
 * doInBackground fills an ACTION_SEND intent from an HTML template and the passed parameters.
 * onPostExecute sends arg message 93 and opens the chooser with that intent. Each step looks the
 * activity up again and skips its work when the activity is gone or finishing.
 */
package com.velbevik.task;

import android.content.Intent;
import android.os.AsyncTask;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.PointOfInterest;
import com.velbevik.share.ShareHelper;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.BaseMtripActivity;

import java.lang.ref.WeakReference;

/**
 * Shares the currently viewed poi
 * 
 */
public final class ShareIntentTask extends
		AsyncTask<Object, Object, Intent> {

	/** Reference to the activity */
	private WeakReference<BaseMtripActivity> activityRef;

	/**
	 * Constructor
	 * 
	 * @param activity
	 *            activité to keep as weak refs
	 */
	public ShareIntentTask(final BaseMtripActivity activity) {
		super();
		// The weak reference lets the background work run without keeping the activity alive, so
		// every callback re-reads it and checks for null.
		this.activityRef = new WeakReference<BaseMtripActivity>(activity);
	}

	/**
	 * Builds the share intent in background
	 * */
	@Override
	protected final Intent doInBackground(final Object[] params) {
		return buildShareIntent(params);
	}

	@Override
	protected final void onPostExecute(final Intent intent) {
		final BaseMtripActivity activity = this.activityRef.get();
		// Nothing runs if the activity has been collected or is finishing by now.
		if (activity != null && !activity.isFinishing()) {
			activity.sendArgMessage(93);
			ShareHelper.startChooser(activity, intent);
			super.onPostExecute(intent);
		}

	}

	/**
	 * 
	 * Buil the share intent
	 * @param params
	 *            pareamteters
	 * @return built intent
	 */
	private Intent buildShareIntent(final Object... params) {
		Intent result = null;
		try {
			final BaseMtripActivity activity = this.activityRef.get();
			if (activity != null) {

				final boolean finishing = activity.isFinishing();
				// Indexes 1 to 3 must be present, and when there are not exactly six entries,
				// index 0 must parse as an Integer. With two entries, for example, reading
				// params[2] throws, the exception is caught below, and null is returned.
				if (!finishing && params != null && params.length > 0) {

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/html");
					final Object param1 = params[0];
					final TripDao database = TripDao
							.getInstance(activity.
									getApplicationContext());
					// Placeholders are swapped in order. All of them except DESCRIPTION_TAG use
					// replaceAll, which reads the tag as a regular expression and treats $ and
					// backslash in the replacement specially; DESCRIPTION_TAG uses literal
					// replace. URL_POI_TAG becomes empty, and SEND_VIA_TAG takes the download
					// links built from the database.
					intent.putExtra(
									Intent.EXTRA_TEXT,
									AndroidUtils
											.htmlToSpanned("<p>&nbsp;</p> <div class=\"table bloc\" style=\"background: white; display: table; border-collapse: separate; background-color:white; padding: 10px; margin: 4px; border: solid 1px #CCC; -webkit-border-radius: 6px 6px 6px 6px; -moz-border-radius: 6px 6px 6px 6px; -ms-border-radius: 6px 6px 6px 6px; -o-border-radius: 6px 6px 6px 6px; border-radius: 6px 6px 6px 6px; -webkit-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -moz-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -ms-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -o-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); font-family: Helvetica,Sans-serif;color:#333132; \" bgcolor=\"#FFFFFF\"> <div class=\"tr\"> <div class=\"td\" style=\"float:left;\" ><a href=\"URL_POI_TAG\" style=\"color:#0877BF; font-weight:bold;font-size:15px; text-decoration:none;\"><b>POI_NAME_TAG</b></a></td><div class=\"td\" style=\"color:#999;font-size:12px;clear:both;\">CITY_CATEGORY_TAG</div> </div> <div class=\"tr\" style=\"clear:both;\"> <div class=\"td\" style=\"color:#333;font-size:14px;\">DESCRIPTION_TAG</div> </div> <div class=\"tr\"> <div class=\"td\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\"><a href=\"URL_POI_TAG\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\">MORE_INFO_TAG</a></div> </div> </div></div> <p style=\"color:#CCC;font-size:11px; font-family:Arial, Helvetica, sans-serif; clear:both;\">SEND_VIA_TAG </p>"
													.replaceAll("URL_POI_TAG",
															"")
													.replaceAll(
															"URL_PICTURE_TAG",
															"")
													.replaceAll(
															"CITY_CATEGORY_TAG",
															params[1]
																	.toString())
													.replace(
															"DESCRIPTION_TAG",
															params[2]
																	.toString())
													.replaceAll(
															"POI_NAME_TAG",
															params[3]
																	.toString())
													.replaceAll(
															"MORE_INFO_TAG",
															activity.getString(R.string.more))
													.replaceAll(
															"SEND_VIA_TAG",
															TripUtils
																	.getDownloadLinksHtml(database))));
					// 0 = poi id, 1 = city/category, 2 = description, 3 = name,
					// 5 = subject
					if (params.length == 6) {
						// With exactly six parameters, the sixth entry alone decides the subject,
						// and no coupon lookup is made.
						intent.putExtra(Intent.EXTRA_SUBJECT, params[5].toString());
					} else if (!PointOfInterest.isCouponSubject(database, Integer
							.valueOf(param1.toString()))) {
						// The default subject is added only when the id is not a coupon subject,
						// so coupon shares without a sixth parameter carry no subject.
						intent.putExtra(Intent.EXTRA_SUBJECT,
								activity.getString(R.string.Check_out_where_I_went_during_my_trip));
					}
					result = intent;

				}
			}

		} catch (Exception e) {
			// Any failure, such as a missing index or an id that is not a number, is reported with
			// false and leaves the result null.
			AndroidUtils.reportException(e, false);

		}
		return result;
	}

	/**
	 * preable before we build the intent
	 */
	@Override
	protected final void onPreExecute() {
		final BaseMtripActivity activity = this.activityRef.get();
		if (activity != null && !activity.isFinishing()) {
			// When ensureConnected returns false, no message is sent, but the task still goes on
			// to doInBackground.
			if (activity.ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
				activity.sendHandlerMessage(93);
				super.onPreExecute();
			}
		}
	}

}
