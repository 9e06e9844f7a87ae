package com.ixrovik.presencepro.widget.image;

import android.content.Context;
import android.widget.ImageView;

import com.ixrovik.presencepro.PPApp;

/**
 * Shows the image at a URL in an ImageView, through Universal Image Loader (set up by
 * PPApp.initImageLoader), which fetches and caches it off the main thread.
 */
public class ImageLoader {

	public ImageLoader(Context context) {
		if (!com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited()) {
			PPApp.initImageLoader(context.getApplicationContext());
		}
	}

	public void displayImage(String url, ImageView imageView) {
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, imageView);
	}

	public void load(String url, ImageView imageView) {
		displayImage(url, imageView);
	}
}
