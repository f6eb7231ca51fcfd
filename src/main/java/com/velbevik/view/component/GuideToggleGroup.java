package com.velbevik.view.component;

import android.view.View;
import android.widget.CompoundButton;

/** The guide list's "around me" and "near my gate" toggles: checking one unchecks the other. */
public class GuideToggleGroup
{
	private final CompoundButton aroundMe;
	private final CompoundButton nearGate;

	public GuideToggleGroup(final CompoundButton aroundMe, final CompoundButton nearGate)
	{
		this.aroundMe = aroundMe;
		this.nearGate = nearGate;
	}

	public final void setAroundMeListener(final View.OnClickListener listener)
	{
		aroundMe.setOnClickListener(listener);
	}

	public final void setNearGateListener(final View.OnClickListener listener)
	{
		nearGate.setOnClickListener(listener);
	}

	/** The gate toggle takes the other state only while it is enabled and shown. */
	public final void setAroundMeChecked(final boolean checked)
	{
		aroundMe.setChecked(checked);
		nearGate.setChecked(!checked && nearGate.isEnabled() && nearGate.getVisibility() == View.VISIBLE);
	}

	public final void setNearGateEnabled(final boolean enabled)
	{
		nearGate.setEnabled(enabled);
		if (!enabled)
		{
			nearGate.setChecked(false);
		}
	}

	public final void setNearGateVisibility(final int visibility)
	{
		nearGate.setVisibility(visibility);
	}
}
