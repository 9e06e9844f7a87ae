/*
 * Shows the progress layout without a title bar; the window feature is requested before
 * setContentView, which Android requires.
 */
package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.ixrovik.protectedpro.R;

public class PPProgressActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.progress);
    }
}
