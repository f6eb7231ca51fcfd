/*
 * Holds the one text view of a browse list's section header, found once by id so binding can set
 * its title without a lookup.
 */
package com.velbevik.view.fragment.browse.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.aruba.guide.R;

/** A section header of a browse list. */
public final class HeaderRowHolder extends RecyclerView.ViewHolder {

	public final TextView titleView;

	public HeaderRowHolder(final View view) {
		super(view);
		titleView = (TextView) view.findViewById(R.id.separatorAreaTextView);
	}
}
