// Stand-in for RenderScript support v8 (android.support.v8.renderscript, not on Maven): blurs in pure Java, three
// passes of a horizontal and a vertical box blur, which come close to a Gaussian of the given radius.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
	private Allocation input;
	private float radius = 5;

	public static ScriptIntrinsicBlur create(RenderScript rs, Element element) { return new ScriptIntrinsicBlur(); }

	public void setInput(Allocation input) { this.input = input; }

	public void setRadius(float radius) { this.radius = radius; }

	public void forEach(Allocation out) {
		final int w = input.width, h = input.height, r = Math.max(1, Math.round(radius / 2));
		int[] a = input.pixels.clone(), b = new int[a.length];
		for (int pass = 0; pass < 3; pass++) {
			box(a, b, w, h, 1, w, r);
			box(b, a, h, w, w, 1, r);
		}
		System.arraycopy(a, 0, out.pixels, 0, Math.min(a.length, out.pixels.length));
	}

	/** Box blur of every line: lines of length n step by `step`, line starts step by `stride`, edges repeat. */
	private static void box(int[] src, int[] dst, int n, int lines, int step, int stride, int r) {
		for (int line = 0; line < lines; line++) {
			final int base = line * stride;
			final int[] sum = new int[4];
			for (int i = -r; i <= r; i++) add(sum, src[base + Math.max(0, Math.min(n - 1, i)) * step], 1);
			for (int i = 0; i < n; i++) {
				final int d = 2 * r + 1;
				dst[base + i * step] = (sum[0] / d) << 24 | (sum[1] / d) << 16 | (sum[2] / d) << 8 | sum[3] / d;
				add(sum, src[base + Math.min(n - 1, i + r + 1) * step], 1);
				add(sum, src[base + Math.max(0, i - r) * step], -1);
			}
		}
	}

	private static void add(int[] sum, int c, int sign) {
		sum[0] += sign * (c >>> 24);
		sum[1] += sign * (c >> 16 & 0xff);
		sum[2] += sign * (c >> 8 & 0xff);
		sum[3] += sign * (c & 0xff);
	}
}
