package com.velbevik.view.component.navigation;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.List;

/**
 * Steps through a list with a previous and a next button, going round at both ends, and shows the
 * current item in a text view: in the selected colour while it is the item it started on, in the
 * unselected colour otherwise.
 */
public abstract class CyclicSelector<T>
{
	private final List<T> items;
	private final TextView label;
	private final int initial;
	private int position;

	protected CyclicSelector(final List<T> items, final View previous, final View next, final int position, final TextView label)
	{
		this.items = items;
		this.label = label;
		this.initial = position;
		previous.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				showPrevious();
			}
		});
		next.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				showNext();
			}
		});
		show(position);
	}

	public void showPrevious()
	{
		selectPosition(position - 1);
	}

	public void showNext()
	{
		selectPosition(position + 1);
	}

	/** Positions outside the list go round to the other end. */
	public void selectPosition(final int position)
	{
		show(position);
	}

	private void show(final int position)
	{
		if (items.isEmpty())
		{
			return;
		}
		this.position = ((position % items.size()) + items.size()) % items.size();
		label.setText(String.valueOf(items.get(this.position)));
		final Context context = label.getContext();
		label.setTextColor(this.position == initial ? getSelectedColor(context) : getUnselectedColor(context));
	}

	public final int getPosition()
	{
		return position;
	}

	protected int getSelectedColor(final Context context)
	{
		return label.getCurrentTextColor();
	}

	protected int getUnselectedColor(final Context context)
	{
		return label.getCurrentTextColor();
	}
}
