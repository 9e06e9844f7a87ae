/*
 * First wire-and-mount step of the thermostat setup. It shows a static layout, reads the gateway
 * id from the launching intent and forwards it to the second step. Its two back buttons both just
 * close this screen. It pushes itself onto the shared ActivityStack so the finished step can close
 * the whole flow.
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

public class PPAddThermostat1WireAndMountActivity extends Activity {

    private Button backButton = null;
    private Button backButton2 = null;
    private Button nextButton = null;
    private String gatewayId = null;

    private final ActivityStack activityStack = ActivityStack.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_thermostat1_wire_and_mount);

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);
        backButton2 = (Button) findViewById(R.id.btn_back_2);
        backButton2.setOnClickListener(clickListener);
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(clickListener);

        Intent intent = getIntent();
        // Expects the launching intent to carry an extras bundle. If the GatewayId key is absent,
        // gatewayId stays null and that null is forwarded to the next step.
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

            // Either back button finishes this screen, returning to whichever screen launched it.
            if (v == backButton || v == backButton2) {
                finish();
            }
            else if(v == nextButton) {
                Intent intent = new Intent(PPAddThermostat1WireAndMountActivity.this, PPAddThermostat2WireAndMountActivity.class);
                intent.putExtra("GatewayId", gatewayId);
                startActivity(intent);
            }

        }
    };
}
