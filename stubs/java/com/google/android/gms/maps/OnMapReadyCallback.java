// Stand-in for Google Maps (play-services-maps; the served builds are AndroidX only): told when the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
