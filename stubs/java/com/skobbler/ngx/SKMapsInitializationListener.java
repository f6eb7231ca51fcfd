// Stand-in for the map SDK (com.skobbler.ngx): told when the library is initialized.
package com.skobbler.ngx;

public interface SKMapsInitializationListener {
	void onLibraryInitialized(boolean initialized);
}
