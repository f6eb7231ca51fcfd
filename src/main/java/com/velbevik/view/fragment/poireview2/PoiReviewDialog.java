/*
 * Shows the review screen for one point of interest as a full-screen dialog with no title. The
 * static show method removes any dialog already registered under this class's tag, stores the
 * point-of-interest id in the arguments and shows a new instance. Once the dialog's view exists, a
 * PoiReviewFragment is added to the container layout through the child fragment manager and given
 * the same arguments. Each time the activity is created, a view is logged for analytics.
 */
package com.velbevik.view.fragment.poireview2;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class PoiReviewDialog extends BaseDialogFragment {

	/////////////////////[METHODS]//////////////////////

	public static void show(final FragmentManager pFragmentManager, final int pPoiId) {

		// The tag is the class's toString, so a second call replaces the earlier dialog instead of
		// stacking a copy over it.
		removeExistingDialog(pFragmentManager, PoiReviewDialog.class.toString());
		final PoiReviewDialog lDialog = new PoiReviewDialog();
		lDialog.setStyle(STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);
		final Bundle lArgument = new Bundle();
		// PoiReviewFragment reads this key in onCreate, and it is the only argument this dialog
		// sets.
		lArgument.putInt(PoiReviewFragment.ID_POI_KEY, pPoiId);
		lDialog.setArguments(lArgument);
		lDialog.show(pFragmentManager, PoiReviewDialog.class.toString());
	}

	//======================================================================================
	//										ACTIVITY
	//======================================================================================

	@Override
	public void onActivityCreated(final Bundle pSavedInstanceState) {

		super.onActivityCreated(pSavedInstanceState);

		AnalyticsLogger.logActivityView("Poi-Review");
	}

	//======================================================================================
	//										VIEW MANAGEMENT
	//======================================================================================

	@Override
	public View onCreateView(final LayoutInflater pInflater, final ViewGroup pContainer, final Bundle pSavedInstanceState) {

		final View lView = pInflater.inflate(R.layout.container_dialog, pContainer, false);

		return lView;
	}

	@Override
	public void onViewCreated(final View pView, final Bundle pSavedInstanceState) {

		super.onViewCreated(pView, pSavedInstanceState);
		//new Fragment
		final FragmentTransaction lFragmentTransaction = getChildFragmentManager().beginTransaction();
		final PoiReviewFragment lFragment = new PoiReviewFragment();
		// Hands over the dialog's own bundle, so the child sees the id that show stored.
		lFragment.setArguments(this.getArguments()); //pass by parameters
		lFragmentTransaction.add(R.id.fragment_container, lFragment);
		lFragmentTransaction.commit();
	}
}
