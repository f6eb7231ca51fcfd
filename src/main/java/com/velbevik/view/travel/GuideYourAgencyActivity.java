/*
 * Shows the travel agency's details. initServices inflates the layout, wires the info button and
 * loads the group record from TripDao on a background thread. The main-thread callback then fills
 * in the name, a comma-joined address and the logo. It hides each contact row whose value is blank
 * or attaches a listener class to it, and renders the description in a WebView that is created
 * only when a description exists. Static helpers dial, mail or open the agency's pages from the
 * loaded record, and onDestroy releases the WebView and empties its container.
 */
package com.velbevik.view.travel;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.AppPaths;
import com.velbevik.core.GuideLauncher;
import com.velbevik.dao.TripDao;
import com.velbevik.model.ArticleDescription;
import com.velbevik.model.GroupInfo;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.web.BaseWebViewDialog;
import com.velbevik.view.web.WebViewHelper;

import java.io.File;

public class GuideYourAgencyActivity extends BaseMtripActivity
{

	/**
	 * Created only when the group has a description; it is null otherwise and after onDestroy.
	 */
	protected WebView		webView;
	private LinearLayout	webViewContainer;

	@Override
	public final void handleBackPressed ()
	{
		this.finish();
	}

	@Override
	protected void onDestroy ()
	{

		super.onDestroy();

		// Both null checks cover the case where no description created the WebView or its
		// container reference.
		if (this.webView != null)
		{
			this.webView.destroy();
			this.webView = null;
		}
		if (this.webViewContainer != null)
		{
			this.webViewContainer.removeAllViews();
			this.webViewContainer = null;
		}
	}

	@Override
	protected final void initServices (final Bundle savedInstanceState)
	{
		super.initServices(savedInstanceState);
		this.setContentView(R.layout.guide_your_agency_activity);

		AnalyticsLogger.logActivityView("Message-agency");

		this.findViewById(R.id.infoIB).setOnClickListener(new GuideYourAgencyClickListener(this));

		new AsyncTask()
		{

			@Override
			protected final Object doInBackground (final Object[] params)
			{
				return this.loadGroupInfo();
			}

			@Override
			protected final void onPostExecute (final Object result)
			{
				final GroupInfo groupInfo = (GroupInfo) result;

				super.onPostExecute(groupInfo);

				final boolean activityFinished = GuideYourAgencyActivity.this.isFinishing();
				// Nothing is filled in if loading failed or the activity is already finishing, so
				// the layout keeps its default content.
				if (groupInfo != null && !activityFinished)
				{
					final Context applicationContext = GuideYourAgencyActivity.this.getApplicationContext();

					final TextView titleTextView = (TextView) GuideYourAgencyActivity.this.findViewById(R.id.titleTV);
					titleTextView.setText(groupInfo.name);

					// Parts are appended in the order address1, address2, city, country, zip, and
					// blank ones are skipped. For example, address1 "1 Harbour St", a blank
					// address2 and city "Bergen" give "1 Harbour St, Bergen".
					String address = this.joinAddressPart(groupInfo.address1, "");
					address = this.joinAddressPart(groupInfo.address2, address);
					address = this.joinAddressPart(groupInfo.city, address);
					address = this.joinAddressPart(groupInfo.country, address);
					address = this.joinAddressPart(groupInfo.zip, address);

					final ImageView headerLogoView = (ImageView) GuideYourAgencyActivity.this.findViewById(R.id.hearderLogoIV);

					final AppPreferences trackedPreferences = AppPreferences.getInstance(applicationContext);
					// Only the width is set here, to half the stored screen width.
					headerLogoView.getLayoutParams().width = trackedPreferences.screenWidth / 2;

					final TextView textView = (TextView) GuideYourAgencyActivity.this.findViewById(R.id.addressTV);
					textView.setText(address);

					final File logo = new File(AppPaths.getInstance(applicationContext).getGraphicsDir() + "/" + groupInfo.logoFileName());
					// There are three outcomes: with a URL the logo is loaded and shown; with only
					// a local file it is loaded but the view is then hidden; with neither it is
					// hidden without loading.
					if (logo.exists() || !AppUtils.isBlank(groupInfo.pictureBig))
					{
						ImageLoader.load(groupInfo.logoFileName(), groupInfo.pictureBig, headerLogoView, AppPaths.getInstance(applicationContext).getGraphicsDir());
						if (AppUtils.isBlank(groupInfo.pictureBig))
						{
							headerLogoView.setVisibility(View.GONE);
						}
					}
					else
					{
						headerLogoView.setVisibility(View.GONE);
					}

					// Each contact row follows the same rule: a blank value hides the row, and
					// otherwise a listener class receives this activity and the group record.
					if (AppUtils.isBlank(groupInfo.phone))
					{
						GuideYourAgencyActivity.this.findViewById(R.id.phoneITV).setVisibility(View.GONE);
					}
					else
					{
						GuideYourAgencyActivity.this.findViewById(R.id.phoneITV).setOnClickListener(new AgencyFirstClickListener(GuideYourAgencyActivity.this, groupInfo));
					}

					if (AppUtils.isBlank(groupInfo.email))
					{
						GuideYourAgencyActivity.this.findViewById(R.id.mailITV).setVisibility(View.GONE);
					}
					else
					{
						GuideYourAgencyActivity.this.findViewById(R.id.mailITV).setOnClickListener(new AgencySecondClickListener(GuideYourAgencyActivity.this, groupInfo));
					}

					if (AppUtils.isBlank(groupInfo.website))
					{
						GuideYourAgencyActivity.this.findViewById(R.id.websiteITV).setVisibility(View.GONE);
					}
					else
					{
						GuideYourAgencyActivity.this.findViewById(R.id.websiteITV).setOnClickListener(new AgencyThirdClickListener(GuideYourAgencyActivity.this, groupInfo));
					}

					if (AppUtils.isBlank(groupInfo.twPage))
					{
						GuideYourAgencyActivity.this.findViewById(R.id.twitterITV).setVisibility(View.GONE);
					}
					else
					{
						GuideYourAgencyActivity.this.findViewById(R.id.twitterITV).setOnClickListener(new AgencyFourthClickListener(GuideYourAgencyActivity.this, groupInfo));
					}

					if (AppUtils.isBlank(groupInfo.fbPage))
					{
						GuideYourAgencyActivity.this.findViewById(R.id.facebookITV).setVisibility(View.GONE);
					}
					else
					{
						GuideYourAgencyActivity.this.findViewById(R.id.facebookITV).setOnClickListener(new AgencyFifthClickListener(GuideYourAgencyActivity.this, groupInfo));
					}

					// True means there is no description. In the else branch it is therefore
					// always false, so buildHtmlPage receives false for both flags.
					boolean spacioNavigationBarVisible = AppUtils.isBlank(groupInfo.description);

					if (spacioNavigationBarVisible)
					{
						GuideYourAgencyActivity.this.findViewById(R.id.groupInfoLL).setVisibility(View.GONE);
					}
					else
					{
						// The WebView is built in code and added to the container last, after its
						// client and content are set.
						GuideYourAgencyActivity.this.webViewContainer = (LinearLayout) GuideYourAgencyActivity.this.findViewById(R.id.webviewLL);

						GuideYourAgencyActivity.this.webView = new WebView(GuideYourAgencyActivity.this);
						WebViewHelper.configureSettings(GuideYourAgencyActivity.this.webView);

						GuideYourAgencyActivity.this.webView.setWebViewClient(new WebViewClient()
						{
							@Override
							public final boolean shouldOverrideUrlLoading (final WebView view, final String url)
							{
								try
								{
									if (url != null)
									{
										boolean canHandled = url.endsWith(".pdf");
										if (canHandled)
										{
											GuideLauncher.openPdf(GuideYourAgencyActivity.this, url);
											return canHandled;
										}
									}

									if (url != null && Uri.parse(url) != null)
									{
										final BaseMainMtripActivity hostActivity = GuideYourAgencyActivity.this;
										Navigator.showConfirmDialog(hostActivity.getSupportFragmentManager(), hostActivity.getString(R.string.Cancel), hostActivity
												.getString(R.string.OK), hostActivity.getString(R.string.Link_will_be_opened_in_STRING__, "Browser"),
												R.string.Link_will_be_opened_in_STRING__, url);
									}
								}
								catch (final Exception e)
								{
									AndroidUtils.reportException(e, false);
								}
								return false;
							}
						});

						// Uppercase <BR> tags are lowercased before the page is built. The content
						// gets a null base URL and about:blank as its history URL.
						GuideYourAgencyActivity.this.webView.loadDataWithBaseURL(null,
								WebViewHelper.buildHtmlPage(applicationContext, groupInfo.description.replaceAll("<BR>", "<br>"), "", GuideYourAgencyActivity.this, spacioNavigationBarVisible,
										spacioNavigationBarVisible), "text/html", "UTF-8", "about:blank");
						GuideYourAgencyActivity.this.webViewContainer.addView(GuideYourAgencyActivity.this.webView);
					}
				}
			}

			// Returns null when reading the group throws, which onPostExecute treats the same as
			// having no data.
			private GroupInfo loadGroupInfo ()
			{
				try
				{
					final TripDao dao = TripDao.getInstance(GuideYourAgencyActivity.this.getApplicationContext());
					return GroupInfo.load(dao);
				}
				catch (final Exception e)
				{
					AndroidUtils.reportException(e, false);
					return null;
				}
			}

			// Inserts ", " only between non-blank parts, so a blank leading part leaves no leading
			// comma.
			private String joinAddressPart (final String addressPart, String intoString)
			{
				String result = intoString;
				if (!AppUtils.isBlank(addressPart))
				{
					if (!AppUtils.isBlank(result))
					{
						result += ", ";
					}
					result += addressPart;
				}
				return result;
			}
		}.execute();
	}

	static void showAbout (final GuideYourAgencyActivity activity)
	{
		final Context applicationContext = activity.getApplicationContext();
		Navigator.showWebContentDialog(activity.getSupportFragmentManager(), ArticleDescription.getCategoryTexts(TripDao.getInstance(activity.getApplicationContext()), 6),
				activity.getString(R.string.About), "file://" + AppPaths.getInstance(applicationContext).getDataDir() + "/files", -1, true);
	}

	/**
	 * A null phone does nothing. Everything from the first "(" to the last ")" is removed, then
	 * every space, before dialing, so "+47 (0) 22 33" becomes "+472233". If the last ")" comes
	 * before the first "(", subSequence throws and the exception is reported without dialing.
	 */
	static void callAgency (final GuideYourAgencyActivity activity, final GroupInfo groupInfo)
	{
		try
		{
			String phone = groupInfo.phone;
			if (phone == null)
			{
				return;
			}
			// drop the part in brackets before dialing
			final int openIndex = phone.indexOf("(");
			int closeIndex = phone.lastIndexOf(")");
			if (openIndex != -1 && closeIndex != -1)
			{
				closeIndex++;
				phone = phone.replace(phone.subSequence(openIndex, closeIndex), "");
			}
			AndroidUtils.dialNumber(activity.getApplicationContext(), "tel:" + phone.replace(" ", ""));
		}
		catch (final Exception e)
		{
			AndroidUtils.reportException(e, false);
		}
	}

	static void mailAgency (final GuideYourAgencyActivity activity, final GroupInfo groupInfo)
	{
		// Builds a mailto link from the stored email and passes it to openLink with this activity.
		AndroidUtils.openLink("mailto: " + groupInfo.email, activity, -1, true);
	}

	/**
	 * The website opens in an in-app web dialog, while the Twitter and Facebook pages go to the
	 * browser. A null or empty website does nothing.
	 */
	static void openAgencyWebsite (final GuideYourAgencyActivity activity, final GroupInfo groupInfo)
	{
		try
		{
			if (groupInfo.website != null && groupInfo.website.length() > 0 && Uri.parse(groupInfo.website) != null)
			{
				BaseWebViewDialog.openUrlDialog(activity.getSupportFragmentManager(), -1, groupInfo.website, false, true);
			}
		}
		catch (final Exception e)
		{
			AndroidUtils.reportException(e, false);
		}
	}

	/**
	 * A blank twPage returns early, and a failure while opening is reported rather than thrown.
	 */
	static void openAgencyTwitter (final GuideYourAgencyActivity activity, final GroupInfo groupInfo)
	{
		try
		{
			if (AppUtils.isBlank(groupInfo.twPage))
			{
				return;
			}
			if (Uri.parse(groupInfo.twPage) != null)
			{
				Navigator.openUrlInBrowser(groupInfo.twPage, activity);
			}
		}
		catch (final Exception e)
		{
			AndroidUtils.reportException(e, false);
		}
	}

	/**
	 * Opens the Facebook page in the browser only when it is non-null and non-empty; a failure is
	 * reported rather than thrown.
	 */
	static void openAgencyFacebook (final GuideYourAgencyActivity activity, final GroupInfo groupInfo)
	{
		try
		{
			if (groupInfo.fbPage != null && groupInfo.fbPage.length() > 0 && Uri.parse(groupInfo.fbPage) != null)
			{
				Navigator.openUrlInBrowser(groupInfo.fbPage, activity);
			}
		}
		catch (final Exception e)
		{
			AndroidUtils.reportException(e, false);
		}
	}
}
