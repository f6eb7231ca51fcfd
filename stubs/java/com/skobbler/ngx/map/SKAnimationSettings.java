// Stand-in for the map SDK (com.skobbler.ngx): how an annotation appears; the stand-in never animates.
package com.skobbler.ngx.map;

public class SKAnimationSettings {
	public static final SKAnimationSettings ANIMATION_NONE = new SKAnimationSettings();
}
