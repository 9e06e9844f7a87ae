package com.ixrovik.presencepro.widget.image;

import android.content.Context;

/**
 * The image loader under the name the remote control screen uses.
 */
public class UrlImageLoader extends ImageLoader {

	public UrlImageLoader(Context context) {
		super(context);
	}
}
