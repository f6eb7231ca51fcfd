// Stand-in for the map SDK (com.skobbler.ngx): the custom view of an annotation.
package com.skobbler.ngx.map;

import android.view.View;

public class SKAnnotationView {
	View view;

	public void setView(View view) { this.view = view; }
}
