/*
 * Declares a single refresh() callback with no arguments or result.
 */
package com.velbevik.view.fragment.poidetail;

public interface Refreshable {

	void refresh();

}
