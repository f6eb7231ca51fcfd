package com.velbevik.view.component;

/** Told when an image view got its picture, or could not get one. */
public interface ImageCallback
{
	void onImageLoaded();

	/** Returns true when the callback handled the failure itself. */
	boolean onImageFailed();
}
