package com.ixrovik.presencepro.widget.loader;

import android.content.Context;

/**
 * The image loader under the name the friend screens and the device list use.
 */
public class ImageLoader extends com.ixrovik.presencepro.widget.image.ImageLoader {

	public ImageLoader(Context context) {
		super(context);
	}
}
