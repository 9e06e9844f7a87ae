/*
 * Keeps one process-wide list of activities, added in order, that can all be finished together.
 * getInstance creates the single instance lazily under a class lock. destroy drops the list and
 * the instance, so the next getInstance starts empty.
 */
package com.ixrovik.presencepro.util;

import android.app.Activity;

import java.util.ArrayList;

public class ActivityStack {
	
	private static ActivityStack instance = null;
	private ArrayList<Activity> activities = null;

	private ActivityStack() {
		
		activities = new ArrayList<Activity>();
	}
	
	public static ActivityStack getInstance() {
		synchronized (ActivityStack.class){
			
			if (instance == null) {
				
				instance = new ActivityStack();
			}
			
			return instance;
		}
	}
	
    public static void destroy() {
		
		if(instance != null) {
			
			instance.activities.clear();
			instance.activities = null;
			instance = null;
		}
	}

	 public void push(Activity activity) {
		 activities.add(activity);
	 }

	 public void add(Activity activity) {
		 push(activity);
	 }

	 public void finishAll() {

		 if (instance.activities != null) {

			 for (Activity activity : instance.activities) {

				 activity.finish();
			 }
			 instance.activities.clear();
		 }
	 }
}
