// Stand-in for the map SDK (com.skobbler.ngx): the callout bubble of a map, hidden until used.
package com.skobbler.ngx.map;

import android.content.Context;
import android.widget.FrameLayout;

public class SKCalloutView extends FrameLayout {
	public SKCalloutView(Context context) { super(context); }
}
