package com.velbevik.view.fragment.poidetail;

import android.view.MotionEvent;
import android.view.View;

/**
 * Stateless, so this one shared instance serves every banner.
 */
final class TouchConsumer implements View.OnTouchListener
{
	public static final TouchConsumer INSTANCE = new TouchConsumer();

	// Consumes every touch so it does not reach the views below the banner.
	@Override
	public final boolean onTouch(View v, MotionEvent event)
	{
		return true;
	}

}
