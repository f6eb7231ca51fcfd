// Stand-in for the map SDK (com.skobbler.ngx): told about map data versions.
package com.skobbler.ngx.versioning;

public interface SKMapVersioningListener {
	void onNewVersionDetected(int newVersion);
	void onMapVersionSet(int currentVersion);
	void onVersionFileDownloadTimeout();
	void onNoNewVersionDetected();
}
