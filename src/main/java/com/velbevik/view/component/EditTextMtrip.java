/*
 * Wraps an EditText built from the same attributes and lays a clear button over the end of the
 * frame. The wrapper watches its own field and shows the button only while both are enabled and
 * the field holds text. Most setters pass straight to the inner field, which getEditText also
 * returns. A clean listener, when set, takes the place of clearText as the button's action.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;

/**
 * A text field with a clean button at its end, shown while the field holds text. The field takes
 * the layout's text attributes.
 */
public class EditTextMtrip extends FrameLayout implements TextWatcher
{
	private final EditText editText;
	private final TextView cleanButton;
	private View.OnClickListener cleanListener;

	public EditTextMtrip(final Context context)
	{
		this(context, null);
	}

	public EditTextMtrip(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		// createField is called from this constructor before any subclass fields are set, so an
		// override must not rely on them.
		editText = createField(context, attrs);
		// The inner field got the layout id through attrs; clearing it keeps that id on the
		// wrapper only.
		editText.setId(View.NO_ID);
		addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		cleanButton = new TextView(context);
		cleanButton.setText("\u00D7");
		// The padding is in raw pixels and does not scale with density.
		cleanButton.setPadding(16, 0, 16, 0);
		// Hidden until afterTextChanged or setEnabled updates it.
		cleanButton.setVisibility(GONE);
		cleanButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				if (cleanListener != null)
				{
					cleanListener.onClick(EditTextMtrip.this);
				}
				else
				{
					clearText();
				}
			}
		});
		// Added after the field, so it is drawn on top of the field's end.
		addView(cleanButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));
		// The watcher is registered last, so the button exists before the first callback arrives.
		editText.addTextChangedListener(this);
	}

	protected EditText createField(final Context context, final AttributeSet attrs)
	{
		return new EditText(context, attrs);
	}

	public final EditText getEditText()
	{
		return editText;
	}

	public final Editable getText()
	{
		return editText.getText();
	}

	public final void setText(final CharSequence text)
	{
		editText.setText(text);
	}

	public final void clearText()
	{
		editText.setText("");
	}

	public final boolean isNotEmpty()
	{
		return !AppUtils.isBlank(editText.getText().toString());
	}

	/** Not blank, and for an e-mail field a well-formed address. */
	public final boolean isValid()
	{
		// The text is trimmed, so a field holding only spaces is checked as empty.
		final String text = editText.getText().toString().trim();
		if (AppUtils.isBlank(text))
		{
			return false;
		}
		// Masking with the variation mask strips the class bits, so an e-mail text type is matched
		// and its address checked. Every other variation passes once it is not blank.
		final int variation = editText.getInputType() & InputType.TYPE_MASK_VARIATION;
		return variation != InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS || AndroidUtils.isEmailValid(text);
	}

	public final void setError(final String error)
	{
		editText.setError(error);
	}

	public final void setHint(final String hint)
	{
		editText.setHint(hint);
	}

	public final void setImeOptions(final int imeOptions)
	{
		editText.setImeOptions(imeOptions);
	}

	public final void setOnEditorActionListener(final TextView.OnEditorActionListener listener)
	{
		editText.setOnEditorActionListener(listener);
	}

	public final void setTypeface(final Typeface typeface)
	{
		editText.setTypeface(typeface);
	}

	public final void addTextWatcher(final TextWatcher watcher)
	{
		editText.addTextChangedListener(watcher);
	}

	public final void removeTextWatcher(final TextWatcher watcher)
	{
		editText.removeTextChangedListener(watcher);
	}

	/** Replaces the clean button's default action, which clears the text. */
	public final void setCleanBtnOnClickListener(final View.OnClickListener listener)
	{
		cleanListener = listener;
	}

	@Override
	public void setEnabled(final boolean enabled)
	{
		// The wrapper's state is set first, because updateCleanButton reads isEnabled on the
		// wrapper.
		super.setEnabled(enabled);
		editText.setEnabled(enabled);
		updateCleanButton();
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
	{
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
	{
	}

	@Override
	public void afterTextChanged(final Editable s)
	{
		updateCleanButton();
	}

	private void updateCleanButton()
	{
		// Both conditions are needed: a disabled field holding text shows no button.
		cleanButton.setVisibility(isEnabled() && editText.length() > 0 ? VISIBLE : GONE);
	}
}
