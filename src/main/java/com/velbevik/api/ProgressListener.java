package com.velbevik.api;

import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.services.CancelCheck;

/**
 * Progress of a transfer; NONE never stops it and ignores progress.
 */
public interface ProgressListener extends CancelCheck {

	ProgressListener NONE = new ProgressListener() {
		@Override
		public boolean isActive() {
			return true;
		}

		@Override
		public void updateProgress(double[] progress, String message, DownloadItem item) {
		}
	};
}
