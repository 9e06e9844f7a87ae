/*
 * Second wire-and-mount step. It lists the thermostat terminal labels in a ListView framed by an
 * inflated header and footer, then forwards the gateway id from its launching intent to the third
 * step. The list is for display only; no selection is read from it. Like the other steps it pushes
 * itself onto the shared ActivityStack, and both back buttons simply finish it.
 */
package com.ixrovik.presencepro.views.thermostat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.ixrovik.presencepro.adapters.TerminalAdapter;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.protectedpro.R;

import java.util.ArrayList;

public class PPAddThermostat2WireAndMountActivity extends Activity {

    private Button backButton = null;
    private Button backButton2 = null;
    private Button nextButton = null;
    private ListView terminalList = null;
    private ArrayList<String> terminalNames = null;
    private Context context = null;
    private BaseAdapter adapter = null;
    private String gatewayId = null;

    private final ActivityStack activityStack = ActivityStack.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_thermostat2_wire_and_mount);
        // Must be set before loadTerminals runs, because that method reads string resources and
        // builds the adapter through this field.
        context = this;

        terminalList = (ListView) findViewById(R.id.lv_terminal);
        LayoutInflater inflator = getLayoutInflater();
        View header = inflator.inflate(R.layout.thermostat_terminal_header, null);
        View footer = inflator.inflate(R.layout.thermostat_terminal_footer, null);

        // Header and footer are added before loadTerminals calls setAdapter. On older Android
        // releases, adding a header view after setting the adapter throws, so keep this order. The
        // count checks keep the list to a single header and footer.
        if (terminalList.getHeaderViewsCount() == 0) {
            terminalList.addHeaderView(header);
        }
        if (terminalList.getFooterViewsCount() == 0) {
            terminalList.addFooterView(footer);
        }

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);
        backButton2 = (Button) findViewById(R.id.btn_back2);
        backButton2.setOnClickListener(clickListener);
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(clickListener);

        loadTerminals();

        Intent intent = getIntent();
        // gatewayId stays null when the extras lack the key, but the extras bundle itself must be
        // present.
        if(intent.getExtras().containsKey("GatewayId"))
        {
            gatewayId = intent.getStringExtra("GatewayId");
        }
        activityStack.push(this);
    }

    /**
     * Builds ten terminal labels in a fixed order from string resources and hands the list to
     * TerminalAdapter. The rows appear in the order of the add calls, so a new terminal must be
     * added at the position where it should show.
     */
    private void loadTerminals() {
        terminalNames = new ArrayList<String>();
        terminalNames.add(context.getResources().getString(R.string.terminal_y1));
        terminalNames.add(context.getResources().getString(R.string.terminal_g));
        terminalNames.add(context.getResources().getString(R.string.terminal_w1));
        terminalNames.add(context.getResources().getString(R.string.terminal_rc));
        terminalNames.add(context.getResources().getString(R.string.terminal_rh));
        terminalNames.add(context.getResources().getString(R.string.terminal_b));
        terminalNames.add(context.getResources().getString(R.string.terminal_o));
        terminalNames.add(context.getResources().getString(R.string.terminal_w2));
        terminalNames.add(context.getResources().getString(R.string.terminal_y2));
        terminalNames.add(context.getResources().getString(R.string.terminal_c));

        adapter = new TerminalAdapter(context, terminalNames);
        terminalList.setAdapter(adapter);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {

            if (v == backButton || v == backButton2) {
                finish();
            }
            else if(v == nextButton) {
                Intent intent = new Intent(context, PPAddThermostat3WireAndMountActivity.class);
                intent.putExtra("GatewayId", gatewayId);
                startActivity(intent);
            }

        }
    };
}
