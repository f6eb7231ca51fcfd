/*
 * Shows a purchase dialog for the selected guide and reports the user's choice as an integer
 * option. onViewCreated wires the coupon, buy, preview and restore buttons to small listeners, and
 * each of them ends in finishWithOption. finishWithOption passes the option to a
 * GuideOptionListener parent fragment or activity and dismisses the dialog. onActivityCreated
 * loads the guide in a background task. When that finishes, it fills the title, switches the
 * buttons between the free and paid states and adds one flag row per language. onDestroy empties
 * the flag container and clears every view field.
 */
package com.velbevik.view.fragment.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.api.InAppConfigLoader;
import com.velbevik.dao.TripDao;
import com.velbevik.model.City;
import com.velbevik.model.Guide;
import com.velbevik.model.GuideQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.BaseMtripActivity;

import java.util.ArrayList;

public class GuideInAppDialog extends BaseLocationFragment {
    private final boolean previewOnly = false;
    private ViewGroup subjectsContainer;
    private Button previousButton;
    private View buyButton;
    private TextView titleView;
    private TextView addCouponButton;
    private TextView restoreButton;

    /**
     * Any dialog under the same tag is removed through removeExistingDialog first. The tag is the
     * class's toString, for example "class com.velbevik.view.fragment.dialog.GuideInAppDialog",
     * including the "class " prefix.
     */
    public static void showGuideDialog(FragmentManager content) {
        BaseDialogFragment.removeExistingDialog(content, GuideInAppDialog.class.toString());
        new GuideInAppDialog().show(content, GuideInAppDialog.class.toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // subjectsContainer holds the language flag rows added by the loading task, so they are
        // removed before the reference is dropped.
        if (subjectsContainer != null) {
            subjectsContainer.removeAllViews();
            subjectsContainer = null;
        }
        buyButton = null;
        restoreButton = null;
        titleView = null;
        addCouponButton = null;
        previousButton = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_guide_in_app_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View scrollerContainer = view.findViewById(R.id.mainViewRL);
        Context context = getContext();
        // The minimum width is the stored screen width minus a third of it, using integer
        // division. For example, 1080 gives 1080 - 360 = 720, and 1000 gives 1000 - 333 = 667.
        int sw = AppPreferences.getInstance(context).screenWidth;
        scrollerContainer.setMinimumWidth(sw - sw / 3);

        // The coupon button gets a grey rounded border background here. Its visibility is decided
        // later, once the guide is known.
        addCouponButton = (TextView) view.findViewById(R.id.addCouponCodeBtn);
        addCouponButton.setBackgroundResource(R.drawable._dialog_button_cancel_bkg_light_grey_border_rounded);
        ((BaseMtripActivity) getActivity()).sendAnalyticsEvent("Container", "Container_Popup", AppSettings.getInstance(context).getAppName(context));
        addCouponButton.setOnClickListener(new CouponClickListener(this, context));

        // The buy, coupon and restore clicks each go through a separate listener class. Each of
        // those classes calls back into finishWithOption with its own option code.
        buyButton = view.findViewById(R.id.buyBtn);
        buyButton.setOnClickListener(new BuyClickListener(this));
        previousButton = (Button) view.findViewById(R.id.previousBtn);
        previousButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View view) {
                                                  // The preview button runs an AsyncTask whose
                                                  // background step does nothing. It closes the dialog
                                                  // with option 41 only in onPostExecute, which runs
                                                  // on the main thread after the task has passed
                                                  // through the background executor.
                                                  new AsyncTask() {
                                                      @Override
                                                      protected Object doInBackground(Object[] params) {
                                                          return null;
                                                      }

                                                      @Override
                                                      protected void onPostExecute(Object o) {
                                                          super.onPostExecute((Void) o);
                                                          finishWithOption(41);
                                                      }
                                                  }.execute();

                                              }
                                          }
        );
        titleView = (TextView) view.findViewById(R.id.titleTV);
        // The title uses the condensed bold typeface cached by FontCache.
        Typeface condensedFont = FontCache.getRobotoCondensedBold(context);
        titleView.setTypeface(condensedFont);

        // Flag rows are added to this container by the guide-loading task started in
        // onActivityCreated. Because onViewCreated runs first, the field is set before that task
        // can finish.
        subjectsContainer = (ViewGroup) view.findViewById(R.id.icon_subjects_list);

        restoreButton = (TextView) view.findViewById(R.id.restorePurchasedBtn);
        // The restore button is labelled and shown whether the guide turns out to be free or paid.
        restoreButton.setText(getString(R.string.Restore_purchased));
        restoreButton.setVisibility(View.VISIBLE);
        restoreButton.setOnClickListener(new RestoreClickListener(this));
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The guide lookup runs off the main thread, and the views are only touched in
        // onPostExecute.
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return loadGuide();
            }

            // Resolves the app name, the selected SKU read through GuideQueries, and the city's
            // guide name, then asks InAppConfigLoader for the matching Guide. Any exception is
            // passed to AndroidUtils.reportException, and the result becomes null.
            private Guide loadGuide() {
                try {
                    Context context = getContext();
                    String appName = AppSettings.getInstance(context).getAppName(context);
                    String sku = GuideQueries.getSelectedSku(TripDao.getInstance(getContext()));
                    return InAppConfigLoader.findGuide(appName, sku, context, City.getGuideName(TripDao.getInstance(GuideInAppDialog.this.getContext())));
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                Guide guide = (Guide) o;
                super.onPostExecute(guide);
                // The task can finish after the host has gone away, and in that case
                // isActivityGone stops all view updates.
                if (isActivityGone()) {
                    return;
                }
                Context context = getContext();
                boolean isFree = guide.isFree;

                // A free guide shows Download on the preview button and hides the coupon and buy
                // buttons. A paid guide shows Free preview with both buttons visible.
                previousButton.setText(isFree ? R.string.Download : R.string.Free_preview);
                addCouponButton.setVisibility(isFree ? View.GONE : View.VISIBLE);
                buyButton.setVisibility(isFree ? View.GONE : View.VISIBLE);

                titleView.setText(guide.getLocalizedTitle(context));

                ArrayList<String> languages = guide.getLanguages();
                // With zero or one language, the whole flag area is hidden instead of showing a
                // single flag.
                if (languages.size() <= 1) {
                    getView().findViewById(R.id.optionDisplayBackground).setVisibility(View.GONE);
                } else {
                    LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The value 5 is converted with the display metrics and used as the margin on
                    // all four sides of every flag row.
                    int sidePadd = AndroidUtils.toPixels(5, getResources().getDisplayMetrics());


                    // One LayoutParams instance is shared by every flag row added in the loop
                    // below.
                    LinearLayout.LayoutParams paramas = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    paramas.setMargins(sidePadd, sidePadd, sidePadd, sidePadd);

                    for (String language : languages) {
                        View itemRow = li.inflate(R.layout.guide_in_app_items_details_flag_row, null, false);
                        View imageView = itemRow.findViewById(R.id.photoIV);
                        // Each flag drawable is looked up by name as the language plus "_flag".
                        // For example, "fr" looks up "fr_flag".
                        imageView.setBackgroundResource(TripUtils.getDrawableId(language + "_flag", context));
                        subjectsContainer.addView(itemRow, paramas);
                    }

                }

            }

        }.execute();
    }

    /**
     * A parent fragment that implements GuideOptionListener takes priority over the activity. If
     * neither implements it, the option goes nowhere, but the dialog is still dismissed.
     */
    void finishWithOption(int option) {
        if (getParentFragment() instanceof GuideOptionListener) {
            ((GuideOptionListener) getParentFragment()).onOptionSelected(option);
        } else if (getActivity() instanceof GuideOptionListener) {
            ((GuideOptionListener) getActivity()).onOptionSelected(option);
        }
        dismiss();
    }

    /**
     * Reports that location is not allowed for this dialog, and onLocationResult below ignores any
     * result.
     */
    @Override
    public final boolean isLocationAllowed() {
        return false;
    }

    @Override
    public final void onLocationResult(int locationLoaderID, int requestCode, Location location) {

    }

    /**
     * Receives the code of the button that closed the dialog: 40 for coupon, 41 for preview or
     * download, 43 for buy and 44 for restore.
     */
    public interface GuideOptionListener {
        void onOptionSelected(int option);
    }

}
