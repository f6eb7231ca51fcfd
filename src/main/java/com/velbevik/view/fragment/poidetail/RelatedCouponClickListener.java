package com.velbevik.view.fragment.poidetail;

import android.view.View;

import com.velbevik.model.PointOfInterest;
import com.velbevik.view.fragment.poi.ActivityDialogFragment;

/** A POI row of a coupon: that POI's detail (mode 61000); the row's tag holds its holder. */
final class RelatedCouponClickListener implements View.OnClickListener {

	private final PoiCouponFragment.RelatedCouponAdapter adapter;

	RelatedCouponClickListener(final PoiCouponFragment.RelatedCouponAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onClick(final View view) {
		final PoiCouponFragment fragment = adapter.fragment();
		final int poiId = ((PoiDetailFragment3.ViewHolder) view.getTag()).poiId;
		ActivityDialogFragment.show(fragment.getChildFragmentManager(), 61000, poiId,
				PointOfInterest.getPoiSubjectId(poiId, fragment.getDatabase()), false, 0);
	}
}
