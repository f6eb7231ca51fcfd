package com.velbevik.view.adapter;

import com.velbevik.model.SubjectItem;

/**
 * A row of an options or subject list: title is the icon glyph, subtitle the label, id what a
 * choice reports back.
 */
public class ListEntry
{
	public String title;
	public String subtitle;
	public int id;
	public boolean selected;
	public boolean enabled = true;
	public int textColor;
	public int selectedColor;

	public ListEntry(final String title, final String subtitle, final int id)
	{
		this(title, subtitle, id, false);
	}

	public ListEntry(final String title, final String subtitle, final int id, final boolean selected)
	{
		this.title = title;
		this.subtitle = subtitle;
		this.id = id;
		this.selected = selected;
	}

	/** A subject row: its symbol and title, in its colour. */
	public ListEntry(final boolean selected, final SubjectItem subject)
	{
		this(subject.symbol, subject.title, subject.id, selected);
		textColor = subject.color;
		selectedColor = subject.color;
	}

	/** A subject row that can be switched off. */
	public ListEntry(final boolean enabled, final SubjectItem subject, final boolean selected)
	{
		this(selected, subject);
		this.enabled = enabled;
	}
}
