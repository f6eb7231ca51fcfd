package com.velbevik.model;

import com.velbevik.dao.services.CancelCheck;
import com.velbevik.net.ProgressCallback;

/** One step of a guide download: it runs, and reports progress while its service is active. */
public abstract class AbstractTask implements ProgressCallback, CancelCheck, Runnable {
}
