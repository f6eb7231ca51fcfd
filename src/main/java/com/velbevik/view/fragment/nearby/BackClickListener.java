/*
 * Click handler for the nearby screen's back button, which asks its fragment to dismiss itself;
 * setupViews attaches it to the back button.
 */
package com.velbevik.view.fragment.nearby;

import android.view.View;

final class BackClickListener implements View.OnClickListener
{

    private final BaseNearbyFragment fragment;

    public BackClickListener(BaseNearbyFragment fragment) { this.fragment = fragment; }

    @Override
    public final void onClick(View v) { fragment.dismissSelf(); }
}
