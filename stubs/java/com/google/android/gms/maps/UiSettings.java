// Stand-in for Google Maps (play-services-maps; the served builds are AndroidX only): the map's controls.
package com.google.android.gms.maps;

public final class UiSettings {
	boolean myLocationButtonEnabled = true;
	boolean compassEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; }
	public void setCompassEnabled(boolean enabled) { compassEnabled = enabled; }
}
