// Stand-in for the Facebook SDK (facebook-core/login/share): nobody signs in here and nothing is posted; a share button that holds its content.
package com.facebook.share.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.share.model.ShareContent;

public class ShareButton extends Button {
	private ShareContent shareContent;
	private Fragment fragment;

	public ShareButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setShareContent(ShareContent content) { shareContent = content; }

	public void setFragment(Fragment fragment) { this.fragment = fragment; }
}
