package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovik.presencepro.devices.DevicesScreens;
import com.ixrovik.protectedpro.R;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Starts signed in on the devices page and adds devices from the catalogue as a user does. */
public abstract class AddDeviceScreens extends DevicesScreens {

	/** Opens the catalogue from the devices page's add button, which it covers, and waits for the products. */
	protected Activity catalogue() throws Exception {
		main.findViewById(R.id.btnadd).performClick();
		Activity add = app.follow(PPAddDeviceActivity.class);
		app.leave(main);
		app.waitFor(() -> app.text().contains("Add a Green Button Utility"));
		return add;
	}

	/** Taps the catalogue's row that shows the text. */
	protected static void tap(Activity add, String text) {
		ListView list = add.findViewById(R.id.lv_add_device);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.tv_device_name);
			if (name != null && name.getText().toString().equals(text)) {
				list.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The next screen the app starts, without opening it. */
	protected static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
