/*
 * Shows the route-to-ship map and sends the back press first to the routing fragment, then to the
 * back stack.
 */
package com.velbevik.view.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;

public class CruiseRouteMapActivity extends BaseMtripActivity {
  
  @Override
  protected final void initServices(Bundle savedInstanceState) {
    super.initServices(savedInstanceState);
    setContentView(R.layout.map_view_route_to_ship_activity);
    boolean finishing = isFinishing();
    if (!finishing) {
      configureToolbar(true, finishing);
    }
  }
  
  @Override
  public final void handleBackPressed() {
    FragmentManager fm = getSupportFragmentManager();
    Fragment navigationFragment = fm.findFragmentById(R.id.map_ex_routing_fragment);
    if (navigationFragment != null) {
      // The fragment in map_ex_routing_fragment must implement BaseMtripFragment.Callback2, or
      // this cast throws ClassCastException.
      BaseMtripFragment.Callback2 l = (BaseMtripFragment.Callback2)navigationFragment;
      // the routing fragment consumed the back press
      if (l.canProceed()) {
        return;
      }
    }
    // The activity finishes only when Navigator.popBackStack returns true; false leaves it open.
    if (!Navigator.popBackStack(this, fm)) {
      return;
    }
    finish();
  }
}
