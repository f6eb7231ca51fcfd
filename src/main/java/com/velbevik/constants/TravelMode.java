package com.velbevik.constants;

/** Travel mode of a route instruction, stored by name. */
public enum TravelMode {
	WALK,
	METRO
}
