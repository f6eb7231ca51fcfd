package com.velbevik.net;

public interface ProgressCallback {
	boolean shouldContinue();

	boolean isActive();
}
