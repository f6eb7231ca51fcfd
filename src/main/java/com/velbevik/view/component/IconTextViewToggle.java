/*
 * Inflates a layout and adds three centred text views to its root: an instruction, icon-font text
 * and another instruction. A checked flag is applied by setChecked to the background and to all
 * three text colours. Each colour or background setter stores its value and then reapplies the
 * current state, so a change shows at once. Subclasses can supply another layout through
 * getLayout, which runs during construction.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aruba.guide.R;

/**
 * A toggle made of an instruction line, an icon and a second instruction line. Being checked
 * switches its background and the instruction colours between their on and off values.
 */
public class IconTextViewToggle extends LinearLayout
{
	/**
	 * A value of -1 means no background, and setChecked then leaves the current background as it
	 * is.
	 */
	protected int bkgOnResId = -1;
	protected int bkgOffResId = -1;
	protected boolean checked;
	private int instructionColorOn;
	private int instructionColorOff;
	private TextView topView;
	private TextView iconView;
	private TextView bottomView;

	public IconTextViewToggle(final Context context)
	{
		super(context);
		initViews(context);
	}

	public IconTextViewToggle(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		initViews(context);
	}

	protected int getLayout()
	{
		return R.layout.icon_text_view_toggle;
	}

	protected void initViews(final Context context)
	{
		setOrientation(VERTICAL);
		// The inflated root must be a ViewGroup, since the three views are added to it. With no
		// parent given, its own layout params are dropped for the ones passed to addView.
		final ViewGroup root = (ViewGroup) inflate(context, getLayout(), null);
		addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		topView = new TextView(context);
		iconView = new IconTextView(context);
		bottomView = new TextView(context);
		for (final TextView view : new TextView[] { topView, iconView, bottomView })
		{
			view.setGravity(Gravity.CENTER);
			root.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		// Both colours start as the text view's default colour, so a colour never set leaves the
		// text unchanged.
		instructionColorOn = instructionColorOff = topView.getCurrentTextColor();
	}

	public void setTexts(final String topInstructions, final String description, final String bottomInstruction)
	{
		topView.setText(topInstructions);
		iconView.setText(description);
		bottomView.setText(bottomInstruction);
	}

	public final void setBkgOn(final int resId)
	{
		bkgOnResId = resId;
		setChecked(checked);
	}

	public final void setBkgOff(final int resId)
	{
		bkgOffResId = resId;
		setChecked(checked);
	}

	public final void setInstructionTextColorOn(final int color)
	{
		instructionColorOn = color;
		setChecked(checked);
	}

	public final void setInstructionTextColorOff(final int color)
	{
		instructionColorOff = color;
		setChecked(checked);
	}

	public void setChecked(final boolean checked)
	{
		this.checked = checked;
		final int background = checked ? bkgOnResId : bkgOffResId;
		// Because -1 skips the call, a toggle given only an on background keeps it after being
		// unchecked.
		if (background != -1)
		{
			setBackgroundResource(background);
		}
		final int color = checked ? instructionColorOn : instructionColorOff;
		topView.setTextColor(color);
		iconView.setTextColor(color);
		bottomView.setTextColor(color);
	}

	public final boolean isChecked()
	{
		return checked;
	}

	/** Back to unchecked. */
	public final void reset()
	{
		setChecked(false);
	}
}
