/*
 * Passes each of the three text-watcher callbacks to one replaceable listener. An up-touch in the
 * trailing square of the field clears it when it is enabled and not empty. The clearing setText
 * also goes through the forwarded watcher, and only after that is the clean listener called.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

/**
 * An auto-complete field whose end area, as wide as the field is high, acts as a clean button
 * while it holds text; text changes go to one {@link OnTextChange}.
 */
public class EditTextAutoCompleteTVMtrip extends AutoCompleteTextView
{
	public interface OnTextChange
	{
		void onBeforeTextChanged(CharSequence s, int start, int count, int after);

		void onOnTextChanged(CharSequence s, int start, int before, int count);

		void onAfterTextChanged(Editable s);
	}

	private View.OnClickListener cleanListener;
	/**
	 * Only one listener is held; setting it again replaces it, and null stops the forwarding.
	 */
	private OnTextChange onTextChange;

	public EditTextAutoCompleteTVMtrip(final Context context)
	{
		this(context, null);
	}

	public EditTextAutoCompleteTVMtrip(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
			{
				if (onTextChange != null)
				{
					onTextChange.onBeforeTextChanged(s, start, count, after);
				}
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
			{
				if (onTextChange != null)
				{
					onTextChange.onOnTextChanged(s, start, before, count);
				}
			}

			@Override
			public void afterTextChanged(final Editable s)
			{
				if (onTextChange != null)
				{
					onTextChange.onAfterTextChanged(s);
				}
			}
		});
	}

	public final void setCleanBtnOnClickListener(final View.OnClickListener listener)
	{
		cleanListener = listener;
	}

	public final void setOnTextChange(final OnTextChange onTextChange)
	{
		this.onTextChange = onTextChange;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		// The touch area starts at width minus height, so a 400×60 field reacts from x = 340. Only
		// the up event is tested, so the down and move events still reach the superclass.
		if (event.getAction() == MotionEvent.ACTION_UP && length() > 0 && isEnabled() && event.getX() >= getWidth() - getHeight())
		{
			setText("");
			if (cleanListener != null)
			{
				cleanListener.onClick(this);
			}
			// The superclass does not get this up event.
			return true;
		}
		return super.onTouchEvent(event);
	}
}
