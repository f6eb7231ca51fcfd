/*
 * Shows one picture. newInstance packs the name, URL and logo flag into arguments, and onCreate
 * reads them back. onCreateView picks the logo or the normal layout from the flag.
 * onActivityCreated passes the name, URL and the ImageView found in onViewCreated to ImageLoader
 * together with the graphics directory.
 */
package com.velbevik.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aruba.guide.R;
import com.velbevik.core.AppPaths;
import com.velbevik.view.component.ImageLoader;

public final class ImageFragment  extends BaseMtripFragment {

	/**
	 * Plain holder for newInstance; isLogo defaults to false.
	 */
	public static final class ImageArguments {
		public String pictureUrl;
		public String pictureName;
		public boolean isLogo=false;
	}

	private boolean isLogo;
	private ImageView imageView;

	String pictureName;
	String pictureUrl;


	public static ImageFragment newInstance(final ImageArguments args) {
		ImageFragment fragment = new ImageFragment();
		Bundle extras = new Bundle();
		// These keys must match the ones read in onCreate.
		extras.putString("picture_name", args.pictureName);
		extras.putString("url", args.pictureUrl);
		extras.putBoolean("isLogo", args.isLogo);
		fragment.setArguments(extras);
		return fragment;
	}


	/**
	 * Reads the picture arguments.
	 */
	@Override
	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		final Bundle arguments = getArguments();
		// Without arguments, the name and URL stay null and the normal layout is used.
		if (arguments != null) {
			this.pictureName = arguments.getString("picture_name");
			this.pictureUrl = arguments.getString("url");
			this.isLogo = arguments.getBoolean("isLogo", false);
		}



	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		pictureName = null;
		pictureUrl = null;
		imageView = null;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		return inflater.inflate(isLogo ? R.layout.image_logo_fragment : R.layout.image_fragment, container, false);
	}

	@Override
	public final void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);
		// Both layouts must contain picture_if, or imageView is null.
		imageView = (ImageView) view.findViewById(R.id.picture_if);
	}

	@Override
	public final void onActivityCreated(Bundle bundle){
		super.onActivityCreated(bundle);
		// Runs after onViewCreated, so imageView is already set.
		ImageLoader.load(pictureName, pictureUrl, imageView, AppPaths.getInstance(getActivity().getApplicationContext()).getGraphicsDir());
	}


}
