// Stand-in for the map SDK (com.skobbler.ngx): a map surface listener.
package com.skobbler.ngx.map.maplistener;

import com.skobbler.ngx.map.SKAnnotation;

public interface SKAnnotationListener {
	default void onAnnotationSelected(SKAnnotation annotation) {}
}
