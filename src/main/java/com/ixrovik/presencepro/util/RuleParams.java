/*
 * Looks up rule parameter values. hasParameters tests for a non-empty list. getFirstValue returns
 * the value of the first parameter with category 5, and findPhraseName maps a value id to its
 * display name within the category 5 phrase parameters. A null list or no match gives an empty
 * string rather than null.
 */
package com.ixrovik.presencepro.util;

import com.ixrovik.virtuoso.models.rules.PPRuleParameterModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseParameterModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseValuesModel;

import java.util.List;

/**
 * assists with locating parameter values out of lists
 * of input and/or output data for rules.
 */
public class RuleParams {
	
	public static boolean hasParameters(List<PPRuleParameterModel> parameters) {
		return parameters != null && parameters.size() != 0;
	}
	
	public static String getFirstValue(List<PPRuleParameterModel> parameters) {
		
		if (parameters == null) {
			return "";
		}
		
		for (PPRuleParameterModel param : parameters) {
			if (param.getCategory() == 5) {
				return param.getValue();
			}
		}
		
		return "";
	}
	
	public static String findPhraseName(List<PPRulePhraseParameterModel> parameters, String value) {
		
		if (parameters == null) {
			return "";
		}
		
		for (PPRulePhraseParameterModel param : parameters) {
			if (param.getCategory() == 5) {
				List<PPRulePhraseValuesModel> values = param.getValues();
				
				if (values != null && values.size() > 0) {

					for (PPRulePhraseValuesModel phraseValue : values) {
						// The first matching id wins, searching all category 5 parameters in list
						// order.
						if (phraseValue.getId().equals(value)) {
							return phraseValue.getName();
						}
					}
				}
			}
		}
		
		return "";
	}
}
