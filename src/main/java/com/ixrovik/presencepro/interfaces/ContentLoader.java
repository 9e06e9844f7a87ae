/*
 * Contract for loading content from a url and reporting the result to a Handler.
 */
package com.ixrovik.presencepro.interfaces;

import android.os.Handler;

public interface ContentLoader {

	void load(Handler handler, String url);
}
