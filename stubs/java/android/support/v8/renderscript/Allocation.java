// Stand-in for RenderScript support v8 (android.support.v8.renderscript, not on Maven): the ARGB pixels of a bitmap.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
	final int width;
	final int height;
	final int[] pixels;

	private Allocation(int width, int height, int[] pixels) {
		this.width = width;
		this.height = height;
		this.pixels = pixels;
	}

	public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
		final int w = bitmap.getWidth(), h = bitmap.getHeight();
		final int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		return new Allocation(w, h, pixels);
	}

	public void copyTo(Bitmap bitmap) { bitmap.setPixels(pixels, 0, width, 0, 0, width, height); }
}
