// Stand-in for Google Maps (play-services-maps; the served builds are AndroidX only): a support-library fragment
// whose view is an empty frame; it hands its GoogleMap to each callback on the main thread.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		if (map == null) map = new GoogleMap(this);
		new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
	}
}
