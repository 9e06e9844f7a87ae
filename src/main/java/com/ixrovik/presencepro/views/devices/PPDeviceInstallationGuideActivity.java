/*
 * Displays a device type's installation page from the server in a web view and, on Next, passes
 * the intent's extras on to the setup video screen before closing. The four extras are read once
 * in onCreate into fields that the click listener uses later. Back and Next share one listener,
 * and both finish this screen; Next does so only after starting the video screen.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.manager.DeviceManager;

/**
 * Shows how to install a device of the type in "DeviceID" (its installation page on the server),
 * then goes on to pair it with the gateway in "GatewayId" through the setup video, as the other
 * sensors do: a gateway that is offline is connected first.
 */
public class PPDeviceInstallationGuideActivity extends Activity {

    /**
     * The type as text from the "DeviceID" extra; it forms the page path and must parse as an int
     * when Next is tapped.
     */
    private String deviceType;
    private String deviceName;
    private String storeUrl;
    private String gatewayId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device_installation_guide);

        Intent intent = getIntent();
        deviceType = intent.getStringExtra("DeviceID");
        deviceName = intent.getStringExtra("DeviceName");
        storeUrl = intent.getStringExtra("StoreURL");
        gatewayId = intent.getStringExtra("GatewayId");

        ((TextView) findViewById(R.id.tv_title)).setText(deviceName);
        ((WebView) findViewById(R.id.webview)).loadUrl(PPApp.getServerUrl() + "/products/" + deviceType + "/install/index.html");
        ((Button) findViewById(R.id.btn_back)).setOnClickListener(clickListener);
        ((Button) findViewById(R.id.btn_next)).setOnClickListener(clickListener);
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_next) {
                Intent video = new Intent(PPDeviceInstallationGuideActivity.this, PPGateWayVideoActivity.class);
                // The gateway's state is checked at tap time, not when the screen opens, so the
                // gateway's current connection picks the video.
                video.putExtra("VideoResourceID", DeviceManager.getInstance().isDeviceConnected(gatewayId) ? R.raw.new_sensor : R.raw.new_gateway);
                video.putExtra("DeviceID", gatewayId);
                // Integer.parseInt throws NumberFormatException when the extra is null or not a
                // number, e.g. "7a"; "7" passes 7.
                video.putExtra("DeviceType", Integer.parseInt(deviceType));
                video.putExtra("DeviceName", deviceName);
                video.putExtra("StoreURL", storeUrl);
                startActivity(video);
            }
            // Reached for either button, so Back only closes this screen and Next leaves the video
            // screen on top.
            finish();
        }
    };
}
