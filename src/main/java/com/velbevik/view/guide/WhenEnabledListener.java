/*
 * On a click on the disabled button, starts augmented reality through
 * GuideActivityFragment.startAugmentedReality and returns that call's boolean result unchanged to
 * the button.
 */
package com.velbevik.view.guide;

import com.velbevik.view.component.OnClickWhenDisableButton;

final class WhenEnabledListener implements OnClickWhenDisableButton.OnDisabledClickListener {
    private final GuideActivityFragment fragment;

    public WhenEnabledListener(final GuideActivityFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onDisabledClick() {
        return GuideActivityFragment.startAugmentedReality(fragment);
    }
}
