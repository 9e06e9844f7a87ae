/*
 * Shows a list of third-party applications fetched from the country manager and opens a web view
 * for the one tapped. Each resume registers messageHandler and requests the supported apps, and
 * onPause unregisters it. A success with code 280 rebuilds the adapter from the manager's list.
 * Rows come from an inner adapter that reuses row views through a holder and loads each icon from
 * the server URL.
 */
package com.ixrovik.presencepro.views.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.widget.image.ImageLoader;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.CountryManager;
import com.ixrovik.virtuoso.models.PPThirdpartyApplicationsModel;

import java.util.ArrayList;

public class PPGreenButtonListActivity extends Activity implements ResponseListener {

	private final static String TAG = "PPGreenButtonListActivity";

	private ListView listView = null;
	private AppListAdapter adapter = null;
	/**
	 * Starts empty and is replaced by the manager's list on each successful fetch.
	 */
	private ArrayList<PPThirdpartyApplicationsModel> apps = null;
	private final ActivityStack activityStack = ActivityStack.getInstance();
	private final CountryManager thirdPartyManager = CountryManager.getInstance();

	private final ResponseHandler messageHandler = new ResponseHandler(this);

	private Button backButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.green_button_list);

		initViews();

		activityStack.push(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		thirdPartyManager.registerHandler(messageHandler, TAG);
		thirdPartyManager.requestSupportedApps(TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		thirdPartyManager.unregisterHandler(TAG);

	}

	private void initViews() {
		this.listView = (ListView)this.findViewById(R.id.lv_greenbutton_utility);
		this.listView.setOnItemClickListener(itemClickListener);
		this.backButton = (Button)this.findViewById(R.id.btnback);
		this.backButton.setOnClickListener(this.backClickListener);

		this.apps = new ArrayList<PPThirdpartyApplicationsModel>();

	}

	/**
	 * Reads the tapped item back from the adapter and passes its name and id as the title and id
	 * extras to the web view.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> a, View arg1, int index, long id) {

			try {
				PPThirdpartyApplicationsModel appItem =  (PPThirdpartyApplicationsModel)a.getItemAtPosition(index);
				Intent intent = new Intent(PPGreenButtonListActivity.this, PPThirdpartyApplicationsWebViewActivity.class);

				Bundle extras = new Bundle();
				extras.putString("title", appItem.sName);
				extras.putString("id", appItem.sId);

				intent.putExtras(extras);

				startActivity(intent);

			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

		}
	};

	View.OnClickListener backClickListener = new View.OnClickListener(){

		// Finishes only when the clicked view is the back button.
		@SuppressLint("NewApi") @Override
		public void onClick(View arg0) {
			if(arg0 == backButton){
				finish();
			}

		}

	};
	
	@Override
	public void onSuccess(int requestCode, int arg1, int arg2, Object obj, String req_id) {
		// Any success response dismisses a showing loading indicator, whatever its code.
		if(LoadingIndicator.isShowing()){
			LoadingIndicator.dismiss();
		}
		switch (requestCode) {

		case 280:
			// A new adapter is built on each success, so the list shows exactly the latest fetch.
			apps = thirdPartyManager.getSupportedApps();
			adapter = new AppListAdapter(this, apps);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			Logger.debug(TAG, "REQ_PUT_UPDATE_DEVICE SUCCESS");
			break;
		}

	}

	@Override
	public void onFailure(int requestCode, int arg1, int arg2, Object obj, String req_id) {

		// The message is obtained and recycled without being sent; only the log line depends on
		// the code.
		Message msg = this.messageHandler.obtainMessage(requestCode, arg1, arg2, obj);

		switch (requestCode) {

		case 280:
			Logger.error(TAG, "REQ_GET_SUPPORTED_THIRD_PARTY_APPS FAILURE");
			break;
		}
		msg.recycle();

	}

	/**
	 * Keeps its own reference to the list it was built with.
	 */
	private class AppListAdapter extends BaseAdapter{
		private Context context = null;
		private LayoutInflater inflater  = null;
		public ImageLoader imageLoader;
		private ArrayList<PPThirdpartyApplicationsModel> apps = null;

		public AppListAdapter(final Context c, ArrayList<PPThirdpartyApplicationsModel> apps) {
			this.context = c;
			this.apps = apps;

			this.inflater = LayoutInflater.from(this.context);
			imageLoader=new ImageLoader(this.context);

		}

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return this.apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids; every position returns 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates and caches the child views only for a fresh row; a recycled row reuses the
			// holder stored in its tag.
			if(convertView == null){
				convertView = this.inflater.inflate(R.layout.green_button_list_row, null);
				holder = new ViewHolder();
				holder.titleView = (TextView)convertView.findViewById(R.id.tv_title);
				holder.signInView = (TextView)convertView.findViewById(R.id.tv_sign_in);
				holder.iconView = (ImageView)convertView.findViewById(R.id.iv_london_hydro_thumb);
				convertView.setTag(holder);
				
			}else{
				holder = (ViewHolder)convertView.getTag();
			}

			PPThirdpartyApplicationsModel app = this.apps.get(position);
			holder.titleView.setText(app.sName);
			holder.signInView.setText(getString(R.string.sign_into_green_button));
			
			// Concatenation with the server URL never yields null, so every row hands its icon to
			// the image loader.
			holder.iconUrl = (PPApp.getServerUrl()) + app.sIcon;

			if(holder.iconUrl != null){
				imageLoader.displayImage(holder.iconUrl, holder.iconView);
			}


			return convertView;
		}

		private class ViewHolder {
			private TextView titleView = null;
			private TextView signInView = null;
			private ImageView iconView = null;
			private String iconUrl = null;
		}

	}
}
