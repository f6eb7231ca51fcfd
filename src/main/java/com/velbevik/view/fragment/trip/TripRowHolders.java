package com.velbevik.view.fragment.trip;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Row holders of the trip day lists. */
public final class TripRowHolders {

	/** A visit row: what its click needs once the cursor has moved on. */
	public abstract static class DayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public int rowIndex;
		public int id;
		public int dayOffset;
		public int dayNumber;
		public int dayPeriod;
		public int position;
		public boolean expanded;
		public boolean selected;

		public DayViewHolder(View itemView) {
			super(itemView);
		}
	}

	private TripRowHolders() {
	}
}
