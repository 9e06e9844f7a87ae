/*
 * Maps a rule category number to a localized phrase from the app resources. Device categories add
 * the rule name in quotes, and an unknown category gives null.
 */
package com.ixrovik.presencepro.util;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.protectedpro.R;

/**
 * Convenience for accessing the descriptive text for
 * rule-related data.
 */
public class RuleDescriptions {

	public static String describeRule(int category, String ruleName) {
		
		if(category == 11) {
			// Reads through the static application context, so that context must be set before any
			// call.
			return PPApp.appContext.getResources().getString(R.string.rule_str_time_is);
		}
		else if(category == 12) {
			return PPApp.appContext.getResources().getString(R.string.rule_str_i);
		}
		else if(category == 21) {
			return PPApp.appContext.getResources().getString(R.string.rule_str_time_between);
		}
		else if(category == 13 
				|| category == 14) {
			// For example, category 13 with the name Lamp gives the my-phrase followed by 'Lamp'
			// in single quotes. A null name gives the unnamed-device phrase instead.
			return ruleName == null 
					? PPApp.appContext.getResources().getString(R.string.rule_str_my_unnamed_device)
					: PPApp.appContext.getResources().getString(R.string.rule_str_my) + " '" + ruleName + "'";
		}
		else if(category == 33
				|| category == 34) {
			return PPApp.appContext.getResources().getString(R.string.rule_str_make_my) + " '" + ruleName + "'";
		}
		else if(category == 23) {
			return ruleName == null 
					? PPApp.appContext.getResources().getString(R.string.rule_str_my_unnamed_device)
					: PPApp.appContext.getResources().getString(R.string.rule_str_my) + " '" + ruleName + "'";
		}
		else if(category == 31) {
			return PPApp.appContext.getResources().getString(R.string.rule_str_notify_by_phone);
		}
		else if(category == 32) {
			return PPApp.appContext.getResources().getString(R.string.rule_str_notify_by_email);
		}
		else if(category == 22) {
			return PPApp.appContext.getResources().getString(R.string.rule_str_i);
		}

		return null;
	}
}
