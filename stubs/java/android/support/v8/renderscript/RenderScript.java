// Stand-in for RenderScript support v8 (android.support.v8.renderscript, from the SDK build tools, not on Maven):
// a context for the pure-Java Allocation and ScriptIntrinsicBlur beside it.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
	private RenderScript() {}

	public static RenderScript create(Context context) { return new RenderScript(); }

	public void destroy() {}
}
