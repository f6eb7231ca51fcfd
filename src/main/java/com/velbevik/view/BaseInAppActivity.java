/*
 * Base activity that forwards notification launch intents, starts sync work by screen type and
 * wraps a billing helper for purchases and inventory queries. In onCreate the launch intent's
 * extras decide whether the intent goes to NotificationIntentService and whether the screen closes
 * at once; initServices then picks sync requests by the concrete class. A purchase started by
 * launchPurchase ends in purchaseListener, which logs the result, stores the SKU, calls the two
 * purchase hooks and reopens the splash screen. onDestroy disposes the helper, and each billing
 * entry point checks it for null first.
 */
package com.velbevik.view;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.aruba.guide.R;
import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;
import com.velbevik.Navigator;
import com.velbevik.dao.services.NotificationIntentService;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.inapp.billing.BillingHelper;
import com.velbevik.inapp.billing.BillingInventory;
import com.velbevik.inapp.billing.PurchaseInfo;
import com.velbevik.inapp.billing.PurchaseResult;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.browse.BaseGuideBrowserListActivity;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.map.BaseMapViewActivity;
import com.velbevik.view.more.MorePanelListActivity;
import com.velbevik.view.poi.BaseBrowsePoiActivity;

import java.util.Locale;

public abstract class BaseInAppActivity extends FragmentActivity {

    BillingHelper.OnSetupFinishedListener purchaseSetupListener;
    BillingHelper.OnPurchaseListener purchaseListener;
    private BillingHelper billingHelper;

    protected BaseInAppActivity(){

        this.purchaseSetupListener = new BillingHelper.OnSetupFinishedListener() {
        };

        this.purchaseListener = new BillingHelper.OnPurchaseListener() {

            @Override
            public void onPurchaseFinished(PurchaseResult result,
                                           PurchaseInfo purchase) {

                // Late callbacks after disposal or while finishing are dropped here, before the
                // finally step, so no splash screen opens for them.
                if(billingHelper == null || billingHelper.isDisposed() || isFinishing())
                    return;

                boolean isItemAlreadyOwnedError = false;

                // Response 7 counts as already owned and is treated as a success below, with the
                // response message appended to the logged SKU.
                if (result.getResponse() == 7){
                    isItemAlreadyOwnedError = true;
                }

                // A real failure is logged as unsuccessful under the SKU or, with no purchase, as
                // "code|message"; -1005 returns here, outside the try, so neither an error message
                // nor the splash screen follows.
                if (result.isFailure() && !isItemAlreadyOwnedError) {

                    // failure
                    String v = purchase != null ? purchase.getSku() : result.getResponse() + "|" + result.getMessage();
                    AnalyticsLogger.logPurchase2(v, false);

                    if (result.getResponse() == -1005) {
                        return;
                    }

                    // This case falls through, so the generic error below is shown as well.
                    if (result.getResponse() == -1011) {
                        showError("can't connect to Google Place service");
                    }
                }

                // The finally step reopens the splash screen and finishes this activity after
                // success, failure or a caught exception alike.
                try {
                    if (result.isFailure() && !isItemAlreadyOwnedError) {
                        String errorTxt = "Error purchasing: " + result;
                        showError(errorTxt);
                    } else {
                        if (isItemAlreadyOwnedError){
                            AnalyticsLogger.logPurchase2(purchase.getSku() + "|" + result.getMessage(), true);
                        }
                        else {
                            AnalyticsLogger.logPurchase2(purchase.getSku(), true);
                        }

                        Context context = getApplicationContext();

                        // The SKU is stored under the around-me list preference with the value
                        // "3", and categories are marked as not translated.
                        AppPreferences.setListPoiAroundMe(purchase.getSku(), "3", context);

                        AppSettings.setCategoryPoiTranslated(false, context);

                        // Route state is cleared on a background task; the hooks below do not wait
                        // for it.
                        new AsyncTask<Void, Void, Void>(){

                            @Override
                            protected Void doInBackground(
                                    Void... params) {
                                AppPreferences.clearRouteState(getApplicationContext());
                                return null;
                            }

                        }.execute();


                        onPurchaseSuccess(purchase.getSku());
                        onPurchaseDelivered(purchase.getSku());
                    }
                } catch (Exception e) {
                    AndroidUtils.reportExceptionWithMessage(e, true, result.getResponse() + "|" + result.getMessage());
                } finally {
                    Navigator.openSplashScreenAndFinish(BaseInAppActivity.this);
                }

            }

        };
    }

    /**
     * False for progress, ads and container splash screens; onCreate forwards some of their
     * launches, and BaseMtripActivity skips its broadcast receiver for them.
     */
    protected final boolean isStandardActivity(){
        return !(this instanceof BaseProgressActivity) &&
                !(this instanceof GuideAdsActivity) &&
                !(this instanceof GuideContainerSplashScreenActivity);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            Intent i = getIntent();
            // A launcher intent with a notification id on an activity that is not the task root:
            // the intent is handed over and this screen finishes without reaching initServices.
            boolean irfbInit = i != null
					&& !isTaskRoot()
					&& i.hasCategory(Intent.CATEGORY_LAUNCHER)
					&& i.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1) != -1;
			boolean irfbInitNew = false;
			boolean irfbInitNew2 = false;
			boolean irfb = false;

			// The three checks are tried in order and at most one ends true: voyageID with
			// threadID, then voyage_id with transport_id, then voyage_id alone; an extra for which
			// isBlank holds does not count. Example: only voyage_id="V1" set leaves irfb true.
			if (!irfbInit && i != null) {
				irfbInitNew = !AppUtils.isBlank(i.getStringExtra("voyageID")) && !AppUtils.isBlank(i.getStringExtra("threadID"));
				if (!irfbInitNew) {
					irfbInitNew2 = !AppUtils.isBlank(i.getStringExtra("voyage_id")) && !AppUtils.isBlank(i.getStringExtra("transport_id"));
					if (!irfbInitNew2) {
						irfb = !AppUtils.isBlank(i.getStringExtra("voyage_id"));
					}
				}
			}

			// launched from the launcher on top of an existing task: hand the notification over and close
			if (irfbInit) {
				NotificationIntentService.sendNotificationIntent(this, i);
				finish();
				return;
			}

			// An existing notification id is kept, otherwise nextInt(20) supplies one; fbMode
			// records which case matched, and the voyage and thread or transport ids are copied
			// into the BRODCAST_INFO extras before forwarding.
			if (irfbInitNew || irfbInitNew2 || irfb){
                i.putExtra("BRODCAST_INFO_NOTIFICATION_ID",
						i.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID",
								com.google.android.vending.expansion.downloader.d.a.nextInt(20)));
				int fbMode;
				if (irfbInitNew){
					fbMode = 123124356;
				}else if (irfb){
					fbMode = 1231435694;
				}else {
					fbMode = 1231243569;
				}
				i.putExtra("fbMode", fbMode);

				String viID = irfbInitNew ? i.getStringExtra("voyageID") : i.getStringExtra("voyage_id");
				// With voyage_id alone the second id is an empty string, not null.
				String tiID = irfbInitNew ? i.getStringExtra("threadID") : irfb ? "" : i.getStringExtra("transport_id");

				i.putExtra("BRODCAST_INFO_VI_INTENT", viID);
				i.putExtra("BRODCAST_INFO_TI_INTENT", tiID);

				NotificationIntentService.sendNotificationIntent(this, i);
			}else if (i != null && isTaskRoot() && !isStandardActivity() && i.hasCategory(Intent.CATEGORY_LAUNCHER)
					&& i.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1) != -1){
				NotificationIntentService.sendNotificationIntent(this, i);
			}

			getClass().getName();
			Diagnostics diagnostics = new Diagnostics();

			initServices(savedInstanceState);

		} catch (Exception e) {
            // Any exception in these steps skips initServices and opens the splash screen instead.
            AndroidUtils.reportException(e, false);
			Navigator.openSplashScreen(this);
		}

	}

	/**
	 * Browse screens start sync according to the two user preferences; every screen except the
	 * container splash, browse, guide browser list and map screens also requests action 54.
	 */
	protected void initServices(Bundle savedInstanceState) {
		Context appCtx = getApplicationContext();
		final boolean isBrowseActivity = (this instanceof BaseBrowsePoiActivity);

		if (isBrowseActivity) {

			if (AppPreferences.isUserAskSync(appCtx)) {
				SyncLauncher.requestSyncAction10(this);
			}

            if (AppPreferences.isUserAskSyncJ(appCtx)) {
                SyncLauncher.startAutoSync(this);
            }

		}

        if (!(this instanceof GuideContainerSplashScreenActivity) &&
				!isBrowseActivity &&
                !(this instanceof BaseGuideBrowserListActivity) &&
                !(this instanceof BaseMapViewActivity)) {
			SyncLauncher.requestSyncAction54(appCtx);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With no helper, or while busy, the result goes straight to the framework; otherwise the
		// helper gets first pick and the framework sees only results it declines.
		if (billingHelper == null || isBusy()) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		// Pass on the activity result to the helper for handling
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled by the helper
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Only MorePanelListActivity and GuideActivity show anything, and both show the same fixed
	 * localized message in place of errorTxt.
	 */
	protected void showError(final String errorTxt) {
		if (this instanceof MorePanelListActivity){
			TripUtils.showErrorMessage(this, this.getString(R.string.An_error_has_occured__please_try_later));
		}else if (this instanceof GuideActivity){
			TripUtils.showErrorMessage(this, this.getString(R.string.An_error_has_occured__please_try_later));
		}

	}


	@Override
	protected void onDestroy() {
        String className = getClass().getName();
        Diagnostics diagnostics = new Diagnostics();

        try {
            super.onDestroy();

            if (billingHelper != null){

                billingHelper.dispose();
                billingHelper = null;
            }

			// With the helper gone, a purchase callback that still arrives hits the null check and
			// returns.
			purchaseSetupListener = null;
			purchaseListener = null;
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }

	}

	public void onPurchaseSuccess(String sku) {
        if (isBusy()) {
            return;
        }
	}

	/**
	 * Called once a purchase has been recorded.
	 * @param inAppItemId
	 */
	public void onPurchaseDelivered(String inAppItemId){

	}

	/**
	 * Runs only with a live helper: checks setup, starts the flow with purchaseListener and logs
	 * an add-to-cart event for the SKU; an exception is reported, not rethrown.
	 */
	protected void launchPurchase(String sku, boolean isOwned) {
		if (isBusy()) {
			return;
		}
		try {
			if (!(billingHelper == null || billingHelper.isDisposed())){

				if (billingHelper != null) {
					billingHelper.checkSetup();
				}
				billingHelper.launchPurchaseFlow(this, sku, purchaseListener);
                Answers.getInstance().logAddToCart((new AddToCartEvent()).putItemId(sku));
			}
		} catch (Exception e) {
            AndroidUtils.reportException(e, true);
		}

	}

	/**
	 * BLOCKING!
	 * @return - the inventory
	 */
	public final BillingInventory getBillingInventory() {

		// Null when busy, with no live helper, or when setup or the query throws; only a
		// successful queryInventory yields a value.
		if (isBusy()) {
			return null;
		}
		try {
			if (billingHelper == null)
				return null;

			if (billingHelper.isDisposed()){
				return null;
			}

			BillingInventory inventory = null;
			if (billingHelper != null) {
				billingHelper.checkSetup();
			}
			inventory = billingHelper.queryInventory();
			return inventory;
		} catch (Exception e) {
            AndroidUtils.reportException(e, true);
		}
		return null;
	}

	@Override
	public void finish() {
		super.finish();
	}

	public boolean isBusy() {
		return false;
	}

	/**
	 * Schedules the current intent to start again one second later through AlarmManager, then ends
	 * the process with System.exit, so code after a call never runs; FLAG_CANCEL_CURRENT with
	 * request code 0 replaces a restart still pending from an earlier call.
	 */
	protected final void restartApp() {
		// use to restart application
		Intent mStartActivity = getIntent();
		int mPendingIntentId = 0;
		PendingIntent  mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
		System.exit(0);
	}

	public final void recreateActivity(){
		startActivity(getIntent());
		finish();
	}

	/**
	 * @param locale
	 */
	public final void setLocale(Locale locale) {
		applyLocale(locale, getResources());
	}

	/**
	 * Nothing changes for a null locale or one whose language already matches, country ignored;
	 * otherwise the locale and its layout direction are written into res. Example: current en_US
	 * and new en_GB leave the configuration as it is.
	 */
	public static void applyLocale(Locale locale, Resources res) {
		Configuration conf = res.getConfiguration();

		if (locale == null)
			return;

		if (locale.getLanguage().equalsIgnoreCase(conf.locale.getLanguage()))
			return;

		conf.locale = locale;
		conf.setLayoutDirection(locale);
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}


	public static boolean isDebugMode(){
		return false;
	}

}
