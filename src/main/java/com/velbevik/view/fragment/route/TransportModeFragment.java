/*
 * Route transport-mode picker with walk, an optional subway button, a hidden car button and a
 * uberButton that starts hidden. onCreateView picks the layout by SettingsManager.premiumActive.
 * onViewCreated looks up the subway button only when premium is active, attaches the walk and
 * subway listeners, and restores their checked state from KEY_ROUTE_MODE. onActivityCreated runs a
 * background check and, on a true result, shows uberButton with a click that reports mode 4. Mode
 * choices go to a parent fragment implementing RouteModeListener first, and otherwise to the
 * activity.
 */
package com.velbevik.view.fragment.route;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.component.AddRemoveButtonTextView;
import com.velbevik.view.fragment.BaseMtripFragment;

public class TransportModeFragment extends BaseMtripFragment
{
  /**
   * Receives the chosen mode: 1 from walk, 2 from subway, 4 from uberButton.
   */
  public interface RouteModeListener
  {
    void onRouteModeSelected(int mode);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
  {
    FragmentActivity activity = getActivity();
    Context applicationContext = activity.getApplicationContext();
    SettingsManager settingsManager = SettingsManager.fromContext(applicationContext);
    boolean premiumActive = settingsManager.premiumActive;
    View inflatedView;
    if (!premiumActive)
    {
      // premiumActive is false in this branch, so the view is not attached to container, the same
      // as in the premium case.
      inflatedView = inflater.inflate(R.layout.transport_mode_view_fragment_no_metro, container, premiumActive);
    }
    else
    {
      inflatedView = inflater.inflate(R.layout.transport_mode_view_fragment, container, false);
    }
    return inflatedView;
  }

  @Override
  public void onViewCreated(View inflatedView, Bundle savedInstanceState)
  {
    super.onViewCreated(inflatedView, savedInstanceState);

    uberButton = inflatedView.findViewById(R.id.uberBtn);
    if (uberButton != null)
    {
      // It stays hidden until the background check in onActivityCreated returns true.
      uberButton.setVisibility(View.GONE);
    }

    FragmentActivity activity = getActivity();
    Context applicationContext = activity.getApplicationContext();
    SettingsManager settingsManager = SettingsManager.fromContext(applicationContext);
    boolean premiumActive = settingsManager.premiumActive;
    AddRemoveButtonTextView firstMode = (AddRemoveButtonTextView) inflatedView.findViewById(R.id.walkBtn);
    AddRemoveButtonTextView secondMode = null;
    if (premiumActive)
    {
      secondMode = (AddRemoveButtonTextView) inflatedView.findViewById(R.id.subwayBtn);
    }
    AddRemoveButtonTextView thirdMode = (AddRemoveButtonTextView) inflatedView.findViewById(R.id.carBtn);

    // Every layout used must contain carBtn, because it is hidden here without a null check.
    thirdMode.setVisibility(View.GONE);

    AppPreferences prefs = AppPreferences.getInstance(getActivity().getApplicationContext());

    firstMode.setOnClickListener(new WalkModeClickListener(this, prefs, secondMode, firstMode, thirdMode));
    if (secondMode != null)
    {
      secondMode.setOnClickListener(new SubwayModeClickListener(this, prefs, secondMode, firstMode, thirdMode));
    }

    // The default of 1 gives walk on a first run. Tracing it: mode 2 leaves walk unchecked and
    // subway checked, while mode 1, 4 or any other value leaves walk checked and subway unchecked.
    int mode = prefs.getInt("KEY_ROUTE_MODE", 1);

    boolean firstBtnSelected = mode == 1 ? true : false;
    boolean secondBtnSelected = prefs.getInt("KEY_ROUTE_MODE", 1) == 2 ? true : false;

    prefs.getInt("KEY_ROUTE_MODE", 1);

    // Walk stays checked unless the stored mode is the metro/bus one.
    firstMode.setChecked(!firstBtnSelected && secondBtnSelected ? firstBtnSelected : true);
    if (secondMode != null)
    {
      secondMode.setChecked(secondBtnSelected);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // The check runs only when the layout contains uberBtn.
    if (uberButton != null)
    {
      AsyncTask<Void, Void, Boolean> internetConnectivityTask = new AsyncTask<Void, Void, Boolean>()
      {
        @Override
        protected Boolean doInBackground(final Void... params)
        {
          return checkUberAvailable();
        }

        @Override
        protected void onPostExecute(final Boolean uberAvailable)
        {
          super.onPostExecute(uberAvailable);

          boolean activityFinishing = isActivityFinishing();

          // Skips the update when the activity is finishing, no result came back, or onDestroy
          // already cleared uberButton.
          if (activityFinishing || uberAvailable == null || uberButton == null)
          {
            return;
          }

          if (uberAvailable)
          {
            uberButton.setOnClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(final View view)
              {
                // The parent fragment wins, and the return keeps the activity from also receiving
                // mode 4.
                if (getParentFragment() instanceof RouteModeListener)
                {
                  ((RouteModeListener) getParentFragment()).onRouteModeSelected(4);
                  return;
                }
                if (getActivity() instanceof RouteModeListener)
                {
                  ((RouteModeListener) getActivity()).onRouteModeSelected(4);
                }
              }
            });
            uberButton.setVisibility(View.VISIBLE);
            return;
          }
          else
          {
            uberButton.setVisibility(View.GONE);
          }
        }

        private Boolean checkUberAvailable()
        {
          Boolean uberAvailable = Boolean.FALSE;
          try
          {
            getContext();
            SettingsManager.isDevBuild();
          }
          catch (Exception e)
          {

          }
          return uberAvailable;
        }
      };
      internetConnectivityTask.execute();
    }
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // A background task that finishes after destruction finds null here and returns early.
    uberButton = null;
  }

  /**
   * Set in onViewCreated and read by the background task started in onActivityCreated.
   */
  View uberButton;
}
