/*
 * Shows a searchable list of time zone IDs, each labelled with its current UTC offset, and returns
 * the chosen ID. initViews reads the optional starting zone from the intent, and showCurrentZone
 * writes that zone's label into the search box. Every text change goes through textWatcher, which
 * refills the shared zoneIds list and sets a new TimeZoneAdapter over it. Tapping a row records
 * selectedZone and rewrites the search box. Save returns result 2124 with a "TIMEZONE" extra, and
 * Cancel returns 321 with no data.
 */
package com.ixrovik.presencepro.views.rules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovik.presencepro.AppUtils;
import com.ixrovik.protectedpro.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class PPRuleTimeZoneActivity extends Activity {

	private TextView titleText = null;
	private ListView timeZoneList = null;
	private Button leftButton = null;
	private Button rightButton = null;
	private ImageView imageView = null;
	private EditText searchEdit = null;
	private View headerView = null;
	private RelativeLayout cancelLayout = null;
	
	/**
	 * Result code sent back on Cancel.
	 */
	private final int resultCode = 321;
	/**
	 * IDs that match the current search text. The adapter holds this same list, so each text
	 * change clears and refills it before a new adapter is set.
	 */
	private ArrayList<String> zoneIds = new ArrayList<String>();
	/**
	 * zone and calendar are overwritten by showCurrentZone, by the row click, and by
	 * TimeZoneAdapter.getView for each row drawn.
	 */
	private TimeZone zone = null;
	private Calendar calendar = null;
	/**
	 * Set only by a row tap; while it is null, Save falls back to the first listed ID.
	 */
	private String selectedZone = null;
	private BaseAdapter adapter;
	private String timezoneId = null;
	/**
	 * When true, the screen starts at the timezoneId extra and shows the change-timezone title;
	 * otherwise it starts at the device's default zone.
	 */
	private boolean isSettingTimezone = false; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rules_timezone);
		initViews();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	
		// Header height is given in dp and converted to pixels: 52 in landscape, 54 in portrait.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)headerView.getLayoutParams();
		
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			layoutParams.height = AppUtils.dpToPx(PPRuleTimeZoneActivity.this, 52);
		}else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			layoutParams.height = AppUtils.dpToPx(PPRuleTimeZoneActivity.this, 54);
		}
	}

	private void initViews() {
		
		// Both extras are read only when the intent carries extras at all; otherwise
		// isSettingTimezone stays false.
		if(getIntent().getExtras()!=null){
			isSettingTimezone = getIntent().getBooleanExtra("setting_timezone", false);
			timezoneId = getIntent().getStringExtra("timezoneId");
		}
		
		headerView = findViewById(R.id.rule_header);
		leftButton = (Button) headerView.findViewById(R.id.btn_rule_left1);
		rightButton = (Button) headerView.findViewById(R.id.btn_rule_right);
		titleText = (TextView) headerView.findViewById(R.id.tv_rule_title);
		searchEdit = (EditText)findViewById(R.id.TextView1);
		timeZoneList = (ListView)findViewById(R.id.lv_timezones);
		cancelLayout = (RelativeLayout)findViewById(R.id.layout_name_cancel);
		
		// The clear control empties the search box and hides Save.
		cancelLayout.setOnClickListener(clickListener);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setText(getString(R.string.button_cancel));
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText(getString(R.string.button_save));
		
		leftButton.setOnClickListener(clickListener);
		rightButton.setOnClickListener(clickListener);
		timeZoneList.setOnItemClickListener(itemClickListener);
		searchEdit.addTextChangedListener(textWatcher);
		
		if(isSettingTimezone){
			titleText.setText(getResources().getString(R.string.change_timezone));
		}else{
			titleText.setText(getResources().getString(R.string.rule_timezone));
		}		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)titleText.getLayoutParams();
		lp.addRule(RelativeLayout.RIGHT_OF, leftButton.getId());
		lp.addRule(RelativeLayout.LEFT_OF, rightButton.getId());
		titleText.setPadding(10, 0, 10, 0);
		titleText.setLayoutParams(lp);

		showCurrentZone();
		
	}
	
	private void showCurrentZone() {	
		
		if(this.isSettingTimezone){
			// TimeZone.getTimeZone returns GMT for an ID it does not recognise.
			zone = TimeZone.getTimeZone(timezoneId);
		}else{
			zone = TimeZone.getTimeZone(TimeZone.getDefault().getID());
		}

		calendar = GregorianCalendar.getInstance(zone);
		// Takes the offset at the current instant, so it includes any daylight saving now in
		// effect. For -12600000 ms, offset/3600000 is -3 and (offset/60000)%60 is -30; both are
		// made positive and the sign is prefixed, giving "-03:30".
		int offset = zone.getOffset(calendar.getTimeInMillis());
		String hours = String.format("%02d:%02d", Math.abs(offset / 3600000), Math.abs((offset / 60000) % 60));
		hours = (offset >= 0 ? "+" : "-") + hours;
		String shownTxt = zone.getID() + " - UTC " + hours;
		// Setting the text fires textWatcher, which fills the list with IDs matching the part
		// before the " - UTC" suffix.
		searchEdit.setText(shownTxt);
		searchEdit.setSelection(shownTxt.length());
	}
	
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Writing the row's label into the search box refilters the list by the text before
			// its " - UTC" suffix. Showing Save marks that a row was chosen, which Save returns.
			selectedZone = zoneIds.get(position);
			zone = TimeZone.getTimeZone(zoneIds.get(position).toString());
			calendar = GregorianCalendar.getInstance(zone);
			int offset = zone.getOffset(calendar.getTimeInMillis());
			String hours = String.format("%02d:%02d", Math.abs(offset / 3600000), Math.abs((offset / 60000) % 60));
			hours = (offset >= 0 ? "+" : "-") + hours;
			String shownTxt = zone.getID() + " - UTC " + hours;
			searchEdit.setText(shownTxt);
			searchEdit.setSelection(shownTxt.length());
			rightButton.setVisibility(View.VISIBLE);
		}
		
	};
	
	TextWatcher textWatcher = new TextWatcher() {
		
		// Number of characters removed by the latest edit, recorded before the change and read
		// after it.
		int count = 0;
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int changed) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int removedCount, int after) {
			count = removedCount;
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// An empty search text matches every ID, since every string contains the empty string.
			zoneIds.clear();
			String[] ids = TimeZone.getAvailableIDs();
			for (int i = 0; i < ids.length; i++) {
				String str = s.toString();
				if(!TextUtils.isEmpty(str) && str.contains(" - UTC")) {
					// Cuts at the last " - UTC" to strip the " - UTC ±hh:mm" suffix this screen adds
					// to the text.
					str = str.substring(0, str.lastIndexOf(" - UTC")).trim();
				}
				// Case-insensitive substring match on the ID.
				if(ids[i].toLowerCase().contains(str.toLowerCase()))
				zoneIds.add(ids[i]);
			}
			adapter = new TimeZoneAdapter(PPRuleTimeZoneActivity.this, zoneIds);
			timeZoneList.setAdapter((BaseAdapter)adapter);
			// A single-character deletion hides Save. Replacing the whole text, as a row tap does,
			// removes more characters than that and leaves Save as it is.
			if(count==1&&rightButton.getVisibility()==View.VISIBLE){
				rightButton.setVisibility(View.INVISIBLE);
			}
		}
	};
		
	/**
	 * Draws each ID in zoneIds with its current UTC offset and a background that depends on the
	 * row's place in the list.
	 */
	private class TimeZoneAdapter extends BaseAdapter {
	
		LayoutInflater inflater;
		ArrayList<String> zoneIds = null;
		
		public TimeZoneAdapter(Context applicationContext, ArrayList<String> zoneIds) {
			inflater = LayoutInflater.from(applicationContext);
			this.zoneIds = zoneIds;
		}

		@Override
		public int getCount() {
			return zoneIds.size();
		}

		@Override
		public Object getItem(int position) {
			return getZoneId(position);
		}
		
		public String getZoneId(int position) {
			return zoneIds.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so rows are told apart only by position.
			return 0;
		}
		
		@Override
		public int getViewTypeCount() {
			// Four view types: a lone row, the first row, the last row and the rows between them,
			// matching the backgrounds set in getView.
			return 4;
		}
		
	    @Override
	    public int getItemViewType(int position) {
	    	if(zoneIds.size() == 1){
	            return 0;
	    	}else if(position == 0){
	            return 1;
	        }else if(position == zoneIds.size() - 1){
	            return 2;
	        }else{
	            return 3;
	        }
	    }	
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			
			// Reuses a recycled row's holder when one is given, and inflates a new row only when
			// convertView is null.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.layout_simple_list, null);
				holder.label = (TextView) convertView.findViewById(R.id.tv_timezone);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
				
			// Uses the same label format as the search box, the ID followed by " - UTC ±hh:mm", so
			// the watcher's suffix cut applies to text taken from a row.
			zone = TimeZone.getTimeZone(zoneIds.get(position));
			calendar = GregorianCalendar.getInstance(zone);
			int offset = zone.getOffset(calendar.getTimeInMillis());
			String hours = String.format("%02d:%02d", Math.abs(offset / 3600000), Math.abs((offset / 60000) % 60));
			hours = (offset >= 0 ? "+" : "-") + hours;
			holder.label.setText(zone.getID() + " - UTC " + hours);	
			
			// A single row is fully rounded. Otherwise the first row is rounded on top, the last
			// on the bottom, and middle rows are square.
			if(zoneIds.size() == 1){
				holder.label.setBackgroundResource(R.drawable.bg_round_rect);
			}else if(position == 0){
				holder.label.setBackgroundResource(R.drawable.bg_round_top);
			}else if(position == zoneIds.size() - 1){
				holder.label.setBackgroundResource(R.drawable.bg_round_bottom);
			}else{
				holder.label.setBackgroundResource(R.drawable.bg_rect);
			}
			
			return convertView;
		}

		class ViewHolder{
			public TextView label = null;
		}
	}

	OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_rule_left1:
				PPRuleTimeZoneActivity.this.setResult(resultCode);
				finish();
				break;
			case R.id.btn_rule_right:
				// Save does nothing when no row was tapped and the filter matched no IDs.
				if(selectedZone == null && zoneIds.isEmpty()) {
					break;
				}
				Intent intent = new Intent();
				// Returns the tapped zone; before any tap, the first ID in the filtered list, and
				// nothing while that list is empty.
				intent.putExtra("TIMEZONE", selectedZone != null ? selectedZone : zoneIds.get(0).toString());
				// Result 2124 with the "TIMEZONE" extra is the only result that carries data.
				PPRuleTimeZoneActivity.this.setResult(2124, intent);
				finish();
				break;
			case R.id.layout_name_cancel:
				// Clearing refills the list with all IDs through the watcher; selectedZone keeps
				// any earlier tap.
				searchEdit.setText("");
				if(rightButton.getVisibility() == View.VISIBLE){
					rightButton.setVisibility(View.INVISIBLE);
				}
				break;
			}
		}
	};

	
}
