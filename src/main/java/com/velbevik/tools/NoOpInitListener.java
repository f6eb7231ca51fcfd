/*
 * Provides a reusable SKMaps initialization listener whose callback ignores the result, for
 * callers that need no notification.
 */
package com.velbevik.tools;

import com.skobbler.ngx.SKMapsInitializationListener;

final class NoOpInitListener implements SKMapsInitializationListener {

	public static final NoOpInitListener INSTANCE= new NoOpInitListener();
	
	public NoOpInitListener() {
		super();
	}

	/**
	 * No-op method.
	 * 
	 * @param flag
	 */
	@Override
	public final void onLibraryInitialized (final boolean flag) {/*Do nothing.*/}
	
	
}
