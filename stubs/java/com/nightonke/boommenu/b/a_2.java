// Stand-in for BoomMenu's BoomButton (com.nightonke:boommenu, not served): one button of a boomed menu, with the
// text, typeface, colors and id its builder gave it.
package com.nightonke.boommenu.b;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.TextView;

public class a_2 extends TextView {
	a_2(Context context, l.a_2 builder) {
		super(context);
		setId(builder.id);
		setText(builder.text != null ? builder.text : builder.textRes != 0 ? context.getString(builder.textRes) : null);
		setTypeface(builder.typeface);
		setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{builder.pressedColor, builder.normalColor}));
	}
}
