package com.velbevik.view.adapter.decorator;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/** What the list decorations ask an adapter: its sections, their headers and its columns. */
public interface ItemDecorationProvider<VH extends RecyclerView.ViewHolder>
{
	boolean hasHeaders();

	boolean isHeader(int position);

	/** The key of the section holding the item at position. */
	long getSectionKeyAt(int position);

	/** The key of the section at the given section index. */
	long getSectionKey(int sectionIndex);

	int getSectionIndex(int position);

	int getPositionInSection(int position);

	int getSpanCount();

	VH onCreateHeaderViewHolder(ViewGroup parent);

	void onBindHeaderViewHolder(VH holder, int position);
}
