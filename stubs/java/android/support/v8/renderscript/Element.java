// Stand-in for RenderScript support v8 (android.support.v8.renderscript, not on Maven): the pixel element; the
// stand-in knows only 8-bit RGBA.
package android.support.v8.renderscript;

public class Element {
	private static final Element U8_4 = new Element();

	public static Element U8_4(RenderScript rs) { return U8_4; }
}
