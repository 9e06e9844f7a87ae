/*
 * Entry screen of the thermostat setup. It offers two routes, and both carry the gateway id from
 * the launching intent. The wire-and-mount button starts the flow at step one, while the
 * add-to-network button skips the three wiring steps and opens the pairing step directly. Cancel
 * just finishes this screen.
 */
package com.ixrovik.presencepro.views.thermostat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.protectedpro.R;

public class PPAddThermostatActivity extends Activity {

    private Button cancelButton = null;
    private Button wireAndMountButton = null;
    private Button addToNetworkButton = null;
    private String gatewayId = null;

    private final ActivityStack activityStack = ActivityStack.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_thermostat);

        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(clickListener);
        wireAndMountButton = (Button) findViewById(R.id.btn_wire_and_mount);
        wireAndMountButton.setOnClickListener(clickListener);
        addToNetworkButton = (Button) findViewById(R.id.btn_add_to_network);
        addToNetworkButton.setOnClickListener(clickListener);


        Intent intent = getIntent();
        // The launching intent must carry extras. Without the GatewayId key, gatewayId stays null
        // and both routes forward null.
        if(intent.getExtras().containsKey("GatewayId"))
        {
            gatewayId = intent.getStringExtra("GatewayId");
        }
        // Registered so that finishAll on the finished step can close this screen along with the
        // later steps.
        activityStack.push(this);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v == cancelButton) {
                finish();
            }
            else if(v == wireAndMountButton) {
                Intent intent = new Intent(PPAddThermostatActivity.this, PPAddThermostat1WireAndMountActivity.class);
                intent.putExtra("GatewayId", gatewayId);
                startActivity(intent);
            }
            else if(v == addToNetworkButton) {
                Intent intent = new Intent(PPAddThermostatActivity.this, PPAddThermostat4AddToNetworkActivity.class);
                intent.putExtra("GatewayId", gatewayId);
                startActivity(intent);
            }
        }
    };
}
