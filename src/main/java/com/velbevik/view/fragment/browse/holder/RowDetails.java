package com.velbevik.view.fragment.browse.holder;

/** What a browse row last showed: its POI, its cursor position and its ZA_ZIDMTRIP. */
public final class RowDetails {
	public int poiId;
	public int position;
	public int zidMtrip;
}
