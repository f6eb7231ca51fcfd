// Stand-in for BoomMenu's BoomMenuButton (com.nightonke:boommenu, not served), with the names the code calls:
// b() clears the buttons, a(builder) adds one. A click booms: the buttons show in a column; clicking one tells the
// listener and closes the menu. There is no animation.
package com.nightonke.boommenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nightonke.boommenu.b.l;

import java.util.ArrayList;
import java.util.List;

public class BoomMenuButton extends FrameLayout {
	private final List<l.a_2> builders = new ArrayList<>();
	private e listener;
	private int frames;
	private com.nightonke.boommenu.c.d piecePlace;
	private com.nightonke.boommenu.b.e buttonPlace;
	private LinearLayout boomed;

	public BoomMenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(v -> boom());
	}

	public void setFrames(int frames) { this.frames = frames; }
	public void setPiecePlaceEnum(com.nightonke.boommenu.c.d place) { piecePlace = place; }
	public void setButtonPlaceEnum(com.nightonke.boommenu.b.e place) { buttonPlace = place; }
	public void setOnBoomListener(e listener) { this.listener = listener; }

	public void b() { builders.clear(); }

	public void a(l.a_2 builder) { builders.add(builder); }

	private void boom() {
		if (boomed != null) {
			removeView(boomed);
			boomed = null;
			return;
		}
		boomed = new LinearLayout(getContext());
		boomed.setOrientation(LinearLayout.VERTICAL);
		for (l.a_2 builder : builders) {
			final com.nightonke.boommenu.b.a_2 button = builder.build(getContext());
			button.setOnClickListener(v -> {
				boom();
				if (listener != null) listener.a(button);
			});
			boomed.addView(button);
		}
		addView(boomed);
	}
}
