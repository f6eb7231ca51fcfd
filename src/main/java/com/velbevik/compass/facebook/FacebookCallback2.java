package com.velbevik.compass.facebook;

import com.facebook.FacebookCallback;

/** The outcome of a Facebook post; the result is passed on as it comes. */
@SuppressWarnings("rawtypes")
public interface FacebookCallback2 extends FacebookCallback {
}
