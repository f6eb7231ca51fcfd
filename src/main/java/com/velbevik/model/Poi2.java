package com.velbevik.model;

/** An APK expansion file: main or patch, the version it belongs to and its size in bytes. */
public class Poi2 {
	public boolean mainFile;
	public int versionCode;
	public long fileSize;
}
