/*
 * First screen of the add-alert wizard. It shows a title-less layout with an icon glyph and Back
 * and Next buttons: Back closes this screen and Next opens step two. On creation it pushes itself
 * onto the shared ActivityStack and marks the session as not paused.
 */
package com.ixrovik.presencepro.views.lintalert;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.protectedpro.R;

public class PPAddLintAlertStep1Activity extends Activity
{
	private Button backButton = null;
	private Button nextButton = null;	
	private Context context = null;
	private final ActivityStack activityStack = ActivityStack.getInstance();	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because a window feature requested after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_lint_alert_step1);
		this.context = this;
		activityStack.push(this);		
		// The Wi-Fi step sets this flag back to true in its onPause.
		PPApp.session.setPaused(false);			
		initViews();
		
	}	
	
	public void initViews()
    {
    	backButton = (Button)findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		nextButton = (Button)findViewById(R.id.btn_next);
		nextButton.setOnClickListener(clickListener);
		
		TextView tvIcon = (TextView)findViewById(R.id.tv_icon);
		tvIcon.setTypeface(PPApp.iconTypeface);
		tvIcon.setText("\uea1e");
		    	
    }
	
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		@SuppressLint("NewApi")
		public void onClick(View v) 
		{
			// Identity checks against the two stored buttons, so any other view passed in is
			// ignored.
			if(v == backButton)
			{			
				finish();
			}
			else if(v == nextButton)
			{
				Intent intent = new Intent(context, PPAddLintAlertStep2Activity.class);								
				startActivity(intent);
			}
		}
	};
		
	
}
