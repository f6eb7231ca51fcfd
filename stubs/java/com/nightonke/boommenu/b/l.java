// Stand-in for a BoomMenu text button (com.nightonke:boommenu, not served) and its builder l.a_2, with the names
// the code calls: a(text), a(typeface), c(normal color), d(pressed color), e(text resource), b(id); b() hands the
// builder to BoomMenuButton.a(..).
package com.nightonke.boommenu.b;

import android.content.Context;
import android.graphics.Typeface;

public class l {
	public static class a_2 {
		String text;
		Typeface typeface;
		int normalColor, pressedColor, textRes, id;

		public a_2 a(String text) { this.text = text; return this; }
		public a_2 a(Typeface typeface) { this.typeface = typeface; return this; }
		public a_2 c(int color) { normalColor = color; return this; }
		public a_2 d(int color) { pressedColor = color; return this; }
		public a_2 e(int textRes) { this.textRes = textRes; return this; }
		public a_2 b(int id) { this.id = id; return this; }
		public a_2 b() { return this; }

		public com.nightonke.boommenu.b.a_2 build(Context context) { return new com.nightonke.boommenu.b.a_2(context, this); }
	}
}
