/*
 * Offers two ways to buy hardware for adding a device: the sensor device named in the launching
 * intent and the gateway. initViews reads the store URLs, device type and device name from the
 * extras, takes icon-font glyphs from DeviceManager for that type and for the gateway type, and
 * fills in the labels. Tapping either row opens PPMarketWebViewActivity with that row's store URL
 * in its URL extra, and the back button closes the screen.
 */
package com.ixrovik.presencepro.views.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.manager.DeviceManager;

public class PPPurchaseActivity extends Activity{
	
	private Button backButton = null;
	private TextView sensorIcon = null;
	private TextView gatewayIcon = null;
	private TextView sensorDeviceName = null;
	private TextView gatewayName = null;
	private TextView deviceNameView = null;
	private RelativeLayout sensorLayout = null;
	private RelativeLayout gatewayLayout = null;
	
	private String sensorStoreUrl = null;
	private String gatewayStoreUrl = null;
	private String sensorIconUrl = null;
	private String gatewayIconUrl = null;
	/**
	 * Stays 0 when the deviceType extra is absent, and 0 is then the type passed to
	 * getIconForType.
	 */
	private int deviceType = 0;
	private String deviceName = null;
	private Context context = null;
	
	private final DeviceManager deviceManager = DeviceManager.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_purchase);
		
		context = this;
		
		initViews();
	}
	
	private void initViews(){
		backButton = (Button) findViewById(R.id.btn_back);		
		backButton.setOnClickListener(clickListener);

		sensorLayout = (RelativeLayout) findViewById(R.id.layout_purchase_sensor);
		gatewayLayout = (RelativeLayout) findViewById(R.id.layout_purchase_gateway);
		
		sensorIcon = (TextView) findViewById(R.id.tv_sensor_icon);
		gatewayIcon = (TextView) findViewById(R.id.tv_gateway_icon);
		// Both icon views use the app's icon typeface, so their text is a glyph from
		// getIconForType rather than a readable label.
		sensorIcon.setTypeface(PPApp.iconTypeface);
		gatewayIcon.setTypeface(PPApp.iconTypeface);

		// 10031: gateway device type
		gatewayIcon.setText(deviceManager.getIconForType(10031));

		sensorDeviceName = (TextView) findViewById(R.id.tv_sensor_device);
		gatewayName = (TextView) findViewById(R.id.tv_gateway);
		deviceNameView = (TextView) findViewById(R.id.tv_device_name);
		
		sensorLayout.setOnClickListener(clickListener);
		gatewayLayout.setOnClickListener(clickListener);
		
		// Extras are read only when some are present; otherwise both store URLs and deviceName
		// stay null and the sensor icon keeps its layout text.
		if( getIntent().getExtras() != null) {
			sensorStoreUrl = getIntent().getStringExtra("StoreURL");
			gatewayStoreUrl = getIntent().getStringExtra("GwStoreURL");
			sensorIconUrl = getIntent().getStringExtra("iconSensorUrl");
			gatewayIconUrl = getIntent().getStringExtra("iconGwUrl");
			deviceType = getIntent().getIntExtra("deviceType", 0);
			deviceName = getIntent().getStringExtra("deviceName");

			sensorIcon.setText(deviceManager.getIconForType(deviceType));
		}
		sensorDeviceName.setText(deviceName);
		gatewayName.setText(context.getString(R.string.device_name_presence_gateway));
		// String concatenation writes a null deviceName as the word null between the two string
		// resources.
		deviceNameView.setText(getString(R.string.to_add_device) + " " + deviceName + " " +  getString(R.string.to_your_account));
	}
	
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id == R.id.btn_back) {
				finish();

			}else if(id == R.id.layout_purchase_sensor) {

				Intent intent = new Intent(PPPurchaseActivity.this, PPMarketWebViewActivity.class);
				// A null store URL is passed on unchanged, and PPMarketWebViewActivity then loads
				// no page.
				intent.putExtra("URL", sensorStoreUrl);
				startActivity(intent);

			}else if(id == R.id.layout_purchase_gateway) {

				Intent intent = new Intent(PPPurchaseActivity.this, PPMarketWebViewActivity.class);
				intent.putExtra("URL", gatewayStoreUrl);
				startActivity(intent);

			}
		}
	};
}
