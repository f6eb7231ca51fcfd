// Stand-in for the APK-expansion downloader library's Helpers, with the names the code calls: a is a shared
// Random; a(ctx, isMain, version) names an expansion file ("main|patch.<version>.<package>.obb"); a(ctx, name)
// is where it is saved (the app's OBB folder); a(ctx, name, size, deleteOnMismatch) tells whether it is there
// with that size (a file of another size is deleted when asked).
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;
import java.util.Random;

public class d {
	public static final Random a = new Random();

	public static String a(Context context, boolean isMain, int versionCode) {
		return (isMain ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
	}

	public static String a(Context context, String fileName) {
		return new File(context.getObbDir(), fileName).getPath();
	}

	public static boolean a(Context context, String fileName, long fileSize, boolean deleteOnMismatch) {
		final File file = new File(a(context, fileName));
		if (!file.exists()) return false;
		if (file.length() == fileSize) return true;
		if (deleteOnMismatch) file.delete();
		return false;
	}
}
