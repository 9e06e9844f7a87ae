/*
 * Fourth wizard step: a title-less screen pushed onto the shared ActivityStack on creation. Its
 * Back button finishes only this screen, leaving step three open beneath it. Its Next button
 * starts step five without closing this one.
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

import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.protectedpro.R;

public class PPAddLintAlertStep4Activity extends Activity
{
	private Button backButton = null;
	private Button nextButton = null;	
	private Context context = null;
	private final ActivityStack activityStack = ActivityStack.getInstance();	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Placed ahead of setContentView, since requesting a feature after content is added
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_lint_alert_step4);
		this.context = this;
		activityStack.push(this);		
	
		initViews();
		
	}	
	
	public void initViews()
    {
    	backButton = (Button)findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		nextButton = (Button)findViewById(R.id.btn_next);
		nextButton.setOnClickListener(clickListener);
		    	
    }
	
	/**
	 * Assigned at construction, before onCreate, so initViews never attaches a null listener.
	 */
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		@SuppressLint("NewApi")
		public void onClick(View v) 
		{
			if(v == backButton)
			{			
				finish();
			}
			else if(v == nextButton)
			{
				Intent intent = new Intent(context, PPAddLintAlertStep5Activity.class);								
				startActivity(intent);
			}
		}
	};
		
	
}
