/*
 * Third wire-and-mount step, a static layout. Its next button opens the add-to-network step with
 * the gateway id it received, and its two back buttons finish it. It registers itself with the
 * shared ActivityStack so that finishing the whole flow also closes it.
 */
package com.ixrovik.presencepro.views.thermostat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.protectedpro.R;

public class PPAddThermostat3WireAndMountActivity extends Activity {

    private Button backButton = null;
    private Button backButton2 = null;
    private Button nextButton = null;
    private String gatewayId = null;

    private final ActivityStack activityStack = ActivityStack.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_thermostat3_wire_and_mount);

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);
        backButton2 = (Button) findViewById(R.id.btn_back_2);
        backButton2.setOnClickListener(clickListener);
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(clickListener);

        Intent intent = getIntent();
        // Needs an extras bundle on the launching intent. A missing GatewayId key leaves gatewayId
        // null, and that null is passed on.
        if(intent.getExtras().containsKey("GatewayId"))
        {
            gatewayId = intent.getStringExtra("GatewayId");
        }
        activityStack.push(this);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {

            if (v == backButton || v == backButton2) {
                finish();
            }
            else if(v == nextButton) {
                // Same target as the entry screen's add-to-network button, so both routes reach
                // the pairing step with the same extra.
                Intent intent = new Intent(PPAddThermostat3WireAndMountActivity.this, PPAddThermostat4AddToNetworkActivity.class);
                intent.putExtra("GatewayId", gatewayId);
                startActivity(intent);
            }
        }
    };
}
