/*
 * Shows the screen opened by the write and edit review buttons as a full-screen dialog that holds
 * a ReviewListFragment, which is given this dialog's arguments. When that fragment reports it is
 * done, the call goes to the parent fragment if that is a listener, otherwise to the activity if
 * that is one. Then, only when the arguments ask for it, PoiReviewDialog is shown for the same id.
 */
package com.velbevik.view.fragment.poireview2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class PoiReviewListDialog extends BaseDialogFragment implements ReviewListFragment.Listener {

	/////////////////////[METHODS]//////////////////////

	/**
	 * Show a PoiReviewListDialog.
	 * @param pFragmentManager
	 * @param pPoiId
	 * @param pShowReviewOnSave
	 */
	public static void show(final FragmentManager pFragmentManager, final int pPoiId, final boolean pShowReviewOnSave) {

		// Same tag scheme as PoiReviewDialog: an instance already shown under this class's tag is
		// removed first.
		removeExistingDialog(pFragmentManager, PoiReviewListDialog.class.toString());
		final PoiReviewListDialog lDialog = new PoiReviewListDialog();
		lDialog.setStyle(STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);
		final Bundle lArgument = new Bundle();
		lArgument.putInt(PoiReviewFragment.ID_POI_KEY, pPoiId);
		// Read back in onDone; false means no review dialog is opened after a save.
		lArgument.putBoolean(PoiReviewFragment.SHOW_LIST_ON_SAVE, pShowReviewOnSave);
		lDialog.setArguments(lArgument);
		lDialog.show(pFragmentManager, PoiReviewListDialog.class.toString());
	}

	//======================================================================================
	//												ACTIVITY
	//======================================================================================

	@Override
	public void onActivityCreated(final Bundle pSavedInstanceState) {

		super.onActivityCreated(pSavedInstanceState);

		AnalyticsLogger.logActivityView("Poi-Review");
	}

	//======================================================================================
	//											VIEW MANAGEMENT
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
		final ReviewListFragment lFragment = new ReviewListFragment();
		// The child gets both the id and the flag through the shared bundle.
		lFragment.setArguments(this.getArguments()); //pass by parameters
		lFragmentTransaction.add(R.id.fragment_container, lFragment);
		lFragmentTransaction.commit();
	}

	/** 
	 * {@inheritDoc}
	 * <p>Notifies the parent fragment or the activity, then, if requested by the arguments,
	 * shows a new {@link PoiReviewDialog}.</p>
	 */
	@Override
	public final void onDone() {

		// we search who is actually the parent. it can be a fragment or an activity.
		final Fragment lParentFragment = getParentFragment();
		final FragmentActivity lActivity =  getActivity();
		// Only one listener is told, and a listening parent fragment wins over the activity. When
		// this dialog is opened from PoiReviewFragment's child manager, the parent is that
		// fragment, whose onDone reloads its review data.
		if(lParentFragment instanceof ReviewListFragment.Listener) {
			((ReviewListFragment.Listener)lParentFragment).onDone();
		}
		else if((lActivity instanceof ReviewListFragment.Listener)) {
			((ReviewListFragment.Listener)lActivity).onDone();
		}
		//
		final Bundle lBundle = getArguments();
		// A missing flag reads as false. The new dialog goes to the parent fragment's child
		// manager when there is a parent, and to the activity's manager otherwise.
		if (lBundle != null && lBundle.getBoolean(PoiReviewFragment.SHOW_LIST_ON_SAVE)) {
			if (lParentFragment != null && lParentFragment.getChildFragmentManager() != null) {
				PoiReviewDialog.show(lParentFragment.getChildFragmentManager(), lBundle.getInt(PoiReviewFragment.ID_POI_KEY));
			}
			else if (lActivity != null && lActivity.getSupportFragmentManager() != null) { // activity
				PoiReviewDialog.show(lActivity.getSupportFragmentManager(), lBundle.getInt(PoiReviewFragment.ID_POI_KEY));
			}
		}
	}
}
