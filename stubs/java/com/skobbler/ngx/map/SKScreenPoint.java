// Stand-in for the map SDK (com.skobbler.ngx): a point on the map surface, in pixels.
package com.skobbler.ngx.map;

public class SKScreenPoint {
	float x;
	float y;

	public SKScreenPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setY(float y) { this.y = y; }
}
