/*
 * Reports, through isActive, whether the service running a task is still active.
 */
package com.velbevik.net;

public interface ProgressCallback {
	boolean isActive();
}
