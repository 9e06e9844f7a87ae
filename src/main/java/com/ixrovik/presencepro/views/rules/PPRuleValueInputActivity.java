/*
 * An Android dialog activity that lets the user pick one integer for a rule phrase parameter with
 * a seek bar, then writes it back into the rule and returns the rule. onCreate reads the
 * serialized PPRulePhraseModel and the request code from the "RULE_BUNDLE" extra, and setupViews
 * picks the parameter to edit, its range and the starting position. The seek bar's 0..10000
 * progress maps linearly onto minValue..maxValue and is shown in minutesText. saveValue reads that
 * text back, puts it into the description and past-tense templates, and returns the model; Cancel
 * returns 1126 and Back returns 2122.
 */
package com.ixrovik.presencepro.views.rules;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixrovik.presencepro.AppUtils;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.common.StringUtils;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseParameterModel;

import java.util.List;

public class PPRuleValueInputActivity extends Activity {

    private View 		ruleHeader      	= null;
    private LinearLayout    backgroundLayout    = null;	// developer mode

    private SeekBar		seekBar				= null;
    private Button		cancelButton        = null;
    private Button		saveButton          = null;
    private TextView    minutesText         = null;
    private TextView    scheduleText 		= null;

    /**
     * These defaults hold only when the rule has no parameters; otherwise setupViews overwrites
     * both from the chosen parameter's range before setting any progress, so valueToProgress and
     * the listener use the real range.
     */
    private int minValue 		= 2;
    private int maxValue 		= 120;
    private int defaultValue 	= 0;

    private String iconId = null;
    private PPRulePhraseModel ruleInfo = null;
    /**
     * 1129 means the second parameter is edited; 1128 changes the result code that saveValue
     * returns.
     */
    private int requestCode = 0;

    private boolean meterMode = false;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.rules_timer_dialog);

        Intent intent = getIntent();
        // The caller must supply this bundle with a RULE_INFO model, because ruleInfo is
        // dereferenced without a null check in setupViews and saveValue.
        Bundle bundle = intent.getBundleExtra("RULE_BUNDLE");
        ruleInfo = (PPRulePhraseModel)bundle.getSerializable("RULE_INFO");
        requestCode = bundle.getInt("requestCode");
        iconId = bundle.getString("iconId");
        meterMode = bundle.getBoolean("METER");

        // Runs after setContentView so that findViewById can resolve the dialog's views.
        setupViews();
    }



    private void setupViews()
    {
        ruleHeader = findViewById(R.id.rule_header);

        cancelButton = ruleHeader.findViewById(R.id.btn_rule_left1);
        saveButton = ruleHeader.findViewById(R.id.btn_rule_right);
        minutesText = findViewById(R.id.minutes_text);
        scheduleText = findViewById(R.id.rule_schedule_text);

        List<PPRulePhraseParameterModel> parameters = ruleInfo.getParameters();
        // Buttons, listeners and the seek bar are set up only when the rule has at least one
        // parameter; with none, the dialog shows the layout's defaults.
        if (null != parameters && parameters.size() > 0) {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(getString(R.string.button_cancel));

            saveButton.setVisibility(View.VISIBLE);
            saveButton.setText(getString(R.string.button_save));

            cancelButton.setOnClickListener(clickListener);
            saveButton.setOnClickListener(clickListener);

            seekBar = findViewById(R.id.seekBar);
            seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
            // The bar always spans a fixed 0..10000 scale, whatever the parameter's range, so that
            // narrow ranges still move smoothly; the value is mapped back in onProgressChanged.
            seekBar.setMax(10000);
            seekBar.setSecondaryProgress(10000);

            // use the first parameter when it is the one edited or the second one has no range
            if(parameters.size() < 2 || parameters.get(1).getMinValue() == null
                    || (requestCode != 1129 && parameters.get(0).getCategory() == 1)){
            	// Integer.valueOf throws NumberFormatException if the range string is not numeric,
            	// so every parameter used here must carry numeric min and max strings.
            	minValue = Integer.valueOf(parameters.get(0).getMinValue());
            }else{
            	minValue = Integer.valueOf(parameters.get(1).getMinValue());
            }          
            if(parameters.size() < 2 || parameters.get(1).getMaxValue() == null
                    || (requestCode != 1129 && parameters.get(0).getCategory() == 1)){
            	maxValue = Integer.valueOf(parameters.get(0).getMaxValue());
            }else{
            	maxValue = Integer.valueOf(parameters.get(1).getMaxValue());
            }

            // With 1129 the rule must have at least two parameters, since get(1) is called without
            // a size check.
            if(requestCode == 1129) {
                PPRulePhraseParameterModel phraseParamModel = parameters.get(1);
                String desc = phraseParamModel.getDesc();

                desc = localizeDescription(desc);

                scheduleText.setText(desc);
                minutesText.setText(phraseParamModel.getValue());
                // setProgress fires onProgressChanged, which rewrites minutesText from the
                // progress. Example with range 2..120 and value 30: (28*10000)/118 = 2372, plus 1
                // gives 2373; mapping back gives 2373*118/10000 = 28, plus 2 gives 30.
                int progress = valueToProgress(Integer.valueOf(phraseParamModel.getValue()).intValue());
                seekBar.setProgress(progress);

            } else {
                PPRulePhraseParameterModel phraseParamModel = parameters.get(0);
                // A first parameter of category 1 is edited directly; otherwise the second is used
                // when it exists.
                if (phraseParamModel.getCategory() != 1 && parameters.size() > 1)
                    phraseParamModel = parameters.get(1);

                String desc = phraseParamModel.getDesc();

                desc = localizeDescription(desc);

                scheduleText.setText(desc);
                minutesText.setText(phraseParamModel.getValue());
                int progress = valueToProgress(Integer.valueOf(phraseParamModel.getValue()).intValue());
                seekBar.setProgress(progress);
            }
        }

        backgroundLayout = findViewById(R.id.ll_background);
        if (PPApp.session.isDeveloperMode()) {
            backgroundLayout.setBackgroundResource(R.color.developer_mode);
        }
    }



    /**
     * Matches known English prompts case-insensitively and swaps in the localized string resource;
     * any other text is returned unchanged, and desc must not be null.
     */
    private String localizeDescription(String desc)
    {
        if (desc.equalsIgnoreCase("How long in minutes?"))		return getString(R.string.rule_input_value_how_long_minutes);
        else if (desc.equalsIgnoreCase("How many minutes?"))	return getString(R.string.rule_input_value_how_many_minutes);
        else if (desc.equalsIgnoreCase("How many hours?"))	    return getString(R.string.rule_input_value_how_many_hours);
        
        else if (desc.equalsIgnoreCase("What temperature in degrees Celsius?"))	  	return getString(R.string.rule_input_value_temperature_c);
        else if (desc.equalsIgnoreCase("What temperature in degrees Fahrenheit?"))	return getString(R.string.rule_input_value_temperature_f);
        
        else if (desc.equalsIgnoreCase("What min temperature in Celsius?"))  {
        	return getString(R.string.rule_input_value_temperature_min_c);
        }
        else if (desc.equalsIgnoreCase("What max temperature in Celsius?"))	 {
        	return getString(R.string.rule_input_value_temperature_max_c);
        }
        else if (desc.equalsIgnoreCase("What min temperature in Fahrenheit?"))  {
        	return getString(R.string.rule_input_value_temperature_min_f);
        }
        else if (desc.equalsIgnoreCase("What max temperature in Fahrenheit?"))	 {
        	return getString(R.string.rule_input_value_temperature_max_f);
        }
        
        else if (desc.equalsIgnoreCase("Brightness level"))					    return getString(R.string.rule_input_brightness_level);
        else if (desc.equalsIgnoreCase("Does not send data for how many hours?"))   return getString(R.string.rule_input_gw_not_send_data);
        
        return desc;
    }



    private int valueToProgress(int v)
    {
        // All arithmetic is int, so the division truncates before floor is applied. The +1 offsets
        // the result: value minValue gives 1, and value maxValue gives 10001, which SeekBar clamps
        // to 10000. Equal minValue and maxValue divide by zero and throw ArithmeticException.
        return (int) Math.floor((v - minValue) * 10000 / (maxValue - minValue)) + 1;
    }



    /**
     * Adjusts the existing layout params of the header in place: 52dp tall in landscape and 54dp
     * in portrait; other orientations leave it unchanged.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams)ruleHeader.getLayoutParams();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)	layoutParams.height = AppUtils.dpToPx(this, 52.0);
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)    layoutParams.height = AppUtils.dpToPx(this, 54.0);
    }



    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
    {
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // The inverse of valueToProgress, using truncating int division. Example with range
            // 2..120: progress 5000 gives 5000*118/10000 = 59, plus 2 gives 61. Progress 0 gives
            // minValue, and 10000 gives maxValue.
            int value = (int) (Math.floor(progress * (maxValue - minValue) / 10000) + minValue);
            minutesText.setText(value + "");

            Logger.debug("PPRuleValueController", "m_tvValue = ", minutesText.getText().toString());
        }
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
    };



    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch(view.getId())
            {
                case R.id.btn_rule_left1:
                    // Cancel finishes with result 1126 and no data intent, so the caller keeps its
                    // rule unchanged.
                    setResult(1126);
                    finish();
                    break;

                case R.id.btn_rule_right:
                    saveValue();
                    break;
            }
        }
    };



    private void saveValue()
    {
        Intent intent = new Intent();
        // parseInt requires minutesText to hold an integer string; both writers of that view, the
        // listener and the parameter's value (already parsed by Integer.valueOf), supply one.
        intent.putExtra("duration", Integer.parseInt(minutesText.getText().toString()));
        intent.putExtra("requestCode", 1112);
        if (minutesText.getText().toString() == null)	//나중에 시간 체크 필요
            intent.putExtra("ValueSet", minValue);
        else
        {
            intent.putExtra("ValueSet", minutesText.getText().toString());
            Logger.debug("PPRuleValueInputActivity", "m_tvTime = ", minutesText.getText().toString());
        }

        List<PPRulePhraseParameterModel> parameters = ruleInfo.getParameters();

        if(null != parameters && parameters.size() > 0 ) {

            // The first parameter is the fallback when neither branch below picks another.
            PPRulePhraseParameterModel param = parameters.get(0);

            // Mirrors setupViews: 1129 edits the second parameter. Otherwise it edits the first
            // category 1 parameter, or, if none has category 1, the second parameter when one
            // exists and else the first.
            if (requestCode == 1129) {

                param = parameters.get(1);

            } else {

                // Takes the first parameter of category 1 anywhere in the list, not only at index
                // 0.
                for (PPRulePhraseParameterModel model : parameters) {

                    if (model.getCategory() == 1) {

                        param = model;
                        break;
                    }
                }

                if (param.getCategory() != 1 && parameters.size() > 1)
                    param = parameters.get(1);
            }



            String desc = ruleInfo.getDesc();
            String past = ruleInfo.getPast();

            String time = minutesText.getText().toString();

            // Only the first "____" placeholder is replaced. Example: "Wait ____ minutes" with 30
            // becomes "Wait 30 minutes"; ruleInfo's description must not be null.
            desc = desc.replaceFirst("____", time);

            // Updates the parameter object held in ruleInfo's own list, so the returned model
            // carries the new value.
            param.setValue(time);


            ruleInfo.setDesc(desc);


            // The past-tense template is optional and is updated only when it is present.
            if (!StringUtils.isEmpty(past)) {

                past = past.replaceFirst("____", time);
                ruleInfo.setPast(past);
            }
        }


        Logger.debug("PPRuleValueInputActivity", "After m_RulePropertiesModel.getDesc() = " + ruleInfo.getDesc());
        Logger.debug("PPRuleValueInputActivity", "After m_RulePropertiesModel.getPast() = " + ruleInfo.getPast());

        // The whole edited model goes back to the caller; request code 1128 is answered with
        // result 1112, and every other request code with 1111.
        intent.putExtra("RULE_INFO", ruleInfo);
        if(requestCode == 1128)
            setResult(1112, intent);
        else
            setResult(1111, intent);

        finish();
    }

    @Override
    public void onBackPressed() {
        // Back uses its own result code, 2122, distinct from Cancel's 1126, and sends no data.
        setResult(2122);
        finish();
    }
}
