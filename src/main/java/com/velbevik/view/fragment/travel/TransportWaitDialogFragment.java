/*
 * A dialog that inflates the transport wait layout and dismisses itself when its backBtn view is
 * tapped.
 */
package com.velbevik.view.fragment.travel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public final class TransportWaitDialogFragment extends BaseDialogFragment {

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

		// With a non-null container, this two-argument inflate attaches the layout and returns the
		// container, so the lookup below searches that container.
		final View root = inflater.inflate(R.layout.voyage_transport_wait_online_checking,
		        container);
		final View closeBtn = root.findViewById(R.id.backBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return root;
	}
}
