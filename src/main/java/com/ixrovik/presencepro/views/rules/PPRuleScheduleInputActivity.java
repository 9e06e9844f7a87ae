/*
 * Lets the user pick a clock time on hour, minute and am/pm wheels. For two of the three request
 * codes the user also picks a set of weekdays. The choice is written into the rule phrase model
 * passed in the launching intent's bundle, and the model is returned. onCreate reads the bundle,
 * and initViews sets up the wheels, the header buttons and, when needed, the day buttons. The day
 * listener keeps dayNames, dayNumbers and dayBits in step with the selected days, and saveResult
 * reads those fields along with the wheel positions. Request code 2123 sets a single time with
 * days, 2124 the start of a range with days, and 2125 the end of a range without days; saving
 * returns 2121 with the model, while cancel and back return 2122.
 */
package com.ixrovik.presencepro.views.rules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovik.presencepro.AppUtils;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.ScheduleFormatter;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseParameterModel;
import com.wheel.widget.WheelView;
import com.wheel.widget.adapters.ArrayWheelAdapter;
import com.wheel.widget.adapters.NumericWheelAdapter;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PPRuleScheduleInputActivity extends Activity {
	
	private Context context = null;
	private int requestCode;
	private WheelView hourWheel = null;
	private WheelView minuteWheel = null;
	private WheelView ampmWheel = null;
	private View headerView = null;
	
	private TextView titleText = null;
	private TextView scheduleText = null;

	private Button leftButton = null;
	private Button rightButton = null;
	private Calendar calendar = null;
	private PPRulePhraseModel ruleModel = null;
	private TextView repeatText = null;
	/**
	 * Maps day index 0 (the Sunday button) through 6 (Saturday) to that button's text. It holds
	 * only selected days and is read in index order to build the three day strings.
	 */
	private SparseArray<String> selectedDays;

	/**
	 * Comma-separated 1-based day numbers with Sunday as 1, or "*" when all seven days are
	 * selected. It stays null until a day button is tapped.
	 */
	private String dayNumbers = null;
	private String dayNames = null;
	/**
	 * Seven characters with Saturday leftmost and Sunday rightmost, so Monday to Friday reads
	 * "0111110", which parses in base 2 to 62.
	 */
	private String dayBits = null;
	private String orientation = null;
	
	private Button sunButton, monButton, tueButton, wedButton, thuButton, friButton, satButton;
	
	/**
	 * Stored as each day button's tag, so the shared click listener knows which day it is and
	 * whether it is on.
	 */
	private class DayTag
	{
		boolean selected;
		int dayIndex;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The caller must supply a "RULE_BUNDLE" extra holding "requestCode" and the "RULE_INFO"
		// model, since both are read unconditionally here.
		Bundle bundle = getIntent().getBundleExtra("RULE_BUNDLE");
		requestCode = bundle.getInt("requestCode");
				
		context = PPRuleScheduleInputActivity.this;
		
		ruleModel = (PPRulePhraseModel) bundle.getSerializable("RULE_INFO");
		// The layout must be set before initViews looks up its views.
		setContentView(R.layout.rules_schedule_dialog);

		initViews();
	}
	
	private void initViews() {

		selectedDays = new SparseArray<String>();
		
		hourWheel = (WheelView) findViewById(R.id.hour);
		minuteWheel = (WheelView) findViewById(R.id.mins);
		ampmWheel = (WheelView) findViewById(R.id.ampm);
		
		headerView = findViewById(R.id.rule_header);
		leftButton = (Button) headerView.findViewById(R.id.btn_rule_left1);
		rightButton = (Button) headerView.findViewById(R.id.btn_rule_right);
		titleText = (TextView) headerView.findViewById(R.id.tv_rule_title);
		scheduleText = (TextView) findViewById(R.id.rule_schedule_text);
		
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setText(getString(R.string.button_cancel));
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText(getString(R.string.button_save));
		repeatText = (TextView) findViewById(R.id.repeat_text);

		// Hour item i shows hour i+1, so items 0..11 show 1..12, and saveResult adds the 1 back.
		NumericWheelAdapter hour = new NumericWheelAdapter(context, 1, 12, "%02d");
		hour.setItemResource(R.layout.text_view);
		hour.setItemTextResource(R.id.text);
		hourWheel.setViewAdapter(hour);

		NumericWheelAdapter mins = new NumericWheelAdapter(context, 0, 59, "%02d", 5);
		mins.setItemResource(R.layout.text_view);
		mins.setItemTextResource(R.id.text);
		minuteWheel.setViewAdapter(mins);

		ArrayWheelAdapter ampm = new ArrayWheelAdapter(PPRuleScheduleInputActivity.this, new String[]{"am", "pm"});
		ampm.setItemResource(R.layout.text_view);
		ampm.setItemTextResource(R.id.text);
		ampmWheel.setViewAdapter(ampm);

		// The wheels start at the current local time.
		calendar = Calendar.getInstance(Locale.getDefault());

		// Calendar.HOUR runs 0..11, with 0 meaning 12. So 0 maps to item 11 (hour 12), and any
		// other h maps to item h-1: at 3:xx, HOUR is 3 and the item is 2, shown as 03.
		int hours = calendar.get(Calendar.HOUR);
		if (hours == 0) {
			hours = calendar.get(Calendar.HOUR) + 11;
		} else if (hours > 0) {
			hours = calendar.get(Calendar.HOUR) - 1;
		}
		hourWheel.setCurrentItem(hours);
		minuteWheel.setCurrentItem(calendar.get(Calendar.MINUTE));
		// AM_PM is 0 for am and 1 for pm, which matches the order of the am/pm wheel's items.
		ampmWheel.setCurrentItem(calendar.get(Calendar.AM_PM));
		
		leftButton.setOnClickListener(actionClickListener);
		rightButton.setOnClickListener(actionClickListener);
		
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)titleText.getLayoutParams();
		lp.addRule(RelativeLayout.RIGHT_OF, leftButton.getId());
		lp.addRule(RelativeLayout.LEFT_OF, rightButton.getId());
		titleText.setSingleLine();
		titleText.setGravity(Gravity.CENTER);
		titleText.setEllipsize(TextUtils.TruncateAt.END);
		titleText.setPadding(5, 0, 5, 0);
		
		// Defaults before any day is tapped: no numbers, a prompt in place of names, and no bits
		// set.
		dayNumbers = null;
		dayNames = getString(R.string.rule_schedule_day_select_a_day);
		dayBits = "0000000";

		// 2123 is a single time with days, and 2124 the start of a range with days. Any other code
		// is treated as the range end, which hides the day row and the repeat text.
		if(requestCode == 2123){
			titleText.setText(getString(R.string.rule_header_time_is));
			initDayButtons();	
		}else{

			titleText.setText(getString(R.string.rule_header_time_between));
			
			if(requestCode == 2124){
				initDayButtons();	
				scheduleText.setText(getResources().getString(R.string.rule_schedule_start_text));
			}else{
				scheduleText.setText(getResources().getString(R.string.rule_schedule_end_text));
				findViewById(R.id.days_layout).setVisibility(View.GONE);
				// The end picker starts its minute wheel five items past the current minute.
				minuteWheel.setCurrentItem(calendar.get(Calendar.MINUTE)+5);
				repeatText.setVisibility(View.GONE);
			}
		}
		
		// Sets the schedule text's top margin in pixels, 20 in portrait and 2 otherwise;
		// onConfigurationChanged applies the same values on rotation.
		int orientation = getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_PORTRAIT){
			((LinearLayout.LayoutParams)scheduleText.getLayoutParams()).setMargins(0, 20, 0, 0);
		}else{
			((LinearLayout.LayoutParams)scheduleText.getLayoutParams()).setMargins(0, 2, 0, 0);
		}
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Runs for configuration changes this activity handles itself. Header height is given in
		// dp and converted to pixels: 52 in landscape, 54 in portrait.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)headerView.getLayoutParams();
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			layoutParams.height = AppUtils.dpToPx(PPRuleScheduleInputActivity.this, 52);
			((LinearLayout.LayoutParams)scheduleText.getLayoutParams()).setMargins(0, 2, 0, 0);
			orientation = "landscape";
		}else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			layoutParams.height = AppUtils.dpToPx(PPRuleScheduleInputActivity.this, 54);
			((LinearLayout.LayoutParams)scheduleText.getLayoutParams()).setMargins(0, 20, 0, 0);
			orientation = "portrait";
		}
	}

	@Override
	public void onBackPressed() {
		// Back counts as cancel and returns result 2122 with no data, the same as the Cancel
		// button.
		PPRuleScheduleInputActivity.this.setResult(2122);
		finish();
	}
	
	
	/**
	 * Wires all seven day buttons to one listener and tags each with its index, Sunday 0 through
	 * Saturday 6, all starting unselected.
	 */
	private void initDayButtons()
	{
		sunButton = (Button) findViewById(R.id.sun);
		monButton = (Button) findViewById(R.id.mon);
		tueButton = (Button) findViewById(R.id.tue);
		wedButton = (Button) findViewById(R.id.wed);
		thuButton = (Button) findViewById(R.id.thu);
		friButton = (Button) findViewById(R.id.fri);
		satButton = (Button) findViewById(R.id.sat);
		
		sunButton.setOnClickListener(dayClickListener);
		setupDayButton(sunButton, 0);
		monButton.setOnClickListener(dayClickListener);
		setupDayButton(monButton, 1);
		tueButton.setOnClickListener(dayClickListener);
		setupDayButton(tueButton, 2);
		wedButton.setOnClickListener(dayClickListener);
		setupDayButton(wedButton, 3);
		thuButton.setOnClickListener(dayClickListener);
		setupDayButton(thuButton, 4);
		friButton.setOnClickListener(dayClickListener);
		setupDayButton(friButton, 5);
		satButton.setOnClickListener(dayClickListener);
		setupDayButton(satButton, 6);
		
	}
	
	private void setupDayButton(Button button, int dayIndex)
	{
		DayTag tag = new DayTag();
		tag.selected = false;
		tag.dayIndex = dayIndex;
		button.setTag(tag);
	}
	
	OnClickListener dayClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Toggles this day. A selected day gets the red-cross background and leaves
			// selectedDays, while an unselected one gets the button style and is stored with the
			// button's text.
			Button b = (Button) v;
			DayTag tag = (DayTag) b.getTag();
			if(tag.selected)
			{
				b.setBackgroundResource(R.drawable.icon_red_cross);
				tag.selected = false;
				b.setTag(tag);
				selectedDays.remove(tag.dayIndex);
			}
			else
			{
				b.setBackgroundResource(R.drawable.shape_btn_style);
				tag.selected = true;
				b.setTag(tag);
				selectedDays.put(tag.dayIndex, b.getText().toString());
			}
			
			// create day string and repeat text
			dayNames = "";
			// The three day strings are rebuilt from scratch on each tap by walking days 0..6.
			dayNumbers = "";
			dayBits = "";
			int bitCount = 0;
			for (int i = 0; i < 7; i++) 
			{
				if(selectedDays.get(i) != null)
				{					
					// Keeps the first letter of the button label and lowercases the rest.
					String temp = selectedDays.get(i).substring(0, 1) + selectedDays.get(i).substring(1).toLowerCase(); //converting SUN to Sun, etc.
					dayNames += temp + ", ";
					dayNumbers += (i + 1) + ",";
					// Each day's bit is prepended, so day 0 ends up rightmost. With only Sunday
					// and Monday set, the loop yields "0000011" and dayNumbers "1,2,".
					dayBits = "1" + dayBits;
					bitCount ++;
				}
				else
				{
					dayBits = "0" + dayBits;
				}
			}
			// Trims the trailing ", " and "," left by the loop; with no day selected the strings
			// stay empty.
			if (bitCount != 0) 
			{
				 
				dayNames = dayNames.substring(0, dayNames.length() - 2);
				dayNumbers = dayNumbers.substring(0, dayNumbers.length() - 1);
				
			}
			// Monday to Friday and all seven days get their own repeat labels, but only the
			// all-days case also turns dayNumbers into "*". An empty selection shows the prompt
			// again.
			if (dayBits.equals("0111110")) 
			{
				dayNames = getString(R.string.rule_schedule_workday_repeats);
				String repeatStr = String.format(getString(R.string.rule_day_repeat), dayNames);
			    repeatText.setText(repeatStr);
				
			}
			else if (dayBits.equals("1111111")) 
			{
				dayNumbers = "*";
				dayNames = getString(R.string.rule_schedule_everyday_repeats);
				String repeatStr = String.format(getString(R.string.rule_day_repeat), dayNames);
				repeatText.setText(repeatStr);
				
			}
			else if (dayBits.equals("0000000"))
			{
				repeatText.setText(getString(R.string.rule_schedule_day_select_a_day));
				
			}
			else 
			{
				String repeatStr = String.format(getString(R.string.rule_day_repeat), dayNames);
				repeatText.setText(repeatStr);				
			}
		}
	};
	
	
	/**
	 * Cancel returns 2122 and closes. Save goes through saveResult, which can keep the screen
	 * open.
	 */
	OnClickListener actionClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_rule_left1:
				PPRuleScheduleInputActivity.this.setResult(2122);
				finish();
				break;
			case R.id.btn_rule_right:
				saveResult();
				break;
			}
		}
	};

	private void saveResult() {
		// Two-digit formatter used for the displayed time.
		final DecimalFormat decimalFormat = new DecimalFormat("00");
		// The hour wheel holds 1..12, item i being hour i+1.
		int hour = hourWheel.getCurrentItem() + 1;

		String hourStr = "";
		String minuteStr = "0";
		String dayStr = "";
		String ampm = "";

		// hourStr is the 24-hour value written into the rule. An am 12 becomes 0 and other am
		// hours stay; a pm 12 stays and other pm hours add 12, so 3 pm gives 15 and 12 am gives 0.
		if (ampmWheel.getCurrentItem() == 0) {
			ampm = PPApp.appContext.getString(R.string.am);
			if(hour == 12){
				hourStr = String.valueOf("0");					
			}else{
				if(hour == 0){
					hourStr = String.valueOf(1);	
					hour = 1;
				}else {
					hourStr = String.valueOf(hour);
				}
			}
		} else {
			ampm = PPApp.appContext.getString(R.string.pm);
			if (hour != 0) {
				if (hour == 12) {
					hourStr = String.valueOf(hour);
				} else {
					hourStr = String.valueOf(hour + 12);
				}
			} else {
				hourStr = String.valueOf(1);
				hour = 1;
			}
		}

		// The minute value is taken straight from the minute wheel's item index.
		minuteStr = String.valueOf(minuteWheel.getCurrentItem());

		// dayNumbers is set only by day taps; both day-using cases below refuse an all-zero
		// dayBits before using it.
		dayStr = dayNumbers;

		Intent intent = new Intent();
		
		// The display time keeps the 12-hour value, two digits each, except that 12 am is shown as
		// "00". Hour 3, minute item 5 and pm give "03:05", with the pm label added by the schedule
		// string.
		String time = String.format("%s:%s",
				 ampm.equals(PPApp.appContext.getString(R.string.am))&& hour==12?"00":decimalFormat.format(hour), 
				decimalFormat.format(Long.valueOf(minuteWheel.getCurrentItem())));
		
		// The description is built from the time, the am/pm label and the day names.
		String scheduleStr = getString(R.string.schedule_str, time, ampm, dayNames);

		List<PPRulePhraseParameterModel> rulePhraseParameterModelList = ruleModel.getParameters();
		switch(requestCode){
		
			// Single time: at least one day is required, and without one a toast shows and the
			// screen stays open. Only the first parameter is set, to the value
			// ScheduleFormatter.buildCron makes from hour, minute and day numbers.
			case 2123:
				
				//check if all days deselected
				if (dayBits.equals("0000000"))
				{
					Toast.makeText(context, getString(R.string.rule_schedule_toast), Toast.LENGTH_LONG).show();
					return;
				}
				
				ruleModel.setDesc(scheduleStr);
				ruleModel.setPast(scheduleStr);

				if(rulePhraseParameterModelList != null 
						&& rulePhraseParameterModelList.size() > 0){
					rulePhraseParameterModelList.get(0).setValue(
							ScheduleFormatter.buildCron(
								new String[]{hourStr, minuteStr, dayStr}));
				}
				intent.putExtra("RULE_INFO", ruleModel);
				setResult(2121, intent);
				PPRuleScheduleInputActivity.this.finish();
			break;
			
		case 2124:

			if (dayBits.equals("0000000"))
			{
				Toast.makeText(context, getString(R.string.rule_schedule_toast), Toast.LENGTH_LONG).show();
				return;
			}

			// Holds seconds, minutes and hours in that order for ScheduleFormatter.toSeconds. The
			// seconds come from the calendar read when the screen was set up.
			long[] startData = new long[3];
			startData[0] = calendar.get(Calendar.SECOND);
			startData[1] = Integer.valueOf(minuteStr);
			startData[2] = Integer.valueOf(hourStr);
				
			ruleModel.setDesc(scheduleStr);
			ruleModel.setPast(scheduleStr);

			// Only parameters named "time_start" are written, as the toSeconds value, a colon and
			// the day mask in decimal. Monday to Friday gives mask 62, and all days give 127.
			for (PPRulePhraseParameterModel ppRulePhraseParameterModel : rulePhraseParameterModelList) {
				if(ppRulePhraseParameterModel.getName().equals("time_start")){
					ppRulePhraseParameterModel.setValue(
							ScheduleFormatter.toSeconds(startData)+":"+String.valueOf(Integer.parseInt(dayBits, 2)));
				}
			} 		
			
			intent.putExtra("RULE_INFO", ruleModel);
			setResult(2121, intent);
			PPRuleScheduleInputActivity.this.finish();
			
			break;
			
		// Range end: there is no day check, and the model's current description is extended rather
		// than replaced.
		case 2125:

			long[] endData = new long[3];
			endData[0] = calendar.get(Calendar.SECOND);
			endData[1] = Integer.valueOf(minuteStr);
			endData[2] = Integer.valueOf(hourStr);
			
			// The between string uses only the time and am/pm, and is joined to the existing
			// description with the "and" label.
			String scheduleTimeStr = getString(R.string.schedule_between_str, time, ampm);
			String desc = ruleModel.getDesc() + " " + PPApp.appContext.getString(R.string.time_and) + " " +scheduleTimeStr;
			ruleModel.setDesc(desc);
			ruleModel.setPast(desc);

			// Only "time_end" parameters are written, with the toSeconds value and no day mask.
			for (PPRulePhraseParameterModel ppRulePhraseParameterModel : rulePhraseParameterModelList) {
				if(ppRulePhraseParameterModel.getName().equals("time_end")){
					ppRulePhraseParameterModel.setValue(ScheduleFormatter.toSeconds(endData));
				}
			} 	
			
			intent.putExtra("RULE_INFO", ruleModel);
			setResult(2121, intent);
			PPRuleScheduleInputActivity.this.finish();
			
			break;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
