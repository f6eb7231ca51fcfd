package org.mapsforge.c.b;

import com.velbevik.tools.AndroidUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Stand-in for the mapsforge map database: it opens a binary map file and reads only its header
 * (area, start position, start zoom); it renders no map data.
 */
public final class c {
	private static final byte DEFAULT_START_ZOOM = 12;
	private org.mapsforge.c.b.a.c mapFileInfo;

	/** Opens the map file; returns whether its header could be read. */
	public synchronized boolean a(File mapFile) {
		this.mapFileInfo = null;
		if (mapFile == null || !mapFile.isFile()) {
			return false;
		}
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(mapFile)))) {
			this.mapFileInfo = org.mapsforge.c.b.a.c.read(in);
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
		return this.mapFileInfo != null;
	}

	public synchronized void a() {
		this.mapFileInfo = null;
	}

	/** Whether a map file is open. */
	public synchronized boolean b() {
		return this.mapFileInfo != null;
	}

	public synchronized org.mapsforge.c.b.a.c c() {
		return this.mapFileInfo;
	}

	/** The start zoom level of the open map file, or the default one. */
	public synchronized Byte d() {
		return this.mapFileInfo != null && this.mapFileInfo.startZoomLevel != null ? this.mapFileInfo.startZoomLevel : DEFAULT_START_ZOOM;
	}
}
